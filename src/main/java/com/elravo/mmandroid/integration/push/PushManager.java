/*
 * Singleton that schedules a daily repeating alarm, which broadcasts localized wake-up texts to
 * PushReceiver. onCreate must run before start, because start hands the PendingIntent built in
 * onCreate to AlarmManager. The extra keys and the action are prefixed with the package name, and
 * the receiver reads them back with the same prefix.
 */
package com.elravo.mmandroid.integration.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.elravo.mmandroid.data.Lang;

public enum PushManager {
    INSTANCE;
    public static final String ACTION_PUSH = "MAKE_PUSH";

    private PendingIntent mAlarmSender;

    public void onCreate(Context context) {
        Intent intent = new Intent(context, PushReceiver.class);
        String keyProp = context.getPackageName() + ".";
        intent.putExtra(keyProp + "ALERT", Lang.text("map.house"));
        intent.putExtra(keyProp + "TEXT1", Lang.text("friend.wakeup.text1"));
        intent.putExtra(keyProp + "TEXT2", Lang.text("friend.wakeup.text2"));
        intent.putExtra(keyProp + "TITLE", Lang.text("friend.wakeup.notify.title"));
        // The fixed action and request code 0 identify the PendingIntent, so FLAG_UPDATE_CURRENT
        // makes a repeated onCreate reuse it and refresh its texts.
        intent.setAction(keyProp + ACTION_PUSH);
        // Broadcast to PushReceiver, to be scheduled by the alarm
        mAlarmSender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void start(Context context) {
        // The first alarm is due at once and then repeats every day; the ELAPSED_REALTIME_WAKEUP
        // type also wakes the device.
        long firstTime = SystemClock.elapsedRealtime();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                firstTime, AlarmManager.INTERVAL_DAY, mAlarmSender);
    }
}
