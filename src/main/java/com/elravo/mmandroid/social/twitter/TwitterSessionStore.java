package com.elravo.mmandroid.social.twitter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's Twitter access token and secret, kept in the preferences.
 */
public class TwitterSessionStore {
	private static final String KEY = "twitter-session";
	private static final String TOKEN = "access_token";
	private static final String SECRET = "access_token_secret";

	private final SharedPreferences prefs;

	public TwitterSessionStore(Context context) {
		prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}

	/**
	 * Token and secret, each null until a login has saved them.
	 */
	public String[] read() {
		return new String[] { prefs.getString(TOKEN, null), prefs.getString(SECRET, null) };
	}

	public void save(String token, String secret) {
		prefs.edit().putString(TOKEN, token).putString(SECRET, secret).commit();
	}
}
