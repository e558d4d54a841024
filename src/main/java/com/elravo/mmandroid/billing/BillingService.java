/*
 * Talks to the market billing service (API version 2) through a bound IMarketBillingService
 * binder. bind connects once and caches the outcome. Each request method builds a bundle with
 * getRequestBundle, sends it through sendRequest and maps a missing reply to an error code.
 * purchase stores BillingData rows keyed by a random developer payload and by the service's
 * request id, so responceCode and checkOrder can find them later. checkOrder looks up the stored
 * record for an incoming order, compares states and, on a change, grants or reverses goods,
 * rewrites the record and sends statistics. Nonces issued for info and restore requests stay in
 * memory until checkNonce removes them.
 */
package com.elravo.mmandroid.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.elravo.mmandroid.billing.api3.PurchaseData;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.billing.subscription.SubscriptionManager;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.components.BankWindow;
import com.elravo.mmandroid.components.PreloaderBubble;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.integration.Analytics;
import com.elravo.mmandroid.integration.AnalyticsType;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.json.JSONObject;

public class BillingService extends Service implements ServiceConnection {
  /**
   * Codes are compared by ordinal against the service's RESPONSE_CODE integer, so declaration
   * order must match the numeric codes; reordering would misread every reply.
   */
  public enum ResponseCode {
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR
  }

