/*
 * Stores start and stop timestamps, in milliseconds, in a private preferences file. setStopTime
 * and setStartTime each record the current time, and getTimeOfInactivity derives the gap from the
 * two.
 */
package com.elravo.mmandroid.integration;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayTimeStore {
    private static final String STOP_TIME = "stop_time";
    private static final String START_TIME = "start_time";
    /**
     * The preferences file name is the class's fully qualified name.
     */
    private static final String KEY = PlayTimeStore.class.getName();

    private static long getStopTime(Context context) {
        return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getLong(STOP_TIME, 0);
    }

    private static long getStartTime(Context context) {
        return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getLong(START_TIME, 0);
    }

    /**
     * Calculate time of inactivity 
     */
    public static long getTimeOfInactivity(Context context) {
        long start = getStartTime(context);
        long stop = getStopTime(context);
        // If start is at or after stop, the pause has ended and the gap is start - stop; for
        // example, stop 1000 and start 4000 give 3000. Otherwise the pause is ongoing and is
        // measured up to now. With neither value stored, both are 0 and the result is 0.
        return (start >= stop) ? (start - stop) : (System.currentTimeMillis() - stop);
    }

    public static void setStartTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(START_TIME, System.currentTimeMillis());
        edit.commit();
    }

    public static void setStopTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(STOP_TIME, System.currentTimeMillis());
        edit.commit();
    }

}
