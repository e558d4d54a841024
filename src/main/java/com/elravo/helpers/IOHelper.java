/*
 * Keeps app data two ways: serialized objects in app-private files, and a time, count and
 * cheater-flag record in a named preferences file whose three keys saveData and loadData share.
 */
package com.elravo.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class IOHelper {

	public static void saveObjectToFile(Context context, Serializable object, String name, int mode) throws IOException {
		// The mode goes straight to openFileOutput, so it decides whether the file is replaced or
		// appended.
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, mode));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
	}

	/**
	 * Throws FileNotFoundException when nothing was saved under the name.
	 */
	public static Object loadObjectFromFile(Context context, String name) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
		try {
			// Callers cast the result; ClassNotFoundException means the stored class is absent.
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public static void saveData(Context context, String name, Long time, Integer count, Boolean isCheater) {
		SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		// Any null argument throws NullPointerException when unboxed.
		editor.putLong("time", time);
		editor.putInt("count", count);
		editor.putBoolean("ischeater", isCheater);
		// commit writes synchronously before returning.
		editor.commit();
	}

	/**
	 * Values not saved yet read as time 0, count 0 and not a cheater.
	 */
	public static Map<String, Object> loadData(Context context, String name) {
		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("time", prefs.getLong("time", 0));
		data.put("count", prefs.getInt("count", 0));
		data.put("ischeater", prefs.getBoolean("ischeater", false));
		return data;
	}
}
