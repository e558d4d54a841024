/*
 * Sets up app-wide services at startup: the notification manager, the analytics SDK and the VK
 * SDK. A token tracker watches the VK login. When the token becomes null, it records a
 * "was_off_vk" flag in the private "vk" preferences.
 */
package com.elravo.mmandroid;

import android.app.Application;
import android.util.Log;

import com.devtodev.core.DevToDev;
import com.elravo.mmandroid.notifications.MHNotificationManager;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

public class MHouseApplication extends Application {

	private VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
	    @Override
	    public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
	    	Log.d("vk", "oldToken=" + oldToken + " newToken=" + newToken);
	    	if (newToken == null){
	    		// commit writes the flag synchronously, before the callback returns.
	    		getSharedPreferences("vk", MODE_PRIVATE).edit().putBoolean("was_off_vk", true).commit();
	    	}
	    }
	};

	@Override
	public void onCreate() {
		super.onCreate();
		MHNotificationManager.get().setContext(getApplicationContext());
		MHNotificationManager.get().init(this);

		DevToDev.init(this, "YOUR_DEVTODEV_APP_ID", "YOUR_DEVTODEV_SECRET_KEY");

        vkAccessTokenTracker.startTracking();
	    VKSdk.initialize(this);
	}
	
}
