package com.elravo.mmandroid.integration.moregames;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class Utils {
	private static final Random random = new Random();

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String calcMD5Hash(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A random number from min to max, both included.
	 */
	public static int randomInRange(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}
}
