package com.elravo.mmandroid.integration.moregames;

import com.elravo.helpers.CommonHelper;

import java.util.Random;

public class Utils {
	private static final Random random = new Random();

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String calcMD5Hash(String s) {
		return CommonHelper.getMD5(s);
	}

	/**
	 * A random number from min to max, both included.
	 */
	public static int randomInRange(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}
}
