/*
 * Receives the SDK's result bundles and, for each purchase response, credits the user, records
 * analytics and a payment event, and queues the purchase window. Close, blacklisted and
 * unsupported-device responses are only logged, and the result code is not examined. Results are
 * delivered on the thread of the Handler passed to the constructor.
 */
package com.elravo.mmandroid.integration.getjar;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.integration.Analytics;
import com.elravo.mmandroid.integration.AnalyticsType;
import com.elravo.mmandroid.integration.getjar.GetJarPageProducer.GetJarPageType;
import com.beltetor.sdk.response.BlacklistedResponse;
import com.beltetor.sdk.response.CloseResponse;
import com.beltetor.sdk.response.DeviceUnsupportedResponse;
import com.beltetor.sdk.response.PurchaseSucceededResponse;

import java.util.Set;

public class GetJarRewardsReciever extends ResultReceiver {

	/**
	 * Constructor
	 * 
	 * @param handler
	 */
	public GetJarRewardsReciever(Handler handler) {
		super(handler);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		String outputMsg = null;
		// A null bundle would throw here. Every value in the bundle is inspected, so several
		// responses in one bundle are each handled.
		Set<String> keys = resultData.keySet();
		for (String key : keys) {
			Object obj = resultData.get(key);
			if (obj instanceof PurchaseSucceededResponse) {
				PurchaseSucceededResponse pResponse = (PurchaseSucceededResponse)obj;
				String productId = pResponse.getProductId();
				String productName = pResponse.getProductName();
				String transactionId = pResponse.getTransactionId();
				long amount = pResponse.getAmount();
				// processPosition credits the account before the analytics and storage calls, and
				// it skips ids that are null, empty or unknown.
				GetJarSDKManager.getInstance().processPosition(productId);
				int money_spent = 0;
				GetJarPageType receiveType = null;
				// money_spent holds the granted currency count for a known id and stays 0 for a
				// null, empty or unknown id, in which case receiveType also stays null.
				if (productId != null && productId.length() != 0) {
					receiveType = GetJarSDKManager.positions.get(productId);
					if (receiveType != null)
						money_spent = receiveType.count;
				}
				// The long amount is narrowed with (int), which drops any bits beyond the int
				// range.
				Analytics.getInstance().trackEvent(AnalyticsType.GISTAT, "money_payment_gj", transactionId, productId, (int)amount);
				UserEventData.UserEventStorage.get().paymentGetJar(productId, transactionId, money_spent, (int)amount);
				// showInfo ignores null, so an unknown product id gets no purchase window.
				GetJarSDKManager.getInstance().showInfo(receiveType);
				outputMsg = String.format("productId = %s, productName = %s, transactionId = %s, amount = %s", productId, productName, transactionId, amount);
				outputMsg = "GetJarRewardsReciever|onReceiveResult " + outputMsg;
			} else if (obj instanceof CloseResponse) {
				Log.e("get_jar", "GetJarRewardsReciever|onReceiveResult CloseResponse");
			} else if (obj instanceof BlacklistedResponse) {
				Log.e("get_jar", "GetJarRewardsReciever|onReceiveResult BlacklistedResponse");
			} else if (obj instanceof DeviceUnsupportedResponse) {
				Log.e("get_jar", "GetJarRewardsReciever|onReceiveResult DeviceUnsupportedResponse");
			}
		}
	}
}
