// Stands in for the Play Store's market billing service (API 2) as it answers a player who pays nothing: billing supported, requests taken with a request id, a purchase the player backs out of.
package com.android.vending.billing;

import android.os.Bundle;

public class MarketBillingService extends IMarketBillingService.Stub {
	/** The store's response codes RESULT_OK and RESULT_USER_CANCELED. */
	private static final int OK = 0, USER_CANCELED = 1;
	private long requestId;

	@Override
	public synchronized Bundle sendBillingRequest(Bundle bundle) {
		Bundle answer = new Bundle();
		String request = bundle.getString("BILLING_REQUEST");
		answer.putInt("RESPONSE_CODE", "REQUEST_PURCHASE".equals(request) ? USER_CANCELED : OK);
		if (!"CHECK_BILLING_SUPPORTED".equals(request)) {
			answer.putLong("REQUEST_ID", ++requestId);
		}
		return answer;
	}
}
