// Stands in for the MobileAppTracking install-referrer receiver: it keeps nothing.
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Tracker extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
