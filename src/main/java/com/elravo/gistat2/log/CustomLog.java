/*
 * Debug logging that can be switched off for the whole process.
 */
package com.elravo.gistat2.log;

import android.util.Log;

public class CustomLog {
	public static boolean enabled = true;

	public static void d(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}
}
