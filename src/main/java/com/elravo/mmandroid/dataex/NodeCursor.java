/*
 * Reads named attributes, with no namespace, of the element the XmlPullParser is on, and turns
 * them into strings or numbers for the storages' fillData methods. Each getter handles its own
 * failure by logging the column and node name and returning a default, so a bad row still gives an
 * object instead of stopping the load.
 */
package com.elravo.mmandroid.dataex;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class NodeCursor {
	XmlPullParser parser;

	/**
	 * Leaves parser unset, so one must be assigned before any getter runs, because the catch
	 * blocks also call parser.getName().
	 */
	public NodeCursor() {

	}

	public NodeCursor(XmlPullParser myxml) {
		this.parser = myxml;
	}

	public String getString(String col) {
		String val = "";
		try {
			val = parser.getAttributeValue(null, col);

			// A missing attribute comes back as null and is turned into an exception here, so it
			// is logged like the other failures and then replaced by an empty string.
			if (val == null) {
				throw new Exception("No required field");
			}
		} catch (Exception e) {
			Log.e("AbstractStorage", "error getting attribute " + col + " from node " + parser.getName() + ": " + e.toString());
			val = "";
		}
		return val;
	}

	public int getInt(String col) {
		int val = 0;
		try {
			// A missing attribute (null) or text such as "12a" makes parseInt throw, and the
			// result falls back to 0; "12" gives 12.
			val = Integer.parseInt(parser.getAttributeValue(null, col));
		} catch (Exception e) {
			Log.e("AbstractStorage", "error getting int attribute " + col + " from node " + parser.getName() + ": " + e.toString());
			val = 0;
		}
		return val;
	}
	
	/**
	 * The float, long and double getters follow the same rule: missing or unparseable text gives
	 * zero.
	 */
	public float getFloat(String col){
		float val=0.0f;
		try {
			val=Float.parseFloat(parser.getAttributeValue(null, col));			
		} catch (Exception e) {
			Log.e("AbstractStorage", "error getting float attribute " + col + " from node " + parser.getName() + ": " + e.toString());
			val=0.0f;
		}
		return val;
	}
	
	public long getLong(String col) {
		long val = 0;
		try {
			val = Long.parseLong(parser.getAttributeValue(null, col));
		} catch (Exception e) {
			Log.e("AbstractStorage", "error getting long attribute " + col + " from node " + parser.getName() + ": " + e.toString());
			val = 0;
		}
		return val;
	}
	
	public double getDouble(String col){
		double val=0;
		try {
			val=Double.parseDouble(parser.getAttributeValue(null, col));			
		} catch (Exception e) {
			Log.e("AbstractStorage", "error getting float attribute " + col + " from node " + parser.getName() + ": " + e.toString());
			val=0;
		}
		return val;
		
	}

}
