// Stands in for the GCM client helper: the device is never registered for push messages.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	/** An empty id means not registered. */
	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
	}

	public static boolean isRegistered(Context context) {
		return false;
	}

	public static void unregister(Context context) {
	}

	public static void onDestroy(Context context) {
	}
}
