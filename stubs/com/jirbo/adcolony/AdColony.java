// Stands in for the AdColony 2 SDK: it never has an ad to show.
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {
	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
	}

	public static void pause() {
	}

	public static void resume(Activity activity) {
	}

	/** No ad is ever shown, so no reward ever reaches a listener. */
	public static void addV4VCListener(AdColonyV4VCListener listener) {
	}
}
