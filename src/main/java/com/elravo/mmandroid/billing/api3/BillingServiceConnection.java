/*
 * Android ServiceConnection for the Play billing service: wraps the binder as IInAppBillingService
 * on connect, clears it on disconnect and starts BillingManager's initialisation.
 */
package com.elravo.mmandroid.billing.api3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * BillingServiceConnection class. <br>
 * Для организации связи с Google-билинг-сервисом
 * @see IInAppBillingService
 */

public class BillingServiceConnection  implements ServiceConnection {
	private IInAppBillingService mService;
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Stored before initInAppBillingService runs, because that method reads it back through
		// getInAppBillingService.
		mService = IInAppBillingService.Stub.asInterface(service);
		BillingManager.get().initInAppBillingService();
		Log.d(BillingManager.TAG, "BillingServiceConnection_onServiceConnected component = " + name);
	}
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
		Log.d(BillingManager.TAG, "BillingServiceConnection_onServiceDisconnected component = " + name);
	}
	public IInAppBillingService getInAppBillingService() {
		return mService;
	}	
}
