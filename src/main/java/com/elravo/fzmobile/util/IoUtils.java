/*
 * Stream copying and string saving in private preferences named fzmobile.
 */
package com.elravo.fzmobile.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
	private static final String PREFS_NAME = "fzmobile";

	/**
	 * Copies until the end of the input; neither stream is closed.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		// A fixed 4096-byte buffer keeps memory flat for any input size.
		byte[] buffer = new byte[4096];
		int read;
		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
		}
	}

	public static void putString(Context context, String key, String value) {
		// apply writes to disk in the background; the new value reads back at once.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
