// Stands in for the Play Store's in-app billing service (API 3) as it answers a player who pays nothing: billing supported, the game's products with their prices, a purchase screen the player backs out of, nothing owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
	/** The store's response codes. */
	private static final int OK = 0, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;
	/** The products the store sells for the game, with their prices in dollars. */
	private static final Map<String, Double> PRODUCTS = new HashMap<String, Double>();

	static {
		// the bank's packs as bank.php lists them: six of each money, at these prices
		double[] packs = { 0.99, 1.99, 4.99, 9.99, 19.99, 49.99 };
		for (String money : new String[] { "coins", "gems", "silver" }) {
			for (int i = 0; i < packs.length; i++) {
				PRODUCTS.put("com.elravo.mmandroid." + money + i, packs[i]);
			}
		}
		// the in-app offers, the dragon and the VIP
		PRODUCTS.put("com.elravo.mmandroid.energetic", 11.99);
		PRODUCTS.put("com.elravo.mmandroid.roomreq1", 2.99);
		PRODUCTS.put("com.elravo.mmandroid.level1", 4.99);
		PRODUCTS.put("com.elravo.mmandroid.dragon", 4.99);
		PRODUCTS.put("com.elravo.mmandroid.inapp1", 1.99);
		PRODUCTS.put("com.elravo.mmandroid.convert1", 0.99);
		PRODUCTS.put("com.elravo.mmandroid.vipmonth1", 1.99);
		PRODUCTS.put("com.elravo.mmandroid.premiummonth", 2.99);
	}

	private final Context context;

	public InAppBillingService(Context context) {
		this.context = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			Double price = PRODUCTS.get(sku);
			if (price == null) {
				continue;
			}
			try {
				details.add(new JSONObject().put("productId", sku).put("type", type).put("price", String.format(Locale.US, "$%.2f", price))
						.put("price_amount_micros", String.valueOf(Math.round(price * 1000000))).put("price_currency_code", "USD")
						.put("title", sku).put("description", sku).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	/** The purchase screen, which the player leaves without paying. */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!PRODUCTS.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
			return answer;
		}
		answer.putInt("RESPONSE_CODE", OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent(context, PurchaseActivity.class), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return ITEM_NOT_OWNED;
	}
}
