/*
 * Persists which social networks the wall-post dialog has ticked, as three booleans in a private
 * SharedPreferences file named by KEY.
 */
package com.elravo.mmandroid.social;

import android.content.Context;
import android.content.SharedPreferences;

public class SocialNetPostSettingsStore {
    private static final String KEY = "wallpost-settings";
    private static final String FACEBOOK_CHECKED = "facebook_checked";
    private static final String TWITTER_CHECKED = "twitter_checked";
    private static final String VK_CHECKED = "vk_checked";

    /**
     * Writes all three flags at once and returns the synchronous commit result, which is true when
     * they reached storage.
     */
    public static boolean save(boolean fc, boolean tc, boolean vc,
                               Context applicationContext) {
        SharedPreferences settings = applicationContext.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(FACEBOOK_CHECKED, fc);
        editor.putBoolean(TWITTER_CHECKED, tc);
        editor.putBoolean(VK_CHECKED, vc);

        return editor.commit();
    }

    public static boolean isFacebookChecked(Context applicationContext) {
        // Reads fall back to true, so a network counts as ticked until a false value has been
        // saved.
        return applicationContext.getSharedPreferences(KEY, Context.MODE_PRIVATE).getBoolean(FACEBOOK_CHECKED, true);
    }

    public static boolean isTwitterChecked(Context applicationContext) {
        return applicationContext.getSharedPreferences(KEY, Context.MODE_PRIVATE).getBoolean(TWITTER_CHECKED, true);
    }

    public static boolean isVkChecked(Context applicationContext) {
        return applicationContext.getSharedPreferences(KEY, Context.MODE_PRIVATE).getBoolean(VK_CHECKED, true);
    }

    /**
     * Removes every key in the file, so all three reads return their true default afterwards.
     */
    public static void clear(Context applicationContext) {
        SharedPreferences settings = applicationContext.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }
}
