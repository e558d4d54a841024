/*
 * Times sections of code through static state. start records the current time from
 * MiscFuncs.getSystemTime, and also under its label when it is given one. stop logs the difference
 * from a start time.
 */
package com.elravo.mmandroid.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ProcessTimer {
    private static final String TAG = "process_timer";
    private static Long startTime;
    private static Long endTime;

    private static Map<String, Long> startTimeList = new HashMap<String, Long>();

    public static void start() {
        start(null);
    }

    public static void stop() {
        stop(null);
    }

    public static void start(String msg) {
        startTime = MiscFuncs.getSystemTime();

        if(msg != null) {
            startTimeList.put(msg, startTime);
            Log.d(TAG, "start: " + msg);
        }
    }

    public static void stop(String msg) {
        endTime = MiscFuncs.getSystemTime();
        Long endTimeLoc = endTime;
        Long startTimeLoc = startTimeList.get(msg);
        // A labeled stop whose label was recorded uses that label's start time. Otherwise it
        // measures from the most recent start, whatever its label.
        if(msg != null && startTimeLoc != null) Log.d(TAG, "stop: " + msg + " time = " + (endTimeLoc - startTimeLoc) + " (sec)");
        else Log.d(TAG, "stop: time = " + (endTime - startTime));
    }
}
