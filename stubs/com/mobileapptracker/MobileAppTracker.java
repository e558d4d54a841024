// Stands in for the MobileAppTracking SDK: it keeps and sends nothing.
package com.mobileapptracker;

import java.util.List;

public class MobileAppTracker {
	private static final MobileAppTracker instance = new MobileAppTracker();

	private MobileAppTracker() {
	}

	public static MobileAppTracker getInstance() {
		// Never null here, unlike the SDK, which gives null before init.
		return instance;
	}

	public void setGoogleAdvertisingId(String advertisingId, boolean isLATEnabled) {
	}

	public void setAndroidId(String androidId) {
	}

	public void measureAction(String eventName, List<?> eventItems, double revenue, String currency, String refId,
			String inAppPurchaseData, String inAppSignature) {
	}
}