  /**
   * Shared instance built lazily by get(); objects made through the no-argument constructor have
   * no context and no package name.
   */
  private static BillingService _instance = null;
  private static final SecureRandom RANDOM = new SecureRandom();
  /**
   * Null until onServiceConnected and again after onServiceDisconnected; sendRequest returns null
   * while it is null.
   */
  private IMarketBillingService _service = null;
  /**
   * Filled from the context in the one-argument constructor and sent with every request; stays
   * null without a context.
   */
  private String PACKAGE_NAME = null;
  private Context _context = null;
  private OnBindListener bindListener = null;
  /**
   * Nonces issued by generateNonce and not yet removed by checkNonce; generateNonce never adds a
   * value already held.
   */
  private ArrayList<Long> nonces = new ArrayList<Long>();
  /**
   * Null means no bind outcome yet or unbind was called, true follows a connection, false a failed
   * bind; bind replays a non-null value to later listeners.
   */
  private Boolean bindResult = null;
  public BillingService() {
  }
  public BillingService(Context context) {
    _context = context;
    if(PACKAGE_NAME==null && _context != null && _context.getApplicationInfo()!=null) {
      PACKAGE_NAME = _context.getApplicationInfo().packageName;
    }
  }
  /**
   * The first call fixes the context to whatever LiquidStorage.getCurrentActivity returns at that
   * moment.
   */
  public static BillingService get() {
    if(_instance==null) {
      _instance = new BillingService(LiquidStorage.getCurrentActivity());
    }
    return _instance;
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Converts the binder to the billing interface, records success and notifies the listener stored
   * by the latest bind call.
   */
  @Override public void onServiceConnected(ComponentName name, IBinder service) {
    _service = IMarketBillingService.Stub.asInterface(service);
    bindResult = true;
    if(bindListener != null) {
      bindListener.onBind(true);
    }
  }

  /**
   * Requests sent after this get a null reply from sendRequest until the service connects again.
   */
  @Override public void onServiceDisconnected(ComponentName name) {
    _service = null;
  }

  /**
   * Common header for every request: the method name, API_VERSION 2 and the package name.
   */
  private Bundle getRequestBundle(String method) {
    Bundle res = new Bundle();
    res.putString("BILLING_REQUEST", method);
    res.putInt("API_VERSION", 2);
    res.putString("PACKAGE_NAME", PACKAGE_NAME);
    return res;
  }

  /**
   * Returns null when not connected or when the remote call throws RemoteException; callers treat
   * null as a failure.
   */
  private Bundle sendRequest(Bundle req) {
    Bundle res = null;
    if(_service != null) {
      try { res = _service.sendBillingRequest(req); }
      catch (RemoteException e) {
        Log.e("billing", "Error sending resuest: " + e.toString());
      }
    }
    return res;
  }

  /**
   * A null reply maps to RESULT_ERROR, ordinal 6; otherwise the service's code is returned
   * unchanged.
   */
  private int getResponseCode(Bundle resp) {
    return resp==null ? ResponseCode.RESULT_ERROR.ordinal() : resp.getInt("RESPONSE_CODE");
  }

  /**
   * Binds first, then checks support for the subs item type; the listener hears onSupported only
   * for RESULT_OK. On a failed bind neither listener method is called, though the bubble is still
   * hidden.
   */
  public void checkBillingSupported(final boolean showBubble, final SubscriptionManager.OnBillingSupportedListener billingSupportedListener) {
    if(showBubble) {
      PreloaderBubble.showBubble(true);
    }
    final OnBindListener bindListener = new OnBindListener() {
      public void onBind(boolean success) {
        if(showBubble) {
          PreloaderBubble.showBubble(false);
        }
        if(success) {
          if(billingSupported("subs") != ResponseCode.RESULT_OK.ordinal()) {
            if(billingSupportedListener != null) {
              billingSupportedListener.onNotSupported();
            }
          } else {
            if(billingSupportedListener != null) {
              billingSupportedListener.onSupported();
            }
          }
        } else {
          Log.e("billing", "onBind not success");
        }
      }
    };
    bind(bindListener);
  }

  public int billingSupported() {
    return billingSupported("inapp");
  }

  /**
   * A null type leaves ITEM_TYPE out of the query. A null reply yields RESULT_SERVICE_UNAVAILABLE
   * (2) here rather than the RESULT_ERROR that getResponseCode would give.
   */
  public int billingSupported(String mProductType) {
    int respCode;
    Bundle qry = getRequestBundle("CHECK_BILLING_SUPPORTED");
    if (mProductType != null) {
      qry.putString("ITEM_TYPE", mProductType);
    }
    Bundle res = sendRequest(qry);
    if(res == null) {
      respCode = ResponseCode.RESULT_SERVICE_UNAVAILABLE.ordinal();
    } else {
      respCode= getResponseCode(res);
    }
    return respCode;
  }

  public interface OnPurchaseListener {
    public void onPurchase(int code, PendingIntent pending);
  }

  public void purchase(final String itemId, final double price, final OnPurchaseListener listener) {
    purchase(itemId, price, listener, "inapp");
  }

  public void purchaseSubscription(final String itemId, final double price, final OnPurchaseListener listener) {
    purchase(itemId, price, listener, "subs");
  }

  /**
   * Sends a random order id as the developer payload; checkOrder later parses it back as the key
   * of the record saved here.
   */
  private void purchase(final String itemId, final double price, final OnPurchaseListener listener, String itemType) {
    Bundle req = getRequestBundle("REQUEST_PURCHASE");
    long oid = RANDOM.nextLong();
    // Rejects zero, negatives and Long.MAX_VALUE, and retries until the storage lookup is null, so
    // the id is positive and not already a stored key.
    while(oid<=0 || oid>=Long.MAX_VALUE || BillingData.BillingStorage.get().itemByUniqueIndex(oid)!=null) {
      oid = RANDOM.nextLong();
    }
    req.putString("ITEM_ID", itemId);
    req.putString("ITEM_TYPE", itemType);
    req.putString("DEVELOPER_PAYLOAD", String.valueOf(oid));
    Bundle res = sendRequest(req);
    if(res==null) {
      if(listener!=null)
        listener.onPurchase(ResponseCode.RESULT_DEVELOPER_ERROR.ordinal(), null);
    }
      int code = getResponseCode(res);
      PendingIntent pending = null;
      // On success two records are saved: one keyed by the order id with status -1 and item/price
      // text, and one keyed by the service's REQUEST_ID that responceCode later settles.
      if(code == ResponseCode.RESULT_OK.ordinal()) {
        {
          BillingData purchase = new BillingData();
          purchase.requestId = oid;
          purchase.ctime = MiscFuncs.getSystemTime();
          // Example: itemId gems_1 at price 1.99 gives item:gems_1, price:1.99, which checkOrder
          // wraps in braces and parses as JSON.
          purchase.data = "item:" + itemId + ", price:" + String.valueOf(price);
          purchase.status = -1;
          BillingData.BillingStorage.get().save(purchase);
        }
        long reqId = res.getLong("REQUEST_ID");
        {
          BillingData newBuy = new BillingData();
          newBuy.requestId = reqId;
          newBuy.ctime = MiscFuncs.getSystemTime();
          newBuy.data = "preq:" + itemId + ",order:" + String.valueOf(oid);
          BillingData.BillingStorage.get().save(newBuy);
        }
        // Only set on success; on any other code the listener receives a null intent.
        pending = (PendingIntent)res.get("PURCHASE_INTENT");
      } else {
        Log.e("billing", "error purchasing " + itemId + ": " + String.valueOf(code));
      }
      if(listener!=null) {
        listener.onPurchase(code, pending);
      }
  }

  /**
   * Loops until it draws a positive value not already held, so a returned nonce is never 0 and
   * never repeats while stored.
   */
  private long generateNonce() {
    long n = 0;
    while(n<=0 || n>=Long.MAX_VALUE || nonces.contains(n)) {
      n = RANDOM.nextLong();
    }
    nonces.add(n);
    return n;
  }

  /**
   * With remove set, a match is taken out so it passes only once; nonces.remove(n) boxes n to
   * Long, so it removes by value, not by index.
   */
  public boolean checkNonce(long n, boolean remove) {
    boolean res = nonces.contains(n);
    if(remove && res) {
      nonces.remove(n);
    }
    return res;
  }

  /**
   * Requests details of one notification with a fresh nonce; on success saves the service's
   * REQUEST_ID as a record for responceCode to close. A null reply returns RESULT_DEVELOPER_ERROR
   * (5).
   */
  public int getInfo(String notifyId) {
    int code = ResponseCode.RESULT_OK.ordinal();
    Bundle req = getRequestBundle("GET_PURCHASE_INFORMATION");
    req.putLong("NONCE", generateNonce());
    req.putStringArray("NOTIFY_IDS", new String[] { notifyId });
    Bundle res = sendRequest(req);
    if (res==null) {
      code = ResponseCode.RESULT_DEVELOPER_ERROR.ordinal();
    } else {
      code = getResponseCode(res);
      if(code == ResponseCode.RESULT_OK.ordinal()) {
        long reqId = res.getLong("REQUEST_ID");
        BillingData newBuy = new BillingData();
        newBuy.requestId = reqId;
        newBuy.ctime = MiscFuncs.getSystemTime();
        newBuy.data = "info " + notifyId;
        BillingData.BillingStorage.get().save(newBuy);
      } else {
        Log.e("billing", "error getting info on " + notifyId + ": " + String.valueOf(code));
      }
    }
    return code;
  }

  /**
   * Returns false for any non-OK code, including the RESULT_ERROR that a null reply produces.
   */
  public boolean restoreTransaction() {
    boolean res = true;
    Bundle req = getRequestBundle("RESTORE_TRANSACTIONS");
    req.putLong("NONCE", generateNonce());
    Bundle b = sendRequest(req);
    if(b==null) {
      Log.e("billing", "error on restoreTransaction res==null");
    }
    int code = getResponseCode(b);
    if(code != ResponseCode.RESULT_OK.ordinal()) {
      Log.e("billing", "ResponseCode.RESULT_OK!=null on restoreTransaction, code=" + code);
      res = false;
    }
    return res;
  }

  /**
   * Settles a stored request by its id: code 0 deletes the row, any other code keeps it with
   * status code + 1000 (code 2 becomes 1002) and a processing time. Unknown ids are ignored.
   */
  public void responceCode(long reqId, int code) {
    BillingData b = BillingData.BillingStorage.get().itemByUniqueIndex(reqId);
    if (b != null){
      if(code==0) {
        BillingData.BillingStorage.get().removeObject(b);
      } else {
        b.status = code + 1000;
        b.ptime = MiscFuncs.getSystemTime();
        BillingData.BillingStorage.get().save(b);
      }
    }
  }

  /**
   * Returns the service's code, or RESULT_ERROR (6) when there is no reply.
   */
  public int confirm(String[] notifications) {
    Bundle req = getRequestBundle("CONFIRM_NOTIFICATIONS");
    req.putStringArray("NOTIFY_IDS", notifications);
    Bundle res = sendRequest(req);
    int code = getResponseCode(res);
    if(code != ResponseCode.RESULT_OK.ordinal()) {
      Log.e("billing", "Error confirming notifications: " + String.valueOf(code));
    }
    return code;
  }

  /**
   * Builds a comma-terminated prefix for statistic text. The BANK_MULTP total is divided by 100,
   * so 150 gives 1.5; a total of 0 is reported as 1.0.
   */
  private String getPaymentStatData() {
    int m1 = UserStorage.getMoney();
    int m2 = UserStorage.getRealMoney();
    int exp = UserStorage.getExp();
    float mult = InventoryStorage.getTotalSkillValue("BANK_MULTP", 0) / 100.0f;
    if (mult == 0) mult = 1.0f;

    return "money1:" + m1 + ",money2:" + m2 + ",exp:" + exp + ",mult:" + mult + ",";

  }

  /**
   * Handles one order object from the service. developerPayload must parse as a long and is the
   * key of the record written by purchase; a missing field or record throws, and the method then
   * returns false. Returns true when the order was handled or needed nothing.
   */
  public boolean checkOrder(JSONObject order, String signedData, String signature) {
    try {
      BillingData.BillingStorage billingStorage = BillingData.BillingStorage.get();
      String orderId = order.getString("orderId");
      String productId = order.getString("productId");
      long payload = Long.parseLong(order.getString("developerPayload"));
      int state = order.getInt("purchaseState");
      String purchaseToken = null;
      if(order.has("purchaseToken")) {
        purchaseToken = order.getString("purchaseToken");
      }

      long purchaseTime = 0;
      if(order.has("purchaseTime")) {
        purchaseTime = order.getLong("purchaseTime");
      }

      BillingData b = billingStorage.itemByUniqueIndex(payload);

      String statData = getPaymentStatData();

      boolean subscriptionBuy = SubscriptionManager.isSubsItem(productId);

      // A subscription with no stored record goes straight to SubscriptionManager; only state 0
      // also writes a record keyed by the payload, with fixed price 1.99 and amount 1. Statistics
      // are sent unless the bonus-code flag is set, in which case statSent is 2 and the flag is
      // cleared.
      if(b == null && subscriptionBuy) {
        SubscriptionManager.checkOrder(0, state, productId, orderId, payload, purchaseToken, purchaseTime);

        boolean sendStat = false;
        if(state==0) {
          BillingData b1 = new BillingData();
          b1.requestId = payload;
          b1.data = statData + "item:" + productId + ",order:\"" + orderId + "\",price:" + String.valueOf(1.99) + ",amount:" + 1;
          if(purchaseToken!=null) {
            b1.data += ",purchaseToken:\""+purchaseToken+"\"";
          }
          b1.data += ",purchaseTime:"+purchaseTime;
          b1.ptime = MiscFuncs.getSystemTime();
          b1.status = state;
          if(SubscriptionManager.checkSubscriptionsStatusByBonusCode) {
            b1.statSent = 2;
            sendStat = false;
            SubscriptionManager.checkSubscriptionsStatusByBonusCode = false;
          } else {
            b1.statSent = 1;
            sendStat = true;
          }
          billingStorage.save(b1);
          if(sendStat) {
            billingStorage.sendStatistics();
          }
        }
        return true;
      }

      if(b == null){
        throw new Exception("purchase not found");
      }
      // The stored text has no braces, so they are added before parsing; its item must equal the
      // order's productId.
      JSONObject bdata = new JSONObject("{" + b.data + "}");
      if(!productId.equals(bdata.getString("item"))) {
        throw new Exception("wrong purchase item");
      }
      double price = 0;
      if(bdata.has("price")) {
        price = bdata.getDouble("price");
      }

      String porder = null;
      // porder keeps the stored order value only when it differs from the incoming orderId.
      if(bdata.has("order") && (!bdata.getString("order").equals(orderId))){
        porder =  bdata.getString("order");
      }

      // inCoins is true for any product SubscriptionManager does not contain; prevState is the
      // stored status, -1 right after purchase.
      boolean inCoins = !SubscriptionManager.contains(productId);
      int prevState = b.status;

      // An unchanged state returns here, except a subscription in state 0, which still passes
      // through the branch below and then returns at the repeated-status check.
      if (prevState == state) {
        if (inCoins) {
          return true;
        } else {
          if (state != 0)
            return true;
        }
      }

      String amount = null;
      BankWindow.PurchasePairKolyan res = null;
      boolean isInAppPurchase = InAppPurchaseManager.getInstance().isInAppPurchase(productId);

      // Goods are granted only on a change into state 0 from any other state, and reversed through
      // BankWindow.refund only on a change from 0 to 2; other transitions leave amount null.
      if (inCoins && !isInAppPurchase) {
        if(prevState!=0 && state==0){
          PurchaseData purchaseData = new PurchaseData();
          purchaseData.productId = productId;
          res = BankWindow.purchase(purchaseData);
          if(res == null) {
            throw new Exception("BankWindow purchase failed");
          }
          amount = res.amount;
          //Переопределение режима вип покупателя после покупки
          SubscriptionManager.disableVipDiscountMoneyBuy();
        }
        if(prevState==0 && state==2) {
          amount = BankWindow.refund(productId);
          if(amount == null) {
            throw new Exception("BankWindow refund failed");
          }
        }
      } else {
        // In-app products act only on a change into state 0, giving the bonus and keeping its
        // artikulId with amount 1.
        if (isInAppPurchase) {
          if(prevState!=0 && state==0){
            BankWindow.PurchasePairKolyan resultInAppPurch = InAppPurchaseManager.getInstance().giveBonusFromInAppPurchase(productId);
            if (resultInAppPurch == null) {
              throw new Exception("InApp purchase failed");
            } else {
              res = new BankWindow.PurchasePairKolyan();
              res.artikulId = resultInAppPurch.artikulId;
              amount = "1";
            }
          }
        } else {
          // Subscriptions always report amount 1 and pass both old and new states to
          // SubscriptionManager.
          amount = "1";
          SubscriptionManager.checkOrder(prevState, state, productId, orderId, payload, purchaseToken, purchaseTime);
        }
      }

      if(prevState==state) { // игнорировать повторный статус подписки
        return true;
      }

      // The record text is rebuilt with the statistic prefix and order details, and status takes
      // the new state so a repeat of this order returns early next time.
      b.data = statData + "item:" + bdata.getString("item") + ",order:\"" + orderId + "\",price:" + String.valueOf(price) + ",amount:" + amount;
      if(porder!=null) {
        b.data += ",porder:"+porder;
      }
      if(purchaseToken!=null) {
        b.data += ",purchaseToken:\""+purchaseToken+"\"";
      }
      b.data += ",purchaseTime:"+purchaseTime;
      b.ptime = MiscFuncs.getSystemTime();
      b.status = state;
      b.statSent = 1;
      if(BillingData.BillingStorage.get().isFirstPayment() && inCoins) {
        GameEvents.dispatchEvent(GameEvents.Events.FIRST_PAYMENT);
      }

      if(inCoins==true) {
        // The achievement check is scheduled three seconds later on the map activity's engine
        // instead of running here.
        LiquidStorage.getMapActivity().getEngine().registerUpdateHandler(new TimerHandler(3.0f, new ITimerCallback() {
          @Override
          public void onTimePassed(TimerHandler timerHandler) {
            try {
              AchievCommand.checkAchiev(AchievGoalData.GoalTypes.BUY_REAL.value, "");
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }));
      }

      billingStorage.save(b);
      billingStorage.sendStatistics(res.artikulId, signedData, signature);

      // A null amount, as on a transition that neither granted nor refunded, is reported as 1;
      // items containing gems are reported as money2.
      if(state==0 && inCoins==true){
        if (amount == null) {
          amount = "1";
        }
        sendGiStat(orderId, bdata.getString("item").contains("gems"), Integer.valueOf(amount));
      }

      return true;
    } catch (Exception ex) {
      Log.e("billing", "Cant check order: " + ex.toString());
      ex.printStackTrace();
    }
    return false;
  }

  /**
   * Reports the payment to analytics as money1, or as money2 when moneyPremium is set.
   */
  private void sendGiStat(String orderId, boolean moneyPremium, int amount) {
    String moneyType = "money1";
    if(moneyPremium) {
      moneyType = "money2";
    }
    Analytics.getInstance().trackEvent(AnalyticsType.GISTAT, "money_payment", orderId, moneyType, amount);
  }

  public interface OnBindListener {
    public void onBind(boolean success);
  }
  /**
   * Replays a cached outcome at once. Otherwise stores the listener and requests the bind on the
   * UI thread, so success arrives later through onServiceConnected. A second call before that
   * replaces the stored listener.
   */
  public void bind(final OnBindListener listener) {
    if(bindResult != null) {
      if(listener!=null) {
        listener.onBind(bindResult);
      }
    } else {
      try {
        bindListener = listener;
        final BillingService service = this;
        LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
          public void run() {
          // The intent is limited to the com.android.vending package; a false return marks the
          // bind as failed and tells the listener immediately.
          if (false == _context.bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), service, Context.BIND_AUTO_CREATE)) {
              bindResult = false;
              Log.e("billing", "Could not bind to the MarketBillingService.");
              if(bindListener != null) {
                bindListener.onBind(false);
              }
          } else {
            Log.i("billing", "binding service.");
          }
        }
        });
      } catch (SecurityException e) {
        Log.e("billing", "Security exception: " + e);
        bindResult = false;
        if(bindListener != null) {
          bindListener.onBind(false);
        }
      }
    }
  }

  /**
   * Unbinds only after a successful connection, then resets bindResult so the next bind starts
   * over; errors are logged, not thrown.
   */
  private void unbind() {
    try {
      if(bindResult != null && bindResult==true) {
        _context.unbindService(this);
      }
      bindResult = null;
    } catch (Exception ex) {
      Log.e("billing", "Error unbinding service: " + ex.toString());
    }
  }

  public void stop() {
    unbind();
    stopSelf();
  }
}
