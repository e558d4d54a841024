/*
 * Stores wake-up data in a private SharedPreferences file named after this class. Each friend id
 * gets a wake-up time and an active flag. A shared attempt counter and the time of the window's
 * first attempt limit wake-ups to 10 per 24-hour window. setWakeUpTime records an attempt.
 * isWakeUpAvailable checks the limit and clears the window once 24 hours have passed.
 */
package com.elravo.mmandroid.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.mmandroid.utils.MiscFuncs;

public class FriendWakeUpStore {
    private static final String KEY = FriendWakeUpStore.class.getName();
    
    private static final String FIRST_ATTEMPT_TIME_TAG = "time";
    private static final String ATTEMPT_COUNT_TAG = "count";
    private static final String ACTIVE_TAG = "active";
    
    public static long getWakeUpTime(final Context context, final int id) {
        final SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        
        // Returns 0 when no time has been stored for this id.
        return prefs.getLong(String.valueOf(id), 0);
    }
    
    public static boolean isWakeUpAvailable(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        long firstAttemptTime = prefs.getLong(FIRST_ATTEMPT_TIME_TAG, 0);
        
        int maxAttemptCount = 10;
        
        // Once 1440 minutes (24 hours) have passed since the first attempt, the window is cleared
        // and this returns true without checking the count.
        if (MiscFuncs.TimeUnit.MINUTES.getElapsedTime(firstAttemptTime) >= 1440) { // 24 hour
            SharedPreferences.Editor timeEditor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
            timeEditor.putLong(FIRST_ATTEMPT_TIME_TAG, 0);
            timeEditor.remove(ATTEMPT_COUNT_TAG);
            timeEditor.commit();
            return true;
        }
        
        int attemptCount = prefs.getInt(ATTEMPT_COUNT_TAG, 0);
        // Example: 9 attempts give true and 10 give false.
        return (attemptCount < maxAttemptCount);
    }
    
    public static void setWakeUpTime(final Context context, final int id, final long time) {
        final SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor timeEditor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        timeEditor.putLong(String.valueOf(id), time);
        
        int attemptCount = prefs.getInt(ATTEMPT_COUNT_TAG, 0);
        long firstAttemptTime = prefs.getLong(FIRST_ATTEMPT_TIME_TAG, 0);
        
        // With no window open, this attempt starts one: the time is set to now and the count to 1.
        // The id's wake-up time is saved in the same commit.
        if (firstAttemptTime == 0) {
            timeEditor.putLong(FIRST_ATTEMPT_TIME_TAG, MiscFuncs.getSystemTime());
            timeEditor.putInt(ATTEMPT_COUNT_TAG, 1);
            timeEditor.commit();
            return;
        }
        // Otherwise the count is incremented. The window's start time is left unchanged.
        timeEditor.putInt(ATTEMPT_COUNT_TAG, attemptCount + 1);
        timeEditor.commit();
    }
    
    public static boolean getActive(final Context context, final int id) {
        final SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        
        // The key is the id followed by "active", so id 42 uses "42active". An id never set counts
        // as active.
        return prefs.getBoolean(String.valueOf(id) + ACTIVE_TAG, true);
    }
    
    public static void setActive(final Context context, final int id, final boolean active) {
        SharedPreferences.Editor timeEditor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        
        timeEditor.putBoolean(String.valueOf(id) + ACTIVE_TAG, active);
        timeEditor.commit();
    }
}
