/*
 * Receives Google Cloud Messaging callbacks, passes SENDER_ID to the base service for
 * registration, and only writes each callback to the log under the gcm tag.
 */
package com.elravo.mmandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String TAG = "gcm";

    public GCMIntentService() {
        super(SENDER_ID);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.d(TAG, "GCMIntentService|onMessage");
        Bundle extras = intent.getExtras();
        // Each extra is logged as key=value; Bundle.getString gives null for values that are not
        // strings.
        for (String key : extras.keySet()) {
            Log.d(TAG, "GCMIntentService|onMessage" + String.format("onMessage: %s=%s", key,
                extras.getString(key)));
        }
    }

    @Override
    protected void onError(Context context, String error) {
        Log.d(TAG, "GCMIntentService|onError error = " + error);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Log.d(TAG, "GCMIntentService|onRegistered regId = " + regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d(TAG, "GCMIntentService|onUnregistered regId = " + regId);
    }

}
