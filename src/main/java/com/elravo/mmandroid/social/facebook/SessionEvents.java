/*
 * Both callbacks only write a debug log line under one tag; they change no state.
 */
package com.elravo.mmandroid.social.facebook;

import android.util.Log;

/**
 * Facebook session events of the connector.
 */
public class SessionEvents {

	public static void onLoginSuccess() {
		Log.d("fb|SessionEvents", "login success");
	}

	public static void onLogoutFinish() {
		Log.d("fb|SessionEvents", "logout finish");
	}
}
