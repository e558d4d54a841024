/*
 * Small stateless helpers: a hex MD5 digest, a network check and conversions between days, seconds
 * and the clock.
 */
package com.elravo.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonHelper {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes, for example "" gives d41d8cd98f00b204e9800998ecf8427e.
	 */
	public static String getMD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking gives 0 to 255, so each byte prints as two hex digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java requires every platform to support MD5 and UTF-8; a failure here is rethrown
			// unchecked.
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Null when no network is active, which also reads as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Day number to the unix time of that day's start, for example 2 gives 172800.
	 */
	public static long unixTimeDayToUnixTime(Long day) {
		// A null day throws NullPointerException on unboxing.
		return day * 86400;
	}

	public static long getCurrentUnixTime() {
		return System.currentTimeMillis() / 1000;
	}
}
