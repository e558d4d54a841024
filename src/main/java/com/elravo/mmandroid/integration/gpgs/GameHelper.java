/*
 * setup must run first, because it stores the listener and builds the API client that every other
 * method uses. beginUserInitiatedSignIn before setup throws on the null client, while isSignedIn
 * just returns false. When the client is already connected, a sign-in reports success at once.
 * Otherwise it starts a connect, and the onConnected callback reports success. A suspended
 * connection is reported as a failed sign-in.
 */
package com.elravo.mmandroid.integration.gpgs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs the player in to Google Play Games through the API client and tells the listener how it
 * went.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks {
	private static final String TAG = "GameHelper";

	/**
	 * Bit flag for requestedClients, which the shown code only writes to the debug log.
	 */
	public static final int CLIENT_GAMES = 0x01;

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private final Activity activity;
	private final int requestedClients;
	/**
	 * Off by default, so debugLog writes nothing until enableDebugLog(true) is called.
	 */
	private boolean debugLog = false;
	private GameHelperListener listener;
	private GoogleApiClient apiClient;

	public GameHelper(Activity activity, int clientsToUse) {
		this.activity = activity;
		this.requestedClients = clientsToUse;
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	private void debugLog(String message) {
		if (debugLog) {
			Log.d(TAG, message);
		}
	}

	/**
	 * Must be called once before any sign-in.
	 */
	public void setup(GameHelperListener listener) {
		this.listener = listener;
		debugLog("setup: clients " + requestedClients);
		apiClient = new GoogleApiClient(activity, this);
	}

	public void beginUserInitiatedSignIn() {
		if (apiClient.isConnected()) {
			debugLog("beginUserInitiatedSignIn: already signed in");
			if (listener != null) {
				listener.onSignInSucceeded();
			}
			return;
		}
		debugLog("beginUserInitiatedSignIn: connecting");
		apiClient.connect();
	}

	public boolean isSignedIn() {
		return apiClient != null && apiClient.isConnected();
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("onConnected: signed in");
		if (listener != null) {
			listener.onSignInSucceeded();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		debugLog("onConnectionSuspended: " + cause);
		if (listener != null) {
			listener.onSignInFailed();
		}
	}
}
