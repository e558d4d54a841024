// Stands in for the Facebook Android SDK 3 app event logger: it keeps and sends nothing.
package com.facebook;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {
	private AppEventsLogger() {
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName) {
	}

	public void logEvent(String eventName, Bundle parameters) {
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
	}
}
