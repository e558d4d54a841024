// Stands in for the devtodev analytics SDK: it keeps and sends nothing.
package com.devtodev.core;

import android.content.Context;

import com.devtodev.core.data.consts.AccrualType;
import com.devtodev.core.data.consts.SocialNetwork;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;

import java.util.HashMap;

/**
 * Each method has an empty body and ignores its arguments, so no call order, init included,
 * changes anything.
 */
public class DevToDev {
	public static void init(Context context, String appId, String secretKey) {
	}

	public static void startSession() {
	}

	public static void endSession() {
	}

	public static void customEvent(String eventName) {
	}

	public static void customEvent(String eventName, CustomEventParams params) {
	}

	public static void levelUp(int level, HashMap<String, Integer> resources) {
	}

	public static void realPayment(String paymentId, float inAppPrice, String inAppName, String inAppCurrencyISOCode) {
	}

	public static void currencyAccrual(String currencyName, int currencyAmount, AccrualType accrualType) {
	}

	public static void inAppPurchase(String purchaseId, String purchaseType, int purchaseAmount, int purchasePrice, String purchaseCurrency) {
	}

	public static void socialNetworkConnect(SocialNetwork socialNetwork) {
	}

	public static void socialNetworkPost(SocialNetwork socialNetwork, String reason) {
	}
}
