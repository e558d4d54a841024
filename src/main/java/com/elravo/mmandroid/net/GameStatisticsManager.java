/*
 * Static accessors read the player's identity, currencies, levels and settings from the storage
 * classes for statistics. Where no social info exists, they return empty strings. getFlags and
 * getTimeCheat log a warning when their value is non-zero. getPays rewrites the payment string
 * character by character, and getEvents merges stored events with those from
 * BankBonusForPackListener.
 */
package com.elravo.mmandroid.net;

import android.util.Log;

import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.utils.MiscFuncs;

public class GameStatisticsManager {
    public static String userId() {
        UserSocialInfoData si = UserStorage.getSocialInfo();
        return si == null ? "" : String.valueOf(si.id);
    }
    public static String userName() {
        UserSocialInfoData si = UserStorage.getSocialInfo();
        return si == null ? "" : si.nickname;
    }

    public static String getFacebookId() {
        return UserStorage.facebookId;
    }

    public static int getLevel() {
        return UserStorage.getLevel();
    }
    public static int getExp() {
        return UserStorage.getExp();
    }
    public static int getMoney() {
        return UserStorage.getMoney();
    }
    public static int getRealMoney() {
        return UserStorage.getRealMoney();
    }
    public static int getSilverMoney() {
        return (int)UserStorage.getMoneyManager().getSerebro();
    }
    public static int getLevelEnlight() {
        return UserStorage.getLevelManager().getEnlightLevel();
    }
    public static long getExpEnlight() {
        return UserStorage.getLevelManager().getEnlightExp();
    }
    public static int getFlags() {
        // Only the low four bits of the settings flags are reported, and any set bit triggers the
        // warning log.
        int flags = UserSettingsData.UserSettingsStorage.get().flags() & 0xf;
        if (flags != 0) {
            Log.d("UserFlags", "WARNING!!! flags are " + String.valueOf(flags));
        }
        return flags;
    }
    public static long getGameTime() {
        return MiscFuncs.getSystemTime();
    }
    public static long getTimeCheat() {
        long tc = UserSettingsData.UserSettingsStorage.get().getTc();
        if (tc != 0) {
            Log.d("UserTC", "WARNING!!! TC is " + String.valueOf(tc));
        }
        return tc;
    }
    /**
     * Runs one replace per character of src, in order, swapping it for the character at the same
     * index of encode; characters not in src pass through unchanged.
     */
    public static String getPays() {
        String pays = UserSettingsData.UserSettingsStorage.get().getPays();
        String src = "0123456789-,";
        String encode = "1a5bf0d7c3e9";
        for (int i = 0; i < src.length(); ++i) {
            pays = pays.replace(src.charAt(i), encode.charAt(i));
        }
        return pays;
    }

    /**
     * Both arguments must be non-null. Empty parts are dropped so no stray ':' appears, e.g.
     * ("a","b") gives "a:b" and ("","b") gives "b".
     */
    public static String combineEvents(String events, String addEvents) {
        if (events.length() != 0) {
            if (addEvents.length() != 0) {
                return events + ":" + addEvents;
            }
            return events;
        }
        return addEvents;
    }
    public static String getEvents() {
        String evs = UserSettingsData.UserSettingsStorage.get().getEvents();
        return combineEvents(evs, BankBonusForPackListener.get().getEvents());
    }

}
