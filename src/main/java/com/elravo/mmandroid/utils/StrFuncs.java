/*
 * Static helpers that format counts, durations and prices as display strings, choosing one of
 * three word forms for a number and taking the localized word lists from Lang.
 */
package com.elravo.mmandroid.utils;

import android.util.Log;

import com.elravo.mmandroid.data.Lang;

import java.util.ArrayList;

public class StrFuncs {
    /**
     * return correct postfix for number
     */
    public static String getPostfix(int number, ArrayList<String> postfixes) {
        // toArray sizes the array to the list, so a shorter list fails the length check.
        return getPostfix(number, postfixes.toArray(new String[0]));
    }

    /**
     * Picks a word form from the last digits. Index 0 is used when the number ends in 1 but not 11
     * (1, 21, 101); index 1 for endings 11 to 20 and for 0 or 5 to 9 (12, 25); index 2 for endings
     * 2 to 4 (23, 104). Negative numbers always get index 1, because Java's remainder keeps the
     * sign. With null or fewer than three forms, it logs and returns an empty string.
     */
    public static String getPostfix(int number, String[] postfixes) {
        String resPost = "";
        ArrayList<Integer> arr = new ArrayList<Integer>();
        arr.add(2);
        arr.add(3);
        arr.add(4);
        if (postfixes != null && postfixes.length >= 3) {
            if (number % 10 == 1 && number % 100 != 11) {
                resPost = postfixes[0];
            } else if (number % 100 > 10 && number % 100 < 21) {
                resPost = postfixes[1];
            } else if (arr.indexOf(number % 10) != -1) {
                resPost = postfixes[2];
            } else {
                resPost = postfixes[1];
            }
        } else {
            Log.e("StrFuncs.getPostfix", "bad postfixes");
        }
        return resPost;
    }

    /**
     * Hours are not wrapped into days: 3725 gives 01:02:05, and 90000 gives 25:00:00.
     */
    public static String getTimeString(long timeInSecond) {
        long s = timeInSecond;
        int min = (int) (s / 60);
        int sec = (int) (s % 60);
        int hour = min / 60;
        min %= 60;
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    public static String getTimeWithDaysString(long timeInSecond) {
        String timeString;

        if (timeInSecond < 0) {
            timeString = StrFuncs.getTimeString(0);
            return timeString;
        }

        // Counts whole days only and drops the remaining hours, so 90000 seconds shows one day.
        // The localized day words come as a single string split on hyphens.
        final int days = (int) Math.floor((double) timeInSecond / (24 * 60 * 60));
        if (days > 0) {
            timeString = days + " "
                    + StrFuncs.getPostfix(days, Lang.text("mapIcon.days").split("-"));
        } else {
            timeString = StrFuncs.getTimeString(timeInSecond);
        }
        return timeString;
    }


    /**
     * priceType 1 selects the coin word forms; every other value uses the gem forms.
     */
    public static String getPrice(int price, int priceType) {
        String res = String.valueOf(price) + " ";
        res += StrFuncs
                .getPostfix(price, priceType == 1 ? Lang.coinsTextArray : Lang.gemsTextArray);

        return res;
    }

    /**
     * Pads one-digit values only: 7 gives 07, and 12 stays 12.
     */
    public static String sprintf02d(int i) {
        return (i > 9 ? "" : "0") + i;
    }

}
