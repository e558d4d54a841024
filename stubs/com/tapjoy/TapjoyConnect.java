// Stands in for the Tapjoy Connect SDK: there are no offers to show and no actions are reported.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
	private static TapjoyConnect instance = null;

	private TapjoyConnect() {
	}

	public static void enableLogging(boolean enable) {
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		instance = new TapjoyConnect();
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setUserID(String userId) {
	}

	public void actionComplete(String actionId) {
	}

	public void showOffers() {
		Log.d("TapjoyConnect", "no offers available");
	}
}
