/*
 * Coordinates Google Play in-app billing (API version 3) through one lazily created instance.
 * bindBillingService asks the Play Store app's billing service to bind. When it connects,
 * BillingServiceConnection calls initInAppBillingService, which takes the binder, initialises
 * BillingHelper and then queries existing "inapp" and "subs" purchases through bindCallback. Each
 * purchase, query and consume entry point first checks support for its billing type and shows a
 * localized "no market" message when that fails; otherwise it hands the work to BillingHelper's
 * async methods. Purchase results arrive only when the host activity forwards its onActivityResult
 * here.
 */
package com.elravo.mmandroid.billing.api3;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;

import java.util.ArrayList;

/**
 * BillingManager class<br>
 * Общее управление задачами биллинга и передача результатов (полученные ошибки и подтверждения покупок).
 * @see BillingHelper
 */

public class BillingManager {
	public static final String TAG = "billing-3.0-manager";
    /**
     * Created on the first get() and shared by the connection callback and all callers.
     */
    private static BillingManager instance;	
	private IInAppBillingService billingService;
	/**
	 * Set once the bound service has been taken over. Until then isBillingSupported returns false,
	 * so every billing request is refused.
	 */
	private boolean serviceInited = false;
	public interface IOnBindService {
		public void onSuccess();
		public void onFailure();
	}
	/**
	 * Runs right after initialisation. It asks for current purchases of both types, so owned
	 * "inapp" items reach processInapps and subscriptions reach processSubscriptions; failures are
	 * only logged.
	 */
	private IOnBindService bindCallback = new IOnBindService(){
		public void onSuccess() {
			Log.d(TAG, "IOnBindService_onSuccess");
			BillingManager.get().checkPurchases("inapp", new BillingHelper.IOnBillingPurchaseResponse() {
				public void onPurchaseResponseSuccess(int responseCode, ArrayList<PurchaseData> purchaseList) {
					billingHelper.processInapps(purchaseList);
					Log.d(TAG, "IOnBindService_onPurchaseResponseSuccess billingType = " + "inapp");
				}
				public void onPurchaseResponseFailure(int errorCode) {
					Log.e(TAG, "IOnBindService_onPurchaseResponseSuccess billingType = " + "inapp" + " errorCode = " + errorCode);
				}
			});
			BillingManager.get().checkPurchases("subs", new BillingHelper.IOnBillingPurchaseResponse() {
				public void onPurchaseResponseSuccess(int responseCode, ArrayList<PurchaseData> purchaseList) {
					billingHelper.processSubscriptions(purchaseList);
					Log.d(TAG, "IOnBindService_onPurchaseResponseSuccess billingType = " + "subs");
				}
				public void onPurchaseResponseFailure(int errorCode) {
					Log.e(TAG, "IOnBindService_onPurchaseResponseSuccess billingType = " + "subs" + " errorCode = " + errorCode);
				}
			});			
		}
		public void onFailure() {
			Log.d(TAG, "IOnBindService_onFailure");
		}		
	};
	private Context context;
	private BillingServiceConnection serviceConnection;
	private BillingHelper billingHelper;
	
	/**
	 * Not synchronized, so the instance is created by whichever thread calls first. The
	 * constructor requires LiquidStorage to already hold an activity.
	 */
	public static BillingManager get(){
		if(instance == null) instance = new BillingManager();
		return instance;
	}
	private BillingManager(){
		// Keeps the application context rather than the activity, so binding and the package name
		// do not depend on that activity's lifetime.
		context = LiquidStorage.getActivity().getApplicationContext();
		serviceConnection = new BillingServiceConnection();
		billingHelper = new BillingHelper(this);
		Log.d(TAG, "BillingManager created");
	}
	public void initInAppBillingService() {
		// Guarded so that later connections neither reinitialise the helper nor re-run the
		// purchase check; after the first success, further calls only log.
		if(!serviceInited) {
			billingService = serviceConnection.getInAppBillingService();
			billingHelper.init();
			serviceInited = true;
			// Order matters: billingService and serviceInited must be set before the callback,
			// because checkPurchases goes through isBillingSupported.
			if(bindCallback != null) bindCallback.onSuccess();
			Log.d(TAG, "BillingManager_initInAppBillingService successfuly");
		} else {
			Log.d(TAG, "BillingManager_initInAppBillingService already available");
		}
	}
	public IInAppBillingService getBillingService() {
		return billingService;
	}
	public Context getContext() {
		return context;
	}
	/**
	 * Returns true only when the service is initialised, the context exists and the service
	 * answers 0 for API 3, this package and the given type. A RemoteException yields false.
	 */
	public boolean isBillingSupported(String billingType) {
		if(!serviceInited) {
			Log.e(TAG, "BillingManager_isBillingSupported service isn't inited");
			return false;
		}
		boolean result = false;
		if(context != null) {
			try {
				// API version 3, response 0 == OK
				result = billingService.isBillingSupported(3, context.getPackageName(), billingType) == 0;
			} catch (RemoteException e) {
				e.printStackTrace();
				result = false;
			}
		} else {
			Log.e(TAG, "BillingManager_isBillingSupported (context = null)");
		}
		return result;
	}
	/**
	 * Shared gate for the public calls. For an unsupported type it shows the "bank.noMarket" text
	 * and returns false, so the caller drops the request without invoking any callback.
	 */
	private boolean checkBilling(String billingType) {
		if(!isBillingSupported(billingType)) {
			Log.e(TAG, "BillingManager_checkBilling market isn't supported");			
			MessageBox.showMessage(Lang.text("bank.noMarket"));
			return false;
		} else {
			return true;
		}
	}
	
