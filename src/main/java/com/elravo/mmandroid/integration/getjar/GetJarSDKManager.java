/*
 * Keeps the GetJar SDK state in a lazily created singleton: an enable flag, the SDK context, and
 * the activity and UI handler captured at construction. enable runs init until it has succeeded
 * once, and getGetJarContext otherwise creates the context on demand. showPage asks the SDK to
 * ensure a user; CustomEnsureUserAuthListener then opens the product page or calls showPage again.
 * Purchase results arrive in GetJarRewardsReciever, which calls processPosition and then showInfo.
 */
package com.elravo.mmandroid.integration.getjar;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.integration.getjar.GetJarPageProducer.GetJarPageType;
import com.elravo.mmandroid.managers.DialogManager;
import com.beltetor.sdk.GetJarContext;
import com.beltetor.sdk.GetJarManager;
import com.beltetor.sdk.UserAuth;
import com.beltetor.sdk.listener.EnsureUserAuthListener;

import java.util.HashMap;

public final class GetJarSDKManager 
{
	private static GetJarSDKManager instance;
	
	private boolean isEnable = false;
	
	private boolean inited = false;
	
	private GetJarContext getJarContext;
	private Context context;
	private Handler handler;
	
	private UserAuth userAuth;

	/**
	 * Lookup from product id to position, filled once in the static block below; the receiver and
	 * processPosition resolve SDK product ids through it.
	 */
	public final static HashMap<String, GetJarPageType> positions = new HashMap<String, GetJarPageType>();
	
	/**
	 * Set whenever a context is created, by init or by getGetJarContext, and null until then.
	 */
	public static String GETJAR_CONTEXT_ID = null;
	
	static
	{
		positions.put(GetJarPageType.GEMS_0.id, GetJarPageType.GEMS_0);
		positions.put(GetJarPageType.GEMS_1.id, GetJarPageType.GEMS_1);
		positions.put(GetJarPageType.GEMS_2.id, GetJarPageType.GEMS_2);
		positions.put(GetJarPageType.GEMS_3.id, GetJarPageType.GEMS_3);
		positions.put(GetJarPageType.GEMS_4.id, GetJarPageType.GEMS_4);
		positions.put(GetJarPageType.COINS_0.id, GetJarPageType.COINS_0);
		positions.put(GetJarPageType.COINS_1.id, GetJarPageType.COINS_1);
		positions.put(GetJarPageType.COINS_2.id, GetJarPageType.COINS_2);
		positions.put(GetJarPageType.COINS_3.id, GetJarPageType.COINS_3);
		positions.put(GetJarPageType.COINS_4.id, GetJarPageType.COINS_4);
	}
	
	public static GetJarSDKManager getInstance()
	{
		if (instance == null)
		{
			instance = new GetJarSDKManager();
		}
		return instance;
	}
	
	public static boolean isEnable()
	{
		return getInstance().isEnable;
	}

