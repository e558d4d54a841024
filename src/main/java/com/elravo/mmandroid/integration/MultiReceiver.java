/*
 * Fans one broadcast out to several install-referrer receivers. It first stores the referrer
 * extra, then passes the same context and intent to ReferralTracker, Tracker and
 * CampaignTrackingReceiver, in that order.
 */
package com.elravo.mmandroid.integration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.mobileapptracker.Tracker;
import com.garsanex.offerwall.ReferralTracker;

public class MultiReceiver extends BroadcastReceiver {
    private static final String TAG = "MultiReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        // Storage errors are caught so the delegate receivers still get the broadcast.
        try {
            saveReferer(context, intent);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        new ReferralTracker().onReceive(context, intent);

        new Tracker().onReceive(context, intent);

        new CampaignTrackingReceiver().onReceive(context, intent);
    }

    private void saveReferer(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction(); //should be "com.android.vending.INSTALL_REFERRER"
            String referrer = intent.getStringExtra("referrer");
            Log.d(TAG, "action=" + action);

            Log.d(TAG, "str=" + referrer);

            // The referrer is stored only for the Play install-referrer action with a non-null
            // referrer, under "referrer" in tracking_prefs. A later broadcast overwrites the
            // earlier value.
            if ((referrer != null) && ("com.android.vending.INSTALL_REFERRER".equals(action))) {
                SharedPreferences prefs = context.getSharedPreferences("tracking_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("referrer", referrer);
                prefsEditor.commit();
            }
        } else {
            Log.d(TAG, "intent is null");
        }
    }
}
