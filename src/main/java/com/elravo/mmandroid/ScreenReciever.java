package com.elravo.mmandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Remembers the screen state: 0 off, 1 on. The game sets 2 while it switches between the map
 * and a room, so that the stop of the activity left does not turn the music off.
 */
public class ScreenReciever extends BroadcastReceiver {
	public static int wasScreenOn = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			wasScreenOn = 0;
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			wasScreenOn = 1;
		}
	}
}