	/**
	 * Shows nothing unless the integration is enabled and the player's level is above 2, meaning
	 * level 3 or higher. queue selects the enqueue policy and otherwise the touch policy is used.
	 * The dialog is opened through runOnUiThread.
	 */
	public static void showGetJarAds(final boolean queue) {
		if (isEnable() && UserStorage.getLevel() > 2) {
			LiquidStorage.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 45: the GetJar ads dialog
					DialogManager.getInstance().showDialog(45, null, queue ? DialogManager.ShowPolicy.getDefaultEnqueuePolicy() : DialogManager.ShowPolicy.getDefaultTouchPolicy());
				}
			});
		}
	}
	
	/**
	 * The flag is set even if init fails. inited then stays false, so a later enable retries init
	 * and the event refresh.
	 */
	public void enable()
	{
		isEnable = true;

		if (!inited) {
			init();
			// Update event list and check available messages
            EventMessageData.EventMessageStorage.checkAvailEventMessages();
            GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
		}
	}

	/**
	 * Reuses an existing context; otherwise creates one with a new GetJarRewardsReciever on the
	 * stored handler. If creation is interrupted, the field stays null and null is returned.
	 */
	public GetJarContext getGetJarContext() {
			if (getJarContext == null) {
				try {
					getJarContext = GetJarManager.createContext("YOUR_GETJAR_APP_KEY"/*appKey*/, 
																"YOUR_GETJAR_PUBLIC_KEY"/*publicKey*/, 
																this.context, new GetJarRewardsReciever(this.handler));
					GETJAR_CONTEXT_ID = getJarContext.getGetJarContextId();
				} catch (InterruptedException e) {
					Log.e("get_jar", "GetJarSDKManager|getGetJarContext|InterruptedException");
				}
			}
		return this.getJarContext;
	}
	
	/**
	 * Resolves the id through positions and asks the server-logic User to make the payment; the
	 * local balance is raised only on success. For example, GEMS_2 adds 45 through
	 * setRealMoneyPurchased and COINS_0 adds 725 through setMoneyPurchased. Unknown ids are
	 * skipped without logging.
	 */
	public void processPosition(String productId)
	{
		if (productId != null && productId.length() != 0)
		{
			GetJarPageType receiveType = GetJarSDKManager.positions.get(productId);
			if (receiveType != null)
			{
				// payment type: 2 for gems, 1 for coins
				boolean result = User.user_make_payment(receiveType.gems ? 2 : 1, receiveType.count);
				if (!result)
					Log.e("GetJarSDKManager|processPosition", "Cant make payment");
				else
				if (receiveType.gems)
					UserStorage.setRealMoneyPurchased(UserStorage.getRealMoney() + receiveType.count);
				else
					UserStorage.setMoneyPurchased(UserStorage.getMoney() + receiveType.count);
			}
		}
		else
			Log.e("get_jar", "GetJarSDKManager|processPosition|Bad productId");
	}
	
	/**
	 * LiquidStorage.getMapActivity must be non-null at the first getInstance. The handler is that
	 * activity's UI-thread handler, which showInfo and the receiver use.
	 */
	public GetJarSDKManager()
	{
		context = LiquidStorage.getMapActivity();
		handler = LiquidStorage.getMapActivity().handlerUIThread;
	}

	/**
	 * Null is ignored; otherwise the purchase window is built on the handler's thread and enqueued
	 * with DialogManager.
	 */
	public void showInfo(final GetJarPageType pageType) {
		if (pageType != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> options = new HashMap<String, Object>();
					options.put("purchase", pageType);
					Dialog dialog = new GetJarPurchaseWindow(context, options);
					DialogManager.getInstance().showDialog(
							dialog,
							DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
				}
			});
		}
	}
	
	/**
	 * inited becomes true only after the context and its id have been obtained; an interrupt
	 * leaves it false.
	 */
	private void init()
	{
		try
		{
			getJarContext = GetJarManager.createContext("YOUR_GETJAR_APP_KEY"/*appKey*/, 
														"YOUR_GETJAR_PUBLIC_KEY"/*publicKey*/, 
														this.context, new GetJarRewardsReciever(this.handler));
			GETJAR_CONTEXT_ID = getJarContext.getGetJarContextId();
			handler.post(new Runnable() 
			{
				public void run()
				{
				}
			});
			inited = true;
		}
		catch (InterruptedException e)
		{
			inited = false;
			Log.e("get_jar", "GetJarSDKManager|init|InterruptedException");
		}
	}
	
	/**
	 * A null listener throws IllegalArgumentException. Each call replaces userAuth with a new
	 * instance over the current context.
	 */
	private void ensureUserAuth(EnsureUserAuthListener listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("listener cannot be null");
        }

        this.userAuth = new UserAuth(getGetJarContext());

        this.userAuth.ensureUserAsync(Lang.text("getjar.accounts.title"), listener);
    }
	
	/**
	 * Logs and does nothing when disabled; otherwise starts authentication with a listener bound
	 * to the given type.
	 */
	public void showPage(GetJarPageType type) 
	{
		if (!isEnable)
		{
			Log.e("get_jar", "GetJar doesn't enable!");
		} 
		else
		{
			this.ensureUserAuth(new CustomEnsureUserAuthListener(type));
		}
	}

}
