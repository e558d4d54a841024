/*
 * The caller fills the public fields and writes them with save, or reads them back with restore.
 * When nothing was saved, restore gives a null token and user id 0.
 */
package com.elravo.mmandroid.social.vk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The VK session: access token and user id, kept in the preferences.
 */
public class VkontakteAccount {
	private static final String PREFS_NAME = "vkontakte_account";

	public String access_token;
	public long user_id;

	public void save(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString("access_token", access_token);
		editor.putLong("user_id", user_id);
		// commit writes synchronously, so the values are stored by the time save returns.
		editor.commit();
	}

	public void restore(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		access_token = prefs.getString("access_token", null);
		user_id = prefs.getLong("user_id", 0);
	}
}
