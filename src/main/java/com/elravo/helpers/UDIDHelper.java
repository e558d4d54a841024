package com.elravo.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public class UDIDHelper {
	private static final String PREFS_NAME = "UDIDHelper";
	private static final String GENERATED_UDID = "generated_udid";

	public static String getSystemUDID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return (id == null) ? "" : id;
	}

	/**
	 * Built from the device's build fields, so it is the same on every start and on devices of one
	 * model and firmware.
	 */
	public static String getCustomUDID(Context context) {
		return CommonHelper.getMD5(Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT);
	}

	/**
	 * Made once at random and kept in the preferences.
	 */
	public static String getGeneratedUDID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(GENERATED_UDID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(GENERATED_UDID, id).commit();
		}
		return id;
	}

	public static String getMac(Context context) {
		String mac = null;
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			mac = wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (mac == null) ? "" : mac;
	}
}
