/*
 * Wraps a bound in-app billing service (API version 3) to look up product details, list owned
 * purchases, launch purchase flows and consume purchases, running every service call on one
 * background thread in the order it was queued. init must succeed first, because each public async
 * method checks the flag it sets and otherwise returns after only a log line. A purchase flow
 * writes price, article id, amount, payload and billing type as extras on the current activity's
 * intent; handleActivityResult reads and clears them, verifies the RSA signature and payload,
 * stores the record, and then either consumes it (inapp) or hands it to checkOrder. checkOrder
 * runs on the UI thread, routes by product id to bank, in-app bonus or subscription handling, and
 * then sends statistics.
 */
package com.elravo.mmandroid.billing.api3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.billing.subscription.SubscriptionManager;
import com.elravo.mmandroid.components.BankWindow;
import com.elravo.mmandroid.data.LiquidStorage;
import com.mobileapptracker.MobileAppTracker;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
	
	/**
	 * Service and context are copied from the manager by init and stay null until then.
	 */
	private IInAppBillingService billingService = null;
	private Context context = null;
	/**
	 * A single-thread executor, so service calls run one at a time, off the caller's thread, in
	 * the order they were submitted.
	 */
	private ExecutorService executor;
	private final SecureRandom SECURE = new SecureRandom();
	/**
	 * Every payload issued by generatePayload during this object's lifetime; it is read only to
	 * avoid issuing the same value twice.
	 */
	private final ArrayList<Long> nonces = new ArrayList<Long>();
	
	/**
	 * RSA public key, built on the first checkSignature call and reused by later calls.
	 */
	private PublicKey key = null;
	
	private BillingManager billingManager = null;
	/**
	 * Set only by init; check also requires a non-null service and context.
	 */
	private boolean inited = false;
	
	public BillingHelper(BillingManager billingManager) {
		this.billingManager = billingManager;
		this.executor = Executors.newSingleThreadExecutor();
		Log.d("billing-3.0-manager", "BillingHelper created");
	}
	
	/**
	 * Call after the manager has its service and context; calling again re-reads both and
	 * recomputes inited, so a failed later call disables every async method.
	 */
	public void init() {
		this.billingService = this.billingManager.getBillingService();
		this.context = this.billingManager.getContext();
		if (this.billingService != null && this.context != null) {
			this.inited = true;
			Log.d("billing-3.0-manager", "BillingHelper_init success");
		} else {
			this.inited = false;
			Log.e("billing-3.0-manager", "BillingHelper_init failed");
		}
	}
	
	/**
	 * Shared guard for the async methods; false means the caller returns at once without touching
	 * its callback.
	 */
	private boolean check() {
		boolean result = true;
		if (!this.inited || this.billingService == null || this.context == null) {
			result = false;
			Log.d("billing-3.0-manager", "BillingHelper doesn't inited");
		}
		return result;
	}

    /**
     * Draws random longs until one is above zero, below Long.MAX_VALUE and not issued before, then
     * records and returns it. The value must be positive because asyncGetBuyIntent writes the
     * payload extra only when it is above zero, and handleActivityResult compares that extra with
     * the developer payload that comes back in the purchase.
     */
    private Long generatePayload() {
        Long next = SECURE.nextLong();
        while (next <= 0 || next >= Long.MAX_VALUE || nonces.contains(next)) {
            next = SECURE.nextLong();
        }
        nonces.add(next);
        return next;
    }
	
	/**
	 * Both methods are called on the executor thread, not the UI thread.
	 */
	public static interface IOnBillingSkuResponse {
		public void onSkuResponseSuccess(int result, HashMap<String, SkuData> skuList);
		public void onSkuResponseFailure(int result);
	}
	/**
	 * Bad input is logged and the method returns without calling the callback. Otherwise the
	 * executor sends the ids as ITEM_ID_LIST with the billing type. On response 0 it parses each
	 * DETAILS_LIST entry into SkuData keyed by its product id; entries that fail JSON parsing are
	 * skipped, so the map can hold fewer items than were requested. A nonzero code goes to
	 * onSkuResponseFailure, and a RemoteException is reported as -1.
	 */
	public void asyncGetSkuDetails(final ArrayList<String> skuList, final String billingType, final IOnBillingSkuResponse callback) {
		if (!this.check()) {
			Log.e("billing-3.0-manager", "BillingHelper_asyncGetSkuDetails asyncGetSkuDetails stop!");
			return;
		}
		if (skuList == null || skuList.size() == 0) {
			Log.e("billing-3.0-manager", "BillingHelper_asyncGetSkuDetails skuList is bad!");
			return;
		}
		if (billingType == null || billingType.length() == 0) {
			Log.e("billing-3.0-manager", "BillingHelper_asyncGetPurchases billingType is bad!");
			return;
		}
		if (callback == null) {
			Log.e("billing-3.0-manager", "BillingHelper_asyncGetSkuDetails callback is bad!");
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				Log.d("billing-3.0-manager", "BillingHelper_asyncGetSkuDetails start async execute | getSkuDetails");
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				try {
					Bundle skuDetails = billingService.getSkuDetails(3, context.getPackageName(), billingType, querySkus);
					int responseCodeServer = skuDetails.getInt("RESPONSE_CODE");
					// This local map shadows the skuList parameter, so below this line skuList is
					// the result map, not the requested ids.
					HashMap<String, SkuData> skuList = new HashMap<String, SkuData>();
					if (responseCodeServer == 0) {		
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						for (String response : responseList) {
							try	{
								JSONObject object = new JSONObject(response);
								SkuData sku = new SkuData(object);
								skuList.put(sku.getSku(), sku);
								Log.d("billing-3.0-manager", "BillingHelper_asyncGetSkuDetails | sku = " + sku);
							} catch (JSONException e) {
								Log.e("billing-3.0-manager", "BillingHelper_asyncGetSkuDetails failed on parse json!");
							}
						}
						callback.onSkuResponseSuccess(0,skuList);
					} else {
						Log.e("billing-3.0-manager", "BillingHelper_asyncGetSkuDetails failure request!");
						callback.onSkuResponseFailure(responseCodeServer);
					}
				} catch (RemoteException e) {
					Log.e("billing-3.0-manager", "BillingHelper_asyncGetSkuDetails getSkuDetails stop! (RemoteException)");
					e.printStackTrace();
					callback.onSkuResponseFailure(-1);
				}
			}
		});
	}
	
	public static interface IOnBillingPurchaseResponse {
		public void onPurchaseResponseSuccess(int result, ArrayList<PurchaseData> purchases);
		public void onPurchaseResponseFailure(int result);
	}
	/**
	 * Also needs a live activity before it queues anything. It passes a null continuation token,
	 * so it handles a single response bundle. The three returned lists are read in parallel by
	 * index: item i of the data, signature and sku lists describe the same purchase. A
	 * RemoteException is printed and neither callback runs.
	 */
	public void asyncGetPurchases(final String billingType, final IOnBillingPurchaseResponse callback) {
		if (!this.check()) {
			Log.e("billing-3.0-manager", "BillingHelper_asyncGetPurchases stop!");
			return;
		}
		if (LiquidStorage.getActivity() == null) {
			Log.e("billing-3.0-manager", "BillingHelper_asyncGetPurchases bad activity!");
			return;
		}
		if (billingType == null || billingType.length() == 0) {
			Log.e("billing-3.0-manager", "BillingHelper_asyncGetPurchases billingType is bad!");
			return;
		}
		if (callback == null) {
			Log.e("billing-3.0-manager", "BillingHelper_asyncGetPurchases callback is bad!");
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				try {
					Log.d("billing-3.0-manager", "BillingHelper_asyncGetPurchases billingType = " + billingType);
					Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), billingType, null);
					int responseCodeServer = ownedItems.getInt("RESPONSE_CODE");
					if (responseCodeServer == 0){
					   ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					   ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					   ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					   
					   ArrayList<PurchaseData> purchaseList = new ArrayList<PurchaseData>();
					   for (int i = 0; i < purchaseDataList.size(); ++i) {
					      String purchaseData = purchaseDataList.get(i);
					      String signature = signatureList.get(i);
					      String sku = ownedSkus.get(i);
					      
					      // checkSignature returns 0 only for a verified signature; a mismatch (1)
					      // or a key or verification error (-1) both drop this entry from the
					      // result list.
					      if (purchaseData == null || signature == null || checkSignature(purchaseData, signature) != 0) {
					    	Log.e("billing-3.0-manager", "BillingHelper_asyncGetPurchases failed in check signature! (sku = " + sku + ")");
					    	continue;
					      }
					      
					      try {
					    	PurchaseData purchase = new PurchaseData(purchaseData, signature);
					    	// Each purchase is tagged with the type it was queried under, so later
					    	// steps can tell inapp from subs.
					    	purchase.setBillingType(billingType);
					    	purchaseList.add(purchase);
					      } catch(JSONException e) {
					    	Log.e("billing-3.0-manager", "BillingHelper_asyncGetPurchases failure parse json! (purchaseData = " + purchaseData + ")");
					    	return;
					      }
					      Log.d("billing-3.0-manager", "BillingHelper_asyncGetPurchases item: purchaseData = " + purchaseData + " signature = " + signature + " sku = " + sku);
					   }
					   Log.d("billing-3.0-manager", "BillingHelper_asyncGetPurchases getted ownedItems");
					   callback.onPurchaseResponseSuccess(responseCodeServer, purchaseList);
					} else {
						Log.e("billing-3.0-manager", "BillingHelper_asyncGetPurchases failure request!");
						callback.onPurchaseResponseFailure(responseCodeServer);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * With onlyComsume true it only consumes the token: nothing is looked up and a failed result
	 * is not logged. With false and a result of 0, the stored record is found by purchase token
	 * (unique index 1), marked send status 2, saved, and then delivered through
	 * checkOrderOnUIThread.
	 */
	public void asyncConsumePurchase(final String purchaseToken, final boolean onlyComsume) {
		if (!this.check()) {
			Log.e("billing-3.0-manager", "BillingHelper_asyncConsumePurchase stop!");
			return;
		}
		if (LiquidStorage.getActivity() == null) {
			Log.e("billing-3.0-manager", "BillingHelper_asyncConsumePurchase bad activity!");
			return;
		}
		if (purchaseToken == null || purchaseToken.length() == 0) {
			Log.e("billing-3.0-manager", "BillingHelper_asyncConsumePurchase billingType is bad!");
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				try {
					Log.d("billing-3.0-manager", "BillingHelper_asyncConsumePurchase purchaseToken = " + purchaseToken);
					int result = billingService.consumePurchase(3, context.getPackageName(),purchaseToken);
					if (result == 0 && !onlyComsume) {
						PurchaseData purchaseData = PurchaseStorage.get().itemByUniqueIndex(1, purchaseToken);
						if (purchaseData != null) {
							purchaseData.setSendStatus(2);
							PurchaseStorage.get().save(purchaseData);
							Log.d("billing-3.0-manager", "BillingHelper_asyncConsumePurchase save to DB PurchaseData: " + purchaseData);
							checkOrderOnUIThread(purchaseData);
						} else {
							Log.e("billing-3.0-manager", "BillingHelper_asyncConsumePurchase failed purchaseData == null");
						}
						Log.d("billing-3.0-manager", "BillingHelper_asyncConsumePurchase getted result = " + result + " by token = " + purchaseToken);
					} else if (!onlyComsume) {
						Log.e("billing-3.0-manager", "BillingHelper_asyncConsumePurchase failed with result = " + result + " by token = " + purchaseToken);
					}
				} catch (RemoteException e) {
					Log.e("billing-3.0-manager", "BillingHelper_asyncConsumePurchase RemoteException");
					e.printStackTrace();
				}
			}
		});		
	}
	
	/**
	 * On the executor it creates a fresh payload, asks the service for a buy intent that carries
	 * it as developer payload, and writes the purchase details as string extras on the activity's
	 * own intent so they are still there when handleActivityResult runs. Price, article id and
	 * amount are written only when above zero. For example, price 4.99, amount 100 and artikulId 0
	 * update the price and amount extras and leave the article extra as it was, which is "" after
	 * any earlier result.
	 */
	public void asyncGetBuyIntent(final String sku, final double price, final int amount, final int artikulId, final String billingType) {
		if (!this.check()) {
			Log.e("billing-3.0-manager", "BillingHelper_asyncGetBuyIntent stop!");
			return;
		}
		if (LiquidStorage.getActivity() == null) {
			Log.e("billing-3.0-manager", "BillingHelper_asyncGetBuyIntent bad activity!");
			return;
		}
		if (sku == null || sku.length() == 0) {
			Log.e("billing-3.0-manager", "BillingHelper_asyncGetBuyIntent sku is bad!");
			return;
		}
		if (billingType == null || billingType.length() == 0) {
			Log.e("billing-3.0-manager", "BillingHelper_asyncGetBuyIntent billingType is bad!");
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				try {
					Log.d("billing-3.0-manager", "BillingHelper_asyncGetBuyIntent sku = " + sku);
					Long payload = generatePayload();
					Bundle buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(),
						sku, billingType, Long.toString(payload));
					// If BUY_INTENT is absent, the extras below are still written but no purchase
					// flow starts.
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					if (price > 0)
						LiquidStorage.getActivity().getIntent().putExtra("BUNDLE_SERVER_PRICE", Double.toString(price));
					if (artikulId > 0)
						LiquidStorage.getActivity().getIntent().putExtra("BUNDLE_SERVER_ARTUKUL", Integer.toString(artikulId));
					if (amount > 0)
						LiquidStorage.getActivity().getIntent().putExtra("BUNDLE_SERVER_AMOUNT", Integer.toString(amount));
					if (payload > 0)
						LiquidStorage.getActivity().getIntent().putExtra("BUNDLE_SERVER_PAYLOAD", Long.toString(payload));
					LiquidStorage.getActivity().getIntent().putExtra("BUNDLE_SERVER_BILLING_TYPE", billingType);
					if (pendingIntent != null) {
						// Request code 1001 must match the value handleActivityResult checks for;
						// the empty fill-in Intent and the zero flags add nothing.
						LiquidStorage.getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
						        Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
						Log.d("billing-3.0-manager", "BillingHelper_getBuyIntent startIntentSenderForResult");
			        } else
			        	Log.e("billing-3.0-manager", "BillingHelper_getBuyIntent pendingIntent == null");
				} catch (RemoteException e) {
					Log.e("billing-3.0-manager", "BillingHelper_getBuyIntent RemoteException");
					e.printStackTrace();
				} catch (IntentSender.SendIntentException e) {
					Log.e("billing-3.0-manager", "BillingHelper_getBuyIntent SendIntentException");
					e.printStackTrace();
				}
			}
		});		
	}

	/**
	 * Results with any request code other than 1001 are ignored. RESPONSE_CODE defaults to 0 when
	 * the extra is absent, so a missing code counts as success.
	 */
	public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (LiquidStorage.getActivity() == null) {
			Log.e("billing-3.0-manager", "BillingHelper_handleActivityResult bad activity!");
			return;
		}

		if (requestCode == 1001) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			String price = LiquidStorage.getActivity().getIntent().getStringExtra("BUNDLE_SERVER_PRICE");
			String artikulId = LiquidStorage.getActivity().getIntent().getStringExtra("BUNDLE_SERVER_ARTUKUL");
			String amount = LiquidStorage.getActivity().getIntent().getStringExtra("BUNDLE_SERVER_AMOUNT");
			String payload = LiquidStorage.getActivity().getIntent().getStringExtra("BUNDLE_SERVER_PAYLOAD");
			String billingType = LiquidStorage.getActivity().getIntent().getStringExtra("BUNDLE_SERVER_BILLING_TYPE");
			
			// Every extra is overwritten with "" before resultCode is checked, so a cancelled or
			// failed flow also throws the values away and a later result cannot reuse them.
			LiquidStorage.getActivity().getIntent().putExtra("BUNDLE_SERVER_PRICE", "");
			LiquidStorage.getActivity().getIntent().putExtra("BUNDLE_SERVER_ARTUKUL", "");
			LiquidStorage.getActivity().getIntent().putExtra("BUNDLE_SERVER_AMOUNT", "");
			LiquidStorage.getActivity().getIntent().putExtra("BUNDLE_SERVER_PAYLOAD", "");
			LiquidStorage.getActivity().getIntent().putExtra("BUNDLE_SERVER_BILLING_TYPE", "");
			
			Log.d("billing-3.0-manager", "BillingHelper_handleActivityResult responseCode = " + responseCode + 
				" purchaseData = " + purchaseData + " dataSignature = " + dataSignature + " price = " + price + " artikulId = " + artikulId + " amount = " + amount);
			if (resultCode == Activity.RESULT_OK) {
			    if (responseCode == 0) {
			    	if (purchaseData != null && dataSignature != null) {
			    		if (this.checkSignature(purchaseData, dataSignature) == 0) { // success if sign bal
			    			try {
			    				// Price, article id and amount exist only on the activity intent,
			    				// not in the signed JSON, so they are copied onto the record here.
			    				PurchaseData purchase = new PurchaseData(purchaseData, dataSignature);
			    				purchase.setPrice(price);
			    				purchase.setArtikulId(artikulId);
			    				purchase.setAmount(amount);
			    				purchase.setBillingType(billingType);
			    				if (payload.equals(purchase.developerPayload)) {// если не пришло информации о нашей попытки перехвата покупки, то она была не отсюда
			    					try {
			    						Log.d("qqq|Billing", "measureAction(purchase, null, " + Double.parseDouble(price) + ", USD, " + purchase.orderId + ", purchaseData, dataSignature)");
			    						// Reports the purchase to the tracking library with the
			    						// stored price in USD. Any exception, including from
			    						// parsing an empty or non-numeric price, is caught so that
			    						// saving the purchase still goes ahead.
			    						MobileAppTracker.getInstance().measureAction("purchase", null, Double.parseDouble(price), "USD", purchase.orderId, purchaseData, dataSignature);
			    					} catch (Exception e) {
			    						e.printStackTrace();
			    					}
				    				// Status 1 is saved before consumption; asyncConsumePurchase
				    				// moves an inapp record to 2 after a successful consume.
				    				purchase.setSendStatus(1);
				    				PurchaseStorage.get().save(purchase);
				    				Log.d("billing-3.0-manager", "BillingHelper_handleActivityResult save to DB PurchaseData: " + purchase);
				    				
				    				// Inapp items are consumed first and delivered only after the
				    				// consume returns 0; other types are delivered at once, with
				    				// no consume step.
				    				if (billingType.equals("inapp"))
				    					this.asyncConsumePurchase(purchase.purchaseToken, false);
				    				else
				    					this.checkOrderOnUIThread(purchase);
			    				} else {
			    					Log.e("billing-3.0-manager", "BillingHelper_handleActivityResult failed in check developerPayload! (intent.payload(local) = " + payload + ", purchase.payload(google) = " + purchase.developerPayload);
			    				}
			    			} catch (JSONException e) {
			    				Log.e("billing-3.0-manager", "BillingHelper_handleActivityResult bad json (" + e.getMessage() + ")");
			    				e.printStackTrace();
			    			}
			    		} else { // failed if sign not bal
			    			Log.e("billing-3.0-manager", "BillingHelper_handleActivityResult_checkSignature failed in check signature!");
			    			// A purchase that fails the signature check is consumed by the token
			    			// parsed from its raw JSON, and it is never saved or delivered.
			    			this.unconsumable(purchaseData);
			    		}
			    	} else {
			    		Log.e("billing-3.0-manager", "BillingHelper_handleActivityResult bad data: purchaseData = " + purchaseData + " signatureData" + dataSignature);
			    	}
			    }
			    else {
			    	Log.e("billing-3.0-manager", "BillingHelper_handleActivityResult bad responseCode = " + responseCode);
			    }
		   }
		}
	}
	
	/**
	 * Posts checkOrder to the current activity's UI thread. With no activity the purchase is only
	 * logged, and its stored status is left unchanged.
	 */
	private void checkOrderOnUIThread(final PurchaseData purchaseData) {
		if (LiquidStorage.getActivity() == null) {
			Log.e("billing-3.0-manager", "BillingHelper_checkOrderOnUIThread bad activity! (purchaseData = " + purchaseData + ")");
			return;
		}
		LiquidStorage.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				checkOrder(purchaseData);
			}
		});
	}
	
	/**
	 * moneyBuy means the product is unknown to SubscriptionManager.contains, and it applies only
	 * when the item is not an in-app item. Otherwise in-app items come next, then subscription
	 * items. A product that contains() knows but that is neither a subscription nor in-app ends in
	 * the unsupported branch. For money and in-app items, state 0 is treated as a purchase; state
	 * 2 is treated as a refund for money items only. Any thrown exception is logged, and
	 * statistics are not sent.
	 */
	private void checkOrder(PurchaseData purchaseData) {
		try {
			Log.d("billing-3.0-manager", "BillingHelper_checkOrder start");
			if (purchaseData == null) {
				throw new Exception("purchaseData == null");
			}
			String action = purchaseData.productId;
			boolean moneyBuy = !SubscriptionManager.contains(action);
			boolean subscriptionBuy = SubscriptionManager.isSubsItem(action);
			boolean inappBuy = InAppPurchaseManager.getInstance().isInAppPurchase(action);

			if (moneyBuy && !inappBuy) {
				Log.d("billing-3.0-manager", "BillingHelper_checkOrder moneyBuy");
                if (purchaseData.purchaseState == 0) {
                	Log.d("billing-3.0-manager", "BillingHelper_checkOrder moneyBuy-purchased");
                    // A null result from the bank counts as a failed purchase and is thrown into
                    // the catch below.
                    BankWindow.PurchasePairKolyan result = BankWindow.purchase(purchaseData);
                    if (result == null) {
                    	throw new Exception("BankWindow purchase failed");
                    }
                    Log.d("billing-3.0-manager", "BillingHelper_checkOrder moneyBuy-purchased-ok");
                } else if (purchaseData.purchaseState == 2) {
                	Log.d("billing-3.0-manager", "BillingHelper_checkOrder moneyBuy-refunded");
                    String resultStr = BankWindow.refund(action);
                    if (resultStr == null) {
                    	throw new Exception("BankWindow refund failed");
                    }
                    Log.d("billing-3.0-manager", "BillingHelper_checkOrder moneyBuy-refunded-ok");
                }
			} else if (inappBuy) {
				Log.d("billing-3.0-manager", "BillingHelper_checkOrder inappBuy");
				if (purchaseData.purchaseState == 0) {
					Log.d("billing-3.0-manager", "BillingHelper_checkOrder inappBuy-give");
                    BankWindow.PurchasePairKolyan purchaseResult = InAppPurchaseManager.getInstance().giveBonusFromInAppPurchase(action);
                    
                    if (purchaseResult == null) {
                    	throw new Exception("InApp purchase failed");
                    }
                    // Null fields in the bonus result leave the purchase's own amount and article
                    // id as they were; the record is then saved again.
                    if (purchaseResult.amount != null)
                    	purchaseData.amount = purchaseResult.amount;
                    if (purchaseResult.artikulId != null)
                    	purchaseData.artikulId = purchaseResult.artikulId;
                    PurchaseStorage.get().save(purchaseData);
                    Log.d("billing-3.0-manager", "BillingHelper_checkOrder inappBuy-give-ok | amount = " + purchaseResult.amount + " artikulId = " + purchaseResult.artikulId);
				}
			} else if (subscriptionBuy) {
				Log.d("billing-3.0-manager", "BillingHelper_checkOrder inappBuy");
				// Every purchase state is passed on here, unlike the other branches, which act
				// only on states 0 and 2.
				SubscriptionManager.checkOrder(purchaseData.purchaseState, purchaseData.productId, purchaseData.orderId, purchaseData.developerPayload, purchaseData.purchaseToken, purchaseData.purchaseTime);
			} else {
				Log.e("billing-3.0-manager", "BillingHelper_checkOrder bad type of purchasing (not a money, subs or inapp)");
				return;
			}
			// Reached only when a branch completes without throwing; the unsupported branch
			// returns before it.
			PurchaseStorage.get().sendStatistic();
		} catch (Exception ex) {
			Log.e("billing-3.0-manager", "BillingHelper_checkOrder FAILED " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Parses the raw purchase JSON; a JSONException goes to the caller.
	 */
	private JSONObject getJsonPurchaseData(String purchaseData) throws JSONException {
		JSONObject json = new JSONObject(purchaseData);
		return json;
	}
	
	/**
	 * Consumes with onlyComsume true, so nothing is stored or delivered. Malformed JSON, or JSON
	 * with no purchaseToken, is logged and nothing is consumed.
	 */
	private void unconsumable(String purchaseData){
		try {
			Log.d("billing-3.0-manager", "BillingHelper_unconsumable purchaseData = " + purchaseData);
			JSONObject json = new JSONObject(purchaseData);
			String purchaseToken = json.getString("purchaseToken");
			this.asyncConsumePurchase(purchaseToken, true);
		} catch (JSONException e) {
			Log.e("billing-3.0-manager", "BillingHelper_unconsumable failed parse json");
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the string overload but takes the token straight from an already parsed purchase.
	 */
	private void unconsumable(PurchaseData purchaseData){
		Log.d("billing-3.0-manager", "BillingHelper_unconsumable purchaseData = " + purchaseData);
		this.asyncConsumePurchase(purchaseData.purchaseToken, true);
	}
	
	/**
	 * For each owned inapp purchase it looks up the stored record by order id (unique index 0).
	 * Orders with no record, or with send status 3, are consumed without delivery; records with
	 * any other status are left owned and untouched. The list must not be null.
	 */
	public void processInapps(ArrayList<PurchaseData> purchasesList) {
		Log.d("billing-3.0-manager", "BillingHelper_processInapps");
		for (PurchaseData purchaseData : purchasesList) {
			PurchaseData item = PurchaseStorage.get().itemByUniqueIndex(0, purchaseData.orderId);
			if (item == null) {
				this.unconsumable(purchaseData);
			} else
			    if(item.sendStatus == 3) {
				    this.unconsumable(purchaseData);
			    }					
		}
	}
	
	/**
	 * An empty list deactivates subscriptions. Orders with no stored record are saved with the
	 * fixed price "1.99", amount "1", type subs and status 2. Every subscription, whether stored
	 * already or not, is sent through checkOrderOnUIThread, and SubscriptionManager.checkOnStart
	 * is called once after the loop.
	 */
	public void processSubscriptions(ArrayList<PurchaseData> purchasesList) {
		Log.d("billing-3.0-manager", "BillingHelper_processSubscriptions");
		if (purchasesList != null && purchasesList.isEmpty()) {
			SubscriptionManager.deactivateSubscriptions();			
		}
		for (PurchaseData purchaseData : purchasesList) {
			PurchaseData item = PurchaseStorage.get().itemByUniqueIndex(0, purchaseData.orderId);
			if (item == null) {
				purchaseData.setPrice("1.99");
				purchaseData.setAmount("1");
				purchaseData.setBillingType("subs");
				purchaseData.setSendStatus(2);
				PurchaseStorage.get().save(purchaseData);
				Log.d("billing-3.0-manager", "BillingHelper_processSubscriptions save to DB PurchaseData: " + purchaseData);
			}
			this.checkOrderOnUIThread(purchaseData);
		}
		
		SubscriptionManager.checkOnStart();
	}

	/**
	 * Returns 0 when the signature verifies, 1 when it does not match, and -1 when the key cannot
	 * be built or verification throws, for example on bad Base64. The key is built once from the
	 * embedded X.509 Base64 text; if building it fails, key stays null and the next call tries
	 * again.
	 */
	private int checkSignature(String signedData, String signature) {
		if (key == null){
			try {
				String resString = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuLRt7S9A/2HaCfobLTCJekH2K11p8ohyRKeE/+8H/2TKuXknhxO04EN6DJx6slqRxcb+wyG+zMhfdkv1DIoC9Mqy6F0hmQ4TRJKhPSlinewZi8nXSvIofboi7S4oA8sarNTxgu5bIlX/f773Lr8NlvcXkWtfy0S0bRUaP+lKc2ANbNBL3istTCYE/ptc7ExXO0kMxtUffX5QifGv8iQWV+VRZKE8bM8XDc/2CnP9zWdoj7IpW9IMGRHk2l5yMdJlQVDMFBSaBiJnVwIU2dJrLwAA5z92ZH95NVj4Z+c4zKHEdijiaZ2a+8tKU1Xy0geQTxcjLz4wTK5mVFbc9RkD0wIDAQAB";
				KeyFactory kf = KeyFactory.getInstance("RSA");				
				key = kf.generatePublic(new X509EncodedKeySpec(Base64.decode(resString)));
			} catch (Exception ex){
				Log.e("billing-3.0-manager", "BillingHelper_checkSignature decode key error: " + ex.toString());
				return -1;
			}
		}
		try {
			Signature sig;
			// SHA1withRSA is checked over the bytes of the signed JSON string against the
			// Base64-decoded signature.
			sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64.decode(signature))) {
				Log.e("billing-3.0-manager", "BillingHelper_checkSignature Signature verification failed");
				return 1;
			}
			return 0;
		} catch (Exception ex) {
			Log.e("billing-3.0-manager", "BillingHelper_checkSignature Error verifying signature: " + ex.toString());
		}
		return -1;
	}
}
