/*
 * Checks that purchases which fail their signature grant nothing, on both billing paths. The first
 * test puts a billing service subclass on the host before start and clicks the first visible bank
 * buy button. It waits for the payload the game writes to its activity's intent, then returns a
 * purchase with a signature that is expected not to verify. The service's consumed list then shows
 * which token was consumed. The second test sends the three older store broadcasts in turn and
 * checks the billing storage fill and empty. Teardown stops the host and ends the process.
 */
package com.elravo.mmandroid.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.BillingData;
import com.elravo.mmandroid.billing.api3.PurchaseStorage;
import com.elravo.mmandroid.components.BankWindow;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.testutil.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** A bank pack goes through the billing engine; a purchase whose signature does not verify is consumed and grants nothing. */
@RunWith(RobolectricTestRunner.class)
public class BillingSignatureTest {

	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
		StoreJobsTest.endProcess();
	}

	/** The store's stand-in as, for this test only, it sells what is asked: it hands a buy intent and records what is consumed. */
	static class PayingStore extends InAppBillingService {
		/**
		 * Purchase tokens in the order consumePurchase receives them; the test waits until this
		 * list is non-empty and then reads its first entry.
		 */
		final List<String> consumed = new ArrayList<String>();
		/**
		 * The sku from the last getBuyIntent call, null before any; the test reuses it as
		 * productId so the returned purchase names the pack that was asked for.
		 */
		String sku;

		PayingStore() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			this.sku = sku;
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", 0);
			// The reply carries response code 0 and a PendingIntent over an empty Intent, which is
			// all the buy request gets from this service.
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(LiquidStorage.getActivity(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			consumed.add(purchaseToken);
			return 0;
		}
	}

	@Test
	public void aBankPackWhosePurchaseSignatureDoesNotVerifyIsConsumedAndGivesNoGold() throws Exception {
		final PayingStore store = new PayingStore();
		// Set before host.start, so the service is in place when the game starts.
		host.billing = store;
		final Activity map = host.start(8000);
		StoreJobsTest.skipTutorial();
		map.findViewById(R.id.money).performClick();
		host.settle(1500);
		Dialog bank = StoreJobsTest.shown(BankWindow.class);
		int money = UserStorage.getMoney();

		ArrayList<View> buttons = new ArrayList<View>();
		collect(bank.getWindow().getDecorView(), buttons);
		// If no visible buy button is found, the text from host.describe() is the failure message.
		assertTrue(host.describe(), !buttons.isEmpty());
		buttons.get(0).performClick();
		// The purchase data must echo the game's payload as developerPayload, so the test waits up
		// to 20000 ms for a non-empty value in the activity's "BUNDLE_SERVER_PAYLOAD" extra.
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				String payload = LiquidStorage.getActivity().getIntent().getStringExtra("BUNDLE_SERVER_PAYLOAD");
				return payload != null && payload.length() > 0;
			}
		}, 20000);
		String payload = LiquidStorage.getActivity().getIntent().getStringExtra("BUNDLE_SERVER_PAYLOAD");

		Intent result = new Intent();
		result.putExtra("RESPONSE_CODE", 0);
		// Purchase data in the store's JSON shape: this package, the sku from getBuyIntent, state
		// 0, the game's payload, and the token that consumePurchase should then receive.
		result.putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("orderId", "order-unsigned").put("packageName", map.getPackageName())
				.put("productId", store.sku).put("purchaseTime", 1L).put("purchaseState", 0).put("developerPayload", payload)
				.put("purchaseToken", "token-unsigned").toString());
		result.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVkIGJ5IG5vYm9keQ==");
		// Delivers the store's answer to the activity as a RESULT_OK result with request code
		// 1001.
		shadowOf(LiquidStorage.getActivity()).callOnActivityResult(1001, Activity.RESULT_OK, result);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return !store.consumed.isEmpty();
			}
		}, 20000);
		host.settle(300);

		// The token is consumed, yet gold is unchanged and no purchase is stored under
		// "order-unsigned": the failed signature drops the grant but still clears the purchase
		// with the store.
		assertEquals("token-unsigned", store.consumed.get(0));
		assertEquals(money, UserStorage.getMoney());
		assertNull(PurchaseStorage.get().itemByUniqueIndex(0, "order-unsigned"));
	}

	/** The older billing path: the store's three broadcasts reach the manifest's receiver, which asks the store about the notice, closes the request the store answers and drops an unsigned purchase state. */
	@Test
	public void theStoresBroadcastsReachTheOlderReceiver() throws Exception {
		host.start(8000);
		Application app = RuntimeEnvironment.getApplication();
		int money = UserStorage.getMoney();

		// Each broadcast is limited to this app's package, and settle(300) lets the receiver run
		// before the storage is checked.
		app.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(app.getPackageName()).putExtra("notification_id", "notice-1"));
		host.settle(300);
		// The notice becomes exactly one stored request, whose data is "info " followed by the
		// notification id.
		assertEquals(1, BillingData.BillingStorage.get().all().size());
		assertEquals("info notice-1", BillingData.BillingStorage.get().all().iterator().next().data);

		app.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(app.getPackageName()).putExtra("request_id", 1L).putExtra("response_code", 0));
		host.settle(300);
		// A response code of 0 for request id 1 leaves the storage empty again.
		assertTrue(BillingData.BillingStorage.get().all().isEmpty());

		// A state change with nonce 1, an empty orders array and the same unverifiable signature;
		// afterwards nothing is stored and the money is unchanged.
		app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(app.getPackageName())
				.putExtra("inapp_signed_data", new JSONObject().put("nonce", 1L).put("orders", new JSONArray()).toString()).putExtra("inapp_signature", "c2lnbmVkIGJ5IG5vYm9keQ=="));
		host.settle(300);
		assertTrue(BillingData.BillingStorage.get().all().isEmpty());
		assertEquals(money, UserStorage.getMoney());
	}

	/**
	 * Depth-first walk that collects bank buy buttons which are visible and shown, in child order;
	 * the test clicks the first one found.
	 */
	static void collect(View view, List<View> out) {
		if (view.getId() == R.id.bank_button_buy && view.getVisibility() == View.VISIBLE && view.isShown()) {
			out.add(view);
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
