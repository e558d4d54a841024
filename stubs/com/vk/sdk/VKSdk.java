// Stands in for the VK Android SDK: login goes through VKServiceActivity, which signs in a local user; nothing is sent.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

import java.util.ArrayList;
import java.util.List;

public class VKSdk {
	/** The request code of the login screen; its result must be handed to onActivityResult. */
	static final int LOGIN_REQUEST_CODE = 0x564b;
	static final String LOCAL_USER_ID = "100001";

	static VKAccessToken token = null;
	static final List<VKAccessTokenTracker> trackers = new ArrayList<VKAccessTokenTracker>();

	public static void initialize(Context context) {
	}

	public static void login(Activity activity, String... scope) {
		activity.startActivityForResult(new Intent(activity, VKServiceActivity.class), LOGIN_REQUEST_CODE);
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
		if (requestCode != LOGIN_REQUEST_CODE) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK && token != null) {
			callback.onResult(token);
		} else {
			VKError error = new VKError(-1, "User canceled request");
			error.errorReason = "user_denied";
			callback.onError(error);
		}
		return true;
	}

	public static boolean isLoggedIn() {
		return token != null;
	}

	public static void logout() {
		setToken(null);
	}

	static void signInLocalUser() {
		setToken(new VKAccessToken("local-token-" + LOCAL_USER_ID, LOCAL_USER_ID));
	}

	private static void setToken(VKAccessToken newToken) {
		VKAccessToken oldToken = token;
		token = newToken;
		if (oldToken != newToken) {
			for (VKAccessTokenTracker tracker : new ArrayList<VKAccessTokenTracker>(trackers)) {
				tracker.onVKAccessTokenChanged(oldToken, newToken);
			}
		}
	}
}
