// Stands in for the Flurry analytics SDK: it keeps and sends nothing.
package com.flurry.android;

public class FlurryAgent {
	public static void logEvent(String eventId) {
	}
}
