/*
 * Keeps the game's VIP subscription and its one-month super-VIP upgrade in step with billing
 * results, inventory items and store discounts, all through static methods and state. Billing
 * callbacks enter through checkOrder, which records the subscription order id or the upgrade flag
 * in private preferences and then grants inventory items whose expiry is derived from the purchase
 * time. checkOnStart compares the inventory against the last recorded subscription purchase. It
 * then either refreshes discounts or revokes everything through deactivateSubscriptions. VIP
 * discounts are limited by a buy counter kept in preferences, checked against a cap read once from
 * store discount data.
 */
package com.elravo.mmandroid.billing.subscription;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.elravo.mmandroid.billing.api3.BillingManager;
import com.elravo.mmandroid.billing.api3.PurchaseData;
import com.elravo.mmandroid.billing.api3.PurchaseStorage;
import com.elravo.mmandroid.commands.PriceDiscountCommand;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.StoreDiscountData;
import com.elravo.mmandroid.data.StoreDiscountStorage;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SubscriptionManager {

	private static final String TAG = "SubscriptionManager";
	public static final String SUBSCRIPTION_VIP = "com.elravo.mmandroid.vipmonth1";
	public static final int ARTIKUL_VIP_ID = 9895;
	private static final List<String> SUBS_ITEMS = Arrays.asList(SUBSCRIPTION_VIP);
	
	public static final String INAPP_UPGRADE_TO_SUPERVIP_MONTH = "com.elravo.mmandroid.premiummonth";
	public static final int ARTIKUL_SUPER_VIP_ID = 9896;
	private static final List<String> INAPP_ITEMS = Arrays.asList(INAPP_UPGRADE_TO_SUPERVIP_MONTH);
	
	private static final String PREF_NAME = "game_subs";
	private static final String PREF_FIRST_RESTORE_TRANSACTIONS = "PREF_FIRST_RESTORE_TRANSACTIONS";
	private static final String PREF_LAST_SUBS_ORDER_ID = "PREF_LAST_SUBS_ORDER_ID";
	private static final String PREF_UPGRADED = "PREF_UPGRADED";
	private static final String PREF_DISCOUNT_BUY_COUNT = "PREF_DISCOUNT_BUY_COUNT";
	private static final String PREF_HAS_VIP_MONEY_DISCOUNT = "PREF_HAS_VIP_MONEY_DISCOUNT";
	/**
	 * Cached cap on discounted buys, loaded lazily by getMaxCountBuysWithDiscount and kept for the
	 * life of the process, so later changes to the store discount data are not picked up.
	 */
	private static Integer maxCountBuysWithDiscount = null;

	// Stored states of the VIP money discount
	private static final int HAS_VIP_DISCOUNT_MONEY_BUY_STATUS_NOT_HAS_VALUE = 0;
	/**
	 * The status moves from 0 to 1 when a new VIP item is granted and from 1 to 2 when the
	 * discount is used. Only deactivateSubscriptions puts it back to 0; subscriptionPeriodExpired
	 * leaves it alone, so a used discount stays used across an expiry.
	 */
	private static final int HAS_VIP_DISCOUNT_MONEY_BUY_STATUS_HAS_VALUE = 1;
	private static final int HAS_VIP_DISCOUNT_MONEY_BUY_STATUS_TRIED_ONCE = 2;

	/**
	 * Listener for the billing support status.
	 */
	public interface OnBillingSupportedListener{
		void onSupported();
		void onNotSupported();
	}

	/**
	 * Ids are matched exactly against one-element lists, so a null or unknown id gives false.
	 */
	public static boolean isSubsItem(String item) {
		return SUBS_ITEMS.contains(item);
	}
	
	public static boolean isUpgradeItem(String item) {
		return INAPP_ITEMS.contains(item);
	}
	
	public static boolean contains(String item) {
		return isSubsItem(item) || isUpgradeItem(item);
	}
	
	public static boolean contains(int artikulId) {
		return ARTIKUL_VIP_ID == artikulId || ARTIKUL_SUPER_VIP_ID == artikulId;
	}
	
	/**
	 * Every preference read and write goes through the activity currently registered in
	 * LiquidStorage, so one must be set. Each setter below uses commit, which writes synchronously
	 * before returning.
	 */
	private static SharedPreferences getPref() {
		return LiquidStorage.getCurrentActivity().getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
	}

	private static boolean wasFirstRestore() {
		boolean result = getPref().getBoolean(PREF_FIRST_RESTORE_TRANSACTIONS, false);
		Log.d(TAG, "wasFirstRestore result="+result);
		return result;
	}

	private static void setWasFirstRestore(boolean _result) {
		Log.d(TAG, "setWasFirstRestore value="+_result);
		getPref().edit().putBoolean(PREF_FIRST_RESTORE_TRANSACTIONS, _result).commit();
	}

	private static long getLastSubscriptionOrdertId() {
		// -1 is the "no subscription recorded" marker, tested by getLastSubsPurchaseData and
		// written by deactivateSubscriptions.
		long result = getPref().getLong(PREF_LAST_SUBS_ORDER_ID, -1);
		Log.d(TAG, "getLastSubscriptionOrdertId result="+result);
		return result;
	}

	private static void putLastSubscriptionOrderId(long purchaseOrderId) {
		Log.d(TAG, "putLastSubscriptionOrderId orderId="+purchaseOrderId);
		getPref().edit().putLong(PREF_LAST_SUBS_ORDER_ID, purchaseOrderId).commit();
	}

	private static boolean isUpgraded() {
		boolean result = getPref().getBoolean(PREF_UPGRADED, false);
		Log.d(TAG, "isUpgraded result="+result);
		return result;
	}

	private static void setUpgraded(boolean upgraded) {
		Log.d(TAG, "setUpgraded value="+upgraded);
		getPref().edit().putBoolean(PREF_UPGRADED, upgraded).commit();
	}
	
	private static int getCountBuysWithDiscount() {
		int result = getPref().getInt(PREF_DISCOUNT_BUY_COUNT, 0);
		Log.d(TAG, "getCountBuysWithDiscount result="+result);
		return result;
	}
	
	private static void setCountBuysWithDiscount(int count) {
		Log.d(TAG, "setCountBuysWithDiscount count="+count);
		getPref().edit().putInt(PREF_DISCOUNT_BUY_COUNT, count).commit();
	}
	
	private static int getHasVipDiscountMoneyBuy() {
		int result = getPref().getInt(PREF_HAS_VIP_MONEY_DISCOUNT, 0);
		Log.d(TAG, "getHasVipDiscountMoneyBuy result="+result);
		return result;
	}

	private static void setHasVipDiscountMoneyBuyStatus(int code) {
		Log.d(TAG, "setHasVipDiscountMoneyBuyStatus status="+code);
		getPref().edit().putInt(PREF_HAS_VIP_MONEY_DISCOUNT, code).commit();
	}

	public static boolean isHasVipDiscountMoneyBuy() {
		int status = getHasVipDiscountMoneyBuy();
		return status == HAS_VIP_DISCOUNT_MONEY_BUY_STATUS_HAS_VALUE;
	} 
	
	/**
	 * Enables the VIP money discount if it has never been granted.
	 */
	public static void enableVipDiscountMoneyBuy() {
		// A status of 2 blocks this until deactivateSubscriptions resets it to 0.
		int status = getHasVipDiscountMoneyBuy();
		if (status == HAS_VIP_DISCOUNT_MONEY_BUY_STATUS_NOT_HAS_VALUE) {
			setHasVipDiscountMoneyBuyStatus(HAS_VIP_DISCOUNT_MONEY_BUY_STATUS_HAS_VALUE);
		}
	}
	
	/**
	 * Marks an active VIP money discount as used.
	 * */
	public static void disableVipDiscountMoneyBuy() {
		if (isHasVipDiscountMoneyBuy()) {
			setHasVipDiscountMoneyBuyStatus(HAS_VIP_DISCOUNT_MONEY_BUY_STATUS_TRIED_ONCE);
		}
	}
	
	public static void buyVIP(double money) {
		// The VIP goes through the subscription purchase flow, while the upgrade below is a
		// one-time in-app purchase.
		BillingManager.get().tryPurchaseSubs(SUBSCRIPTION_VIP, money);
	}
	
	public static void buyUpgrade(double money) {
		BillingManager.get().tryPurchaseInApp(INAPP_UPGRADE_TO_SUPERVIP_MONTH, money);
	}
	
	public static void checkOnStart() {
		Log.d(TAG, "start checkOnStart");
		// The VIP item is checked first and the super-VIP item is the fallback, so either one
		// counts as holding a subscription item.
		InventoryData invData = InventoryStorage.getItem(ARTIKUL_VIP_ID);
		if (invData == null) {
			invData = InventoryStorage.getItem(ARTIKUL_SUPER_VIP_ID);
		}
		PurchaseData lastSubsBillingData = getLastSubsPurchaseData();
		// Four outcomes: no item and no record plays without VIP; no item with a record asks for
		// the subscription status; an item without a record revokes everything; an item with a
		// record only refreshes discounts.
		if (invData == null) {
			Log.d(TAG, "no artikulData found");
			if (lastSubsBillingData == null) {
				Log.d(TAG, "lastSubsBillingData not found -> play without VIP");
			} else {
				Log.d(TAG, "lastSubsBillingData="+lastSubsBillingData);
				Log.d(TAG, "start restoreTransations");
                checkSubscriptionsStatus();
			}
		} else {
			Log.d(TAG, "artikulData found, artikulData.id="+invData.id);
			if (lastSubsBillingData == null) {
				Log.d(TAG, "lastSubsBillingData not found, Cheater!!!");
				deactivateSubscriptions();
			} else {
				Log.d(TAG, "lastSubsBillingData="+lastSubsBillingData);
				Log.d(TAG, "good!");
				refreshDiscounts();
			}
		}
	}
	
    private static boolean subscriptionPeriodExpiredCheckStarted = false;
	public static boolean checkSubscriptionsStatusByBonusCode = false;
	public static void checkSubscriptionsStatus() {
		Log.d(TAG, "checkSubscriptionsStatus");
	}
	
	public static void subscriptionPeriodExpired() {
		// The flag stops a call made while this teardown runs from starting it again, and it is
		// cleared at the end. Unlike deactivateSubscriptions, this keeps the stored order id and
		// the discount status.
		if (!subscriptionPeriodExpiredCheckStarted) {
			subscriptionPeriodExpiredCheckStarted = true;
			Log.d(TAG, "subscriptionPeriodExpired");
			setUpgraded(false);
			removeDiscounts();
			setCountBuysWithDiscount(0);
			removeItemByArtikulId(ARTIKUL_SUPER_VIP_ID);
			removeItemByArtikulId(ARTIKUL_VIP_ID);
			checkSubscriptionsStatus();
			subscriptionPeriodExpiredCheckStarted = false;
		}
	}
	
	private static PurchaseData getLastSubsPurchaseData() {
		Log.d(TAG, "start getLastSubsBilling");
		PurchaseData lastSubsBillingData = null;
		long lastSubsOrderId = getLastSubscriptionOrdertId();
		Log.d(TAG, "lastSubsOrderId="+lastSubsOrderId);
		// The stored id is looked up as a decimal string in unique index 3 of PurchaseStorage. A
		// missing record logs an error and yields null, which callers treat the same as having no
		// subscription.
		if (lastSubsOrderId != -1) {
			lastSubsBillingData = PurchaseStorage.get().itemByUniqueIndex(3, Long.toString(lastSubsOrderId));
			if (lastSubsBillingData == null) Log.e(TAG, String.format("PurchaseStorage.get().itemByUniqueIndex(%s)==null! Error!", ""+lastSubsOrderId));
		}
        return lastSubsBillingData;
    }
	
	/**
	 * Purchase states: 0 - purchased, 2 - refunded, 3 - expired.
	 */
	public static void checkOrder(int prevState, int state, String productId, String orderId, long developerPayload, String purchaseToken, long purchaseTime) {
		Log.d(TAG, "checkOrder prevState="+prevState+" state="+state+" productId="+productId+" orderId="+orderId+" developerPayload="+developerPayload+" purchaseToken="+purchaseToken+" purchaseTime="+purchaseTime);
		
		// A first move into state 0 stores the subscription order id or sets the upgrade flag. A
		// repeated 0 only refreshes the subscription order id and leaves the upgrade flag as it
		// was. Either way the item is granted again.
		if (state == 0) {
			if (prevState != 0) {
				if (isSubsItem(productId)) {
					// The developer payload, not orderId, becomes the key that
					// getLastSubsPurchaseData later looks up.
					putLastSubscriptionOrderId(developerPayload);
				} else if (isUpgradeItem(productId)) {
					setUpgraded(true);
				}
			} else {
				if (isSubsItem(productId)) {
					putLastSubscriptionOrderId(developerPayload);
				}
			}
			addItem(productId, purchaseTime);
		}
		// Refunds and expiry are acted on only when the previous state was purchased.
		if (prevState == 0 && state == 2) {
			itemRefunded(productId);
		}
		if (prevState == 0 && state == 3) {
			deactivateSubscriptions();
		}
	}
	
	public static void checkOrder(int state, String productId, String orderId, String _developerPayload, String purchaseToken, long purchaseTime) {
		Log.d(TAG, "checkOrder state="+state+" productId="+productId+" orderId="+orderId+" developerPayload="+_developerPayload+" purchaseToken="+purchaseToken+" purchaseTime="+purchaseTime);
	
		// If the payload is not numeric, 0 is kept and stored as the last subscription order id,
		// so the later lookup searches for "0".
		Long developerPayload = 0l;
		try {
			developerPayload = Long.parseLong(_developerPayload);
		} catch (NumberFormatException ex) {
			Log.e("billing-3.0-manager", "SubscriptionManager_checkOrder failed parse _developerPayload");
			ex.printStackTrace();
		}
		
		if (state == 0) {
			if (isSubsItem(productId)) {
				putLastSubscriptionOrderId(developerPayload);
			} else if (isUpgradeItem(productId)) {
				setUpgraded(true);
			}
			addItem(productId, purchaseTime);
			
			// checkOnStart then finds the item just added. If PurchaseStorage holds a record for
			// the stored id, it refreshes discounts; otherwise it revokes the subscription.
			setWasFirstRestore(true);
			checkOnStart();
		}
		
		if (state == 2) {
			itemRefunded(productId);
		}
		
		if (state == 3) {
			deactivateSubscriptions();
		}
	}
	
	private static void itemRefunded(String productId) {
		Log.d(TAG, "itemRefunded productId="+productId);
		// Refunding the upgrade removes only the super-VIP item. Refunding the subscription
		// revokes everything, the upgrade included.
		if (isUpgradeItem(productId)) {
			setUpgraded(false);
			removeItemByArtikulId(ARTIKUL_SUPER_VIP_ID);
		} else if (isSubsItem(productId)) {
			deactivateSubscriptions();
		}
	}
	
	public static void deactivateSubscriptions() {
		Log.d(TAG, "deactivateSubscriptions");
		// Full reset of the stored order id, upgrade flag, discount status, buy counter, both
		// items and the discounts; deactivateSuperVIP below drops only the upgrade.
		putLastSubscriptionOrderId(-1);
		setUpgraded(false);
		setHasVipDiscountMoneyBuyStatus(HAS_VIP_DISCOUNT_MONEY_BUY_STATUS_NOT_HAS_VALUE);
		setCountBuysWithDiscount(0);
		removeItemByArtikulId(ARTIKUL_VIP_ID);
		removeItemByArtikulId(ARTIKUL_SUPER_VIP_ID);
		removeDiscounts();
	}
	
	public static void deactivateSuperVIP() {
		setUpgraded(false);
		removeItemByArtikulId(ARTIKUL_SUPER_VIP_ID);
	}
	
	private static void removeItemByArtikulId(int artikulId) {
		Log.d(TAG, "removeItem InventoryStorage.getItemCnt(artikulId)="+InventoryStorage.getItemCnt(artikulId));
		// The count is checked first, so removal is attempted only when the item is present.
		if (InventoryStorage.getItemCnt(artikulId) > 0) {
			Log.d(TAG, "removeItem artikulId="+artikulId);
			InventoryStorage.removeItemByArtikulId(artikulId);
			Log.d(TAG, "after remove InventoryStorage.getItemCnt(artikulId)="+InventoryStorage.getItemCnt(artikulId));
		}
	}

	public static boolean isInventoryContainVIP() {
		return InventoryStorage.getItemCnt(ARTIKUL_VIP_ID) > 0;
	}
	
	public static boolean isInventoryContainSuperVIP() {
		return InventoryStorage.getItemCnt(ARTIKUL_SUPER_VIP_ID) > 0;
	}
	
	private static void addItem(String productId, long purchaseTime) {
		Log.d(TAG, "addItem productId="+productId+" purchaseTime="+purchaseTime);
		try {
			// The VIP is granted before the super VIP because addItemSuperVIP copies the VIP
			// item's expiry and throws without it. The catch keeps that failure from escaping into
			// the purchase callback.
			if (productId.equals(SUBSCRIPTION_VIP)) {
				addItemVIP(true, purchaseTime);
				if (isUpgraded()) {
					addItemSuperVIP(true);
				}
			} else if (productId.equals(INAPP_UPGRADE_TO_SUPERVIP_MONTH)) {
				addItemSuperVIP(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}
	
	public static void addItemVIP(boolean month, long purchaseTime) {
		Log.d(TAG, "addItemVIP month="+month+" purchaseTime="+purchaseTime);
		// An existing VIP item is not extended; only the discounts are refreshed, and the discount
		// status is enabled only on a new grant.
		if (InventoryStorage.getItemCnt(ARTIKUL_VIP_ID) == 0) {
			InventoryStorage.addItem(ARTIKUL_VIP_ID, getExpirationTime(purchaseTime));
			enableVipDiscountMoneyBuy();
		}
		refreshDiscounts();
	}
	
	public static void addItemSuperVIP(boolean month) throws Exception {
		Log.d(TAG, "addItemSuperVIP month="+month);
		InventoryData invData = InventoryStorage.getItem(ARTIKUL_VIP_ID);
		if (invData == null) throw new Exception("Error! Artikul VIP not found at inventory!");
		// The expiry is read before refreshExpireTime, so the super VIP gets the value held before
		// that call. An existing super-VIP item is kept as it is.
		long timeExpire = invData.timeExpire;
		invData.refreshExpireTime();
    	Log.d(TAG, "addItemSuperVIP timeExpire="+timeExpire);
		if (InventoryStorage.getItemCnt(ARTIKUL_SUPER_VIP_ID) == 0) {
			InventoryStorage.addItem(ARTIKUL_SUPER_VIP_ID, timeExpire);
		}
	}
	
	// Moves month by month from the purchase time until the end date is no longer in the past; returns seconds.
	private static long getExpirationTime(long purchaseTime) {
		// Example: a purchase on Jan 15 10:00 with now on Mar 20 steps to Feb 15 and Mar 15, both
		// before now, then to Apr 15 10:00, which is not, and returns that instant. At least one
		// month is always added, and a date equal to now stops the loop.
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		GregorianCalendar now = new GregorianCalendar();
		GregorianCalendar dateEnd = new GregorianCalendar();
		dateEnd.setTimeInMillis(purchaseTime);
		Log.d(TAG, "getExpirationTime purchaseTime="+df.format(dateEnd.getTime()));
		int k = 0;
		try {
			while (true) {
				dateEnd.add(Calendar.MONTH, 1);
				k++; 
				// Past 30 steps the exception is caught below, and the date reached after 31
				// months is returned.
				if (k > 30) throw new Exception("Error! Infinity cycle! now="+now.getTimeInMillis()+" dateEnd="+dateEnd.getTimeInMillis());
				if (now.after(dateEnd)) continue;
				else break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.d(TAG, "getExpirationTime dateEnd="+df.format(dateEnd.getTime()));
		return dateEnd.getTimeInMillis()/1000;
	}
	
	public static void checkDiscountBuysCount(int artikulId) {
		if (isInventoryContainVIP()) {
    		ArtikulData artikul = ArtikulStorage.getArtikul(artikulId);
    		// A buy counts only while the VIP item is held and the artikul's discount comes from
    		// the VIP. Example: cap 3, counter 2 becomes 3, which reaches the cap and removes the
    		// discounts.
    		if (artikul.changeable().priceWithDiscount != 0 && artikul.changeable().discountFromArtikulId == ARTIKUL_VIP_ID) {
    			int count = getCountBuysWithDiscount();
    			count++;
    			setCountBuysWithDiscount(count);
    			if (count>=getMaxCountBuysWithDiscount()) {
    				removeDiscounts();
    			}
    		}
    	}
	}
	
	public static Integer getMaxCountBuysWithDiscount() {
		if(maxCountBuysWithDiscount == null) {
			// The cap is the count of the store discount record linked to the VIP artikul.
			ArtikulData artDataVIP = ArtikulStorage.get().getData(ARTIKUL_VIP_ID);
			StoreDiscountData sdd = StoreDiscountStorage.get().getData(artDataVIP.getStoreDiscountId());
			maxCountBuysWithDiscount = sdd.count;
		}
		return maxCountBuysWithDiscount;
	}
	
	public static int getBuysDiscountCountExists() {
		// Remaining discounted buys; for example, cap 3 with 1 used gives 2.
		return getMaxCountBuysWithDiscount()-getCountBuysWithDiscount(); 
	}
	
	public static void refreshDiscounts() {
		Log.d(TAG, "refreshDiscounts");
		// Discounts are applied only while the VIP is held and the counter is below the cap;
		// otherwise nothing is changed here, so removal is left to removeDiscounts.
		if (isInventoryContainVIP() && getCountBuysWithDiscount()<getMaxCountBuysWithDiscount()) 
			setDiscounts(true);
	}
	
	public static void removeDiscounts() {
		Log.d(TAG, "removeDiscounts");
		setDiscounts(false);
	}
	
	private static void setDiscounts(boolean fillValues) {
		// Applying and removing both go through PriceDiscountCommand with the VIP artikul;
		// removeDiscounts passes false.
		ArtikulData artDataVIP = ArtikulStorage.get().getData(ARTIKUL_VIP_ID);
		PriceDiscountCommand.setDiscounts(artDataVIP, fillValues);
	}
}