	public void bindBillingService () {
		if(context != null) {
			// Setting the package restricts the bind to the Play Store app's billing service. The
			// connection result arrives later in BillingServiceConnection.onServiceConnected.
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);			
			Log.d(TAG, "BillingManager_bindBillingService bind");
		} else {
			Log.e(TAG, "BillingManager_bindBillingService can't bind (context = null)");
		}
	}
	/**
	 * Calling this without an earlier successful bind makes Context.unbindService throw
	 * IllegalArgumentException.
	 */
	public void unbindBillingService () {
		if(context != null) {
			if(serviceConnection != null) {
				context.unbindService(serviceConnection);
				Log.d(TAG, "BillingManager_unbindBillingService unbind");
			} else {
				Log.e(TAG, "BillingManager_unbindBillingService can't unbind");
			}
		} else {
			Log.e(TAG, "BillingManager_unbindBillingService can't unbind (context = null)");
		}
	}
	/**
	 * Функция аналогичная Activity.onActivityResult(...)<br>
	 * Необходима для получения ответа о закупке.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "BillingManager_onActivityResult invoke");		
		// Must be called from the host activity's onActivityResult, because that is where the
		// purchase flow's result comes back.
		billingHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Функция получения информации о предметах в Google маркете<br>
	 * @param skuList Массив sku-предметов
	 * @param billingType Тип предметов (обычные предметы = inapp, подписка = subs)
	 * @param callback CallBack, который хотим вызвать по завершению
	 * @see BillingHelper.IOnBillingSkuResponse
	 */
	public void getSkuDetails(final ArrayList<String> skuList, final String billingType, BillingHelper.IOnBillingSkuResponse callback) {
		Log.d(TAG, "BillingManager_getSkuDetails invoke");
		// When the check fails the callback is never invoked, so callers cannot rely on it to end
		// a waiting state.
		if(!checkBilling(billingType)) {
			Log.d(TAG, "BillingManager_getSkuDetails invoke failed");
			return;
		}
		billingHelper.asyncGetSkuDetails(skuList, billingType, callback);
	}	
	
	/**
	 * Функция попытки совершения заказа<br>
	 * @param sku Sku предмета
	 * @param price Цена
	 * @param amount	Количество
	 * @param artikulId Тип предмта
	 * @param billingType Тип предметов (обычные предметы = inapp, подписка = subs)
	 */
	public void tryPurchase (String sku, double price, int amount, int artikulId, String billingType) {
		Log.d(TAG, "BillingManager_tryPurchase invoke");
		if(!checkBilling(billingType)) {
			Log.d(TAG, "BillingManager_tryPurchase invoke failed");
			return;
		}
		// The caller's type, amount and artikulId are passed unchanged to the buy-intent request.
		billingHelper.asyncGetBuyIntent(sku, price, amount, artikulId, billingType);
	}
	public void tryPurchaseInApp (String sku, double price, int amount, int artikulId) {
		Log.d(TAG, "BillingManager_tryPurchase invoke");
		if(!checkBilling("inapp")) {
			Log.d(TAG, "BillingManager_tryPurchaseInApp invoke failed");
			return;
		}
		billingHelper.asyncGetBuyIntent(sku, price, amount, artikulId, "inapp");
	}
	public void tryPurchaseInApp (String sku, double price) {
		Log.d(TAG, "BillingManager_tryPurchase invoke");
		if(!checkBilling("inapp")) {
			Log.d(TAG, "BillingManager_tryPurchaseInApp invoke failed");
			return;
		}
		// This short form buys a single unit with artikulId 0.
		billingHelper.asyncGetBuyIntent(sku, price, 1, 0, "inapp");
	}
	public void tryPurchaseSubs (String sku, double price) {
		Log.d(TAG, "BillingManager_tryPurchase invoke");
		if(!checkBilling("subs")) {
			Log.d(TAG, "BillingManager_tryPurchaseSubs invoke failed");
			return;
		}
		// Subscriptions use the same defaults: amount 1 and artikulId 0.
		billingHelper.asyncGetBuyIntent(sku, price, 1, 0, "subs");
	}
	public void consumePurchase(String purchaseToken) {
		Log.d(TAG, "BillingManager_consumePurchase invoke");
		// Support is checked for the "inapp" type, whatever purchase the token belongs to.
		if(!checkBilling("inapp")) {
			Log.d(TAG, "BillingManager_getPurchases invoke failed");
			return;
		}
		billingHelper.asyncConsumePurchase(purchaseToken, false);
	}
	/**
	 * Функция получения информации о покупках в маркет-приложении устройства<br>
	 * Необходима для получения списка акутальных покупок и получения уведомления о применении покупки.
	 * @param billingType Тип предметов (обычные предметы = inapp, подписка = subs)
	 * @param callback CallBack, который хотим вызвать по завершению
	 * @see BillingHelper.IOnBillingPurchaseResponse
	 */
	public void checkPurchases (String billingType, BillingHelper.IOnBillingPurchaseResponse callback) {
		Log.d(TAG, "BillingManager_checkPurchases invoke (billingType = " + billingType + ")" );
		if(!checkBilling(billingType)) {
			Log.d(TAG, "BillingManager_checkPurchases invoke failed (billingType = " + billingType + ")");
			return;
		}
		// Results arrive asynchronously through callback; on the bind path, this is how both
		// purchase lists reach BillingHelper.
		billingHelper.asyncGetPurchases(billingType, callback);
	}
	
}
