/*
 * Static helpers for the rating state kept in the private "rate-store" preferences file: a rated
 * flag and the last prompt time in milliseconds. Reads fall back to false and 0 when nothing is
 * stored, so a fresh install counts as never rated and never prompted. Writes use commit, which
 * saves at once, and clear removes both values.
 */
package com.elravo.mmandroid.integration.rate;

import android.content.Context;
import android.content.SharedPreferences;

public class RateStore {

    private static final String KEY = "rate-store";

    private static final String RATED = "game-rated";
    private static final String TIME_LAST = "time-last";

    public static boolean isRated(Context context){
        return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getBoolean(RATED, false);
    }

    public static void rate(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putBoolean(RATED, true);
        editor.commit();
    }

    /**
     * The 0 default makes the 24-hour check in Rate.show pass on the first prompt.
     */
    public static long getLastShowTime(Context context){
        return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getLong(TIME_LAST, 0);
    }

    public static void setLastShowTime(Context context, long time){
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putLong(TIME_LAST, time);
        editor.commit();
    }

    public static void clear(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
}
