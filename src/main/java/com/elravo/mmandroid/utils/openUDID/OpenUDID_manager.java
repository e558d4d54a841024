package com.elravo.mmandroid.utils.openUDID;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;

/**
 * Keeps one OpenUDID for the app in the preferences. The first sync takes it from ANDROID_ID, or
 * makes a random 64-bit hex id where the device has none or the known shared value.
 */
public class OpenUDID_manager {
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";
	private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

	private static String openUDID = null;
	private static boolean initialized = false;

	public static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		openUDID = prefs.getString(PREF_KEY, null);
		if (openUDID == null) {
			openUDID = generateOpenUDID(context);
			prefs.edit().putString(PREF_KEY, openUDID).commit();
		}
		initialized = true;
	}

	private static String generateOpenUDID(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId != null && androidId.length() >= 15 && !SHARED_ANDROID_ID.equals(androidId)) {
			return androidId;
		}
		return Long.toHexString(new SecureRandom().nextLong());
	}

	public static String getOpenUDID() {
		return openUDID;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
