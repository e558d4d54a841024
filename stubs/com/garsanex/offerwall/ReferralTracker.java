// Stands in for the offer-wall SDK's install-referrer receiver: it keeps the referrer where RequestParams reads it.
package com.garsanex.offerwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralTracker extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
			return;
		}
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null && referrer.length() > 0) {
			context.getSharedPreferences("OfferWallPrefrences", 0).edit().putString("Referrer", referrer).commit();
		}
	}
}
