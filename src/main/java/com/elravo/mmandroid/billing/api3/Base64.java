package com.elravo.mmandroid.billing.api3;

/**
 * Decodes standard Base64; bad input throws IllegalArgumentException.
 */
public class Base64 {

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
