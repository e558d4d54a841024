/*
 * Stores one long, the time in milliseconds of the last rewarded screenshot post, in a private
 * SharedPreferences file.
 */
package com.elravo.mmandroid.integration.screenshot;

import android.content.Context;
import android.content.SharedPreferences;

public class ScreenshotStore {

	private static final String KEY = "screenshot-store";
	private static final String POSTED_LAST = "posted-last";
	
	public static long getLastPostTime(Context context){
		SharedPreferences sp = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// Returns 0 when no time is stored, which makes the bonus check pass.
		return sp.getLong(POSTED_LAST, 0);
	}

	public static void setLastPostTime(Context context, long lastPostTime){
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putLong(POSTED_LAST, lastPostTime);
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	public static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		// Removes every entry in this file, which resets the bonus timer.
		editor.clear();
		editor.commit();
	}
}
