/*
 * Persists one long timeout value in a private preferences file named after this class, and reads
 * back 0 when nothing was saved.
 */
package com.elravo.mmandroid.integration.push;

import android.content.Context;
import android.content.SharedPreferences;

public class PushSettingsStore {

    private static final String TIMEOUT_TAG = "timeout";

    private static final String KEY = PushSettingsStore.class.getName();

    public static long getTimeout(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return prefs.getLong(TIMEOUT_TAG, 0);
    }

    public static void setTimeout(Context context, long timeout) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putLong(TIMEOUT_TAG, timeout);
        // commit writes synchronously, and its success result is ignored.
        editor.commit();
    }
}
