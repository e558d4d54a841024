/*
 * Runs the in-game currency bank: it loads the table of purchasable currency packs, shows them as
 * a dialog and applies completed store purchases and refunds to the player's balances.
 * tryShowBankWindow loads the pack table on a worker thread, asks BillingManager for store prices
 * and only then asks DialogManager to show the dialog. The dialog lays out gold or silver packs on
 * one row and gem packs on the other, and a buy tap passes the pack to BillingManager. The static
 * purchase and refund methods map a store product id back to a pack and change the user's money.
 * The pack table, store prices, the social-login bonus multiplier and the bankShown flag are
 * static, so every instance and both static entry points share them.
 */
package com.elravo.mmandroid.components;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devtodev.core.DevToDev;
import com.elravo.mmandroid.ContentManager;
import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.api3.BillingHelper.IOnBillingSkuResponse;
import com.elravo.mmandroid.billing.api3.BillingManager;
import com.elravo.mmandroid.billing.api3.PurchaseData;
import com.elravo.mmandroid.billing.api3.SkuData;
import com.elravo.mmandroid.billing.subscription.SubscriptionManager;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.UserQuestData.UserQuestDataStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserEventData.UserEventStorage;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.dataex.UserSettingsData.UserSettingsStorage;
import com.elravo.mmandroid.integration.Analytics;
import com.elravo.mmandroid.integration.AnalyticsType;
import com.elravo.mmandroid.integration.gicenter.GiCenterManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.RealMoneyPrizeManager;
import com.elravo.mmandroid.net.BankBonusForPackListener;
import com.elravo.mmandroid.net.DeviceUuidFactory;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.net.SystemStatisticManager;
import com.elravo.mmandroid.net.UserInfoDumper;
import com.elravo.mmandroid.social.facebook.FacebookConnector;
import com.elravo.mmandroid.social.twitter.TwitterConnector;
import com.elravo.mmandroid.social.twitter.TwitterDialogListener;
import com.elravo.mmandroid.social.twitter.TwitterSessionStore;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.auth.AccessToken;

public class BankWindow extends BaseWindow
{
	/**
	 * Address of the pack feed; parsePositions posts to it and logs it together with device
	 * identifiers.
	 */
	private static String URL_BANK_XML = "https://bank-server.example/bank.php";
	/**
	 * Set before the dialog exists so that a second tryShowBankWindow call is ignored while one is
	 * loading or open; cleared on every failure path and in dismiss.
	 */
	private static boolean bankShown = false;
	/**
	 * Credits the player for a completed store purchase of a pack and returns the pack's amount
	 * text and bonus item id. It returns null when no number follows the currency word in the
	 * product id, or when the payment cannot be applied. The pack is found by the digits after the
	 * last "silver", "gems" or "coins" in the id. For example, an id ending in "gems3" gives
	 * idMoney 3, and getBankInfoById(4, true, false) then looks for the gem pack with id 10.
	 */
	public static PurchasePairKolyan purchase(PurchaseData data)
	{
		String product = data.productId;
		PurchasePairKolyan purchasePairKolyan = new PurchasePairKolyan();
		// Loads the pack table only if it has not been loaded yet, so purchases work even if the
		// dialog was never opened in this session.
		parsePositions(false);
		boolean isGem = product.contains("gems");
		boolean isSilver = product.contains("silver");
		Log.d("billingWindow", "isGem=" + isGem);
		int idMoney = -1;
		int startPos;
		// The silver check comes first, so an id containing both words is treated as silver.
		if (isSilver)
			startPos = product.lastIndexOf("silver") + "silver".length();
		else if (isGem)
			startPos = product.lastIndexOf("gems") + "gems".length();
		else
			startPos = product.lastIndexOf("coins") + "coins".length();
		try
		{
			idMoney = Integer.parseInt(product.substring(startPos, product.length()));
		}
		catch (IndexOutOfBoundsException e)
		{
		}
		// -1 survives only when substring failed, so the id had no readable number after the
		// currency word.
		if (idMoney == -1)
		{
			purchasePairKolyan  = null;
		}
        else
        {
        	BankPositionInfo bankInfo = getBankInfoById(idMoney + 1, isGem, isSilver);
        	// The credited total is the already multiplied base amount plus the fixed bonus, e.g.
        	// 100 + 20 gives 120.
        	int received = bankInfo.amount + bankInfo.add;
        	
        	Log.d("BankWindow.purchase", String.format("User buys %d %s", received, bankInfo.silver ? "silver" : (bankInfo.gems ? "gems" : "coins")));
			// Currency codes passed to the server logic are 3 for silver, 2 for gems and 1 for
			// coins, matching money_type in the feed.
			if (!User.user_make_payment(bankInfo.silver ? 3 : (bankInfo.gems ? 2 : 1), received))
			{
				Log.e("BankWindow.purchase", "Cant make payment");
				purchasePairKolyan = null;
			}
	        else
			{	
				UserSettingsStorage.get().addPay(idMoney);
				
				if(bankInfo.gems)
				{
					// Gems and coins raise their purchased totals from the balance read right
					// after the payment; silver only reports the purchase.
					UserStorage.setRealMoneyPurchased(UserStorage.getRealMoney() + received);
					UserStorage.sendDevToDevMoneyPurchased("DIAMOND", received);
				}
				else if(!bankInfo.gems && !bankInfo.silver)
				{
					UserStorage.setMoneyPurchased(UserStorage.getMoney() + received);
					UserStorage.sendDevToDevMoneyPurchased("GOLD", received);
				}
	            else if(bankInfo.silver)
	            	UserStorage.sendDevToDevMoneyPurchased("SILVER", received);
	            
				// Price is sent in hundredths, e.g. 4.99 becomes 499.
				Analytics.getInstance().trackEvent(AnalyticsType.OFFERWALL, "payment", null, null, (int) (bankInfo.price * 100));
				
				// A positive artikulId means the pack includes a bonus item; it goes into the
				// inventory, and if the map is on screen it is also dropped at the map centre on
				// the UI thread.
				if (bankInfo.artikulId > 0)
				{
					Log.d("BankWindow.purchase", String.format("User got artifact w artikul %d", bankInfo.artikulId));
					HashMap<String, Object> inv_args = new HashMap<String, Object>();
					inv_args.put("artifacts_add", Artifact.artifact_create(bankInfo.artikulId, 1));

					final InventoryCollection inv = new InventoryCollection(inv_args);
					inv.addToInventory(false);

					if(LiquidStorage.isOnMap())
					{
						LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								MapDropItemManager.dropInvInMapCenter(inv.getAdded(), 0, 0);
							}
						});
					}
				}
				
				UserEventStorage.get().payment();
				UserInfoDumper.sendFullInfo(true, false);
				GiCenterManager.getInstance().savePurchase(product, bankInfo.price, bankInfo.gems, received);
				// The social-login bonus applies to one purchase only: it is cleared in memory and
				// in user settings after each successful buy.
				multAddtion = 0;
				UserSettingsStorage.get().setIntValue("bankPurchaseAddition", 0);
				
				// Text for the caller, e.g. amount 100 and add 20 give "100+20", while add 0 gives
				// just "100".
				purchasePairKolyan.amount = String.valueOf(bankInfo.amount) + (bankInfo.add > 0 ? "+" + String.valueOf(bankInfo.add) : "");
				purchasePairKolyan.artikulId = Integer.toString(bankInfo.artikulId); 

				// Everything from here on is reporting only; exceptions are printed and swallowed,
				// so the player keeps the credit and still gets a non-null result.
				try {
					if(isGem)
					{
						RealMoneyPrizeManager.realMoneyBought(bankInfo.amount);
					}
					Log.d("fb|Bank","product="+product);
					SkuData skuData = skus.get(product);
					String priceString = skuData.getPriceInCurrency();
					Log.d("fb|Bank","priceString="+priceString);
					String currencyCode = skuData.getPriceCurrencyCode();
					Log.d("fb|Bank","currencyCode="+currencyCode);
					try
					{
						LiquidStorage.getMapActivity().facebook.logEventPurchased(bankInfo.amount+bankInfo.add,"item",product,currencyCode,priceString);

						// Revenue is reported only when the store price string parses to a
						// positive number.
						if (Float.parseFloat(priceString)>0) {
							DevToDev.realPayment(data.orderId, Float.parseFloat(priceString), product, currencyCode);
						}

					}catch (Exception ex)
					{
						ex.printStackTrace();
					}
					SubscriptionManager.disableVipDiscountMoneyBuy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        }
		return purchasePairKolyan;
	}
	
	/**
	 * Reverses a pack purchase for the given product id and returns "" on success, or null when
	 * the id has no readable number or the payment fails. The amount taken back is capped by the
	 * current balance, so a 120-gem pack refunded with 50 gems left removes only 50.
	 */
	public static String refund(String product)
	{
		String sARtikulId = null;
		parsePositions(false);
		boolean isGem = product.contains("gems");
		boolean isSilver = product.contains("silver");
		Log.d("billingWindow", "isGem=" + isGem);
		int idMoney = -1;
		int startPos;
		if (isGem)
			startPos = product.lastIndexOf("gems") + "gems".length();
		else
			startPos = product.lastIndexOf("coins") + "coins".length();
		try
		{
			idMoney = Integer.parseInt(product.substring(startPos, product.length()));
		}
		catch (IndexOutOfBoundsException e)
		{
		} 
		if (idMoney == -1)
			sARtikulId = null;
        else
        {
        	BankPositionInfo bankInfo = getBankInfoById(idMoney + 1, isGem, isSilver);
        	
        	int received = bankInfo.amount + bankInfo.add;
        	// can refund only what remains on account
            if (bankInfo.gems)
            {
                if (UserStorage.getRealMoney() < received)
                    received = UserStorage.getRealMoney();
            }
            else            
            {
                if (UserStorage.getMoney() < received)
                    received = UserStorage.getMoney();
            }
        	
			Log.d("BankWindow.refund", String.format("User refund %d of %d %s", received, bankInfo.amount + bankInfo.add, bankInfo.gems ? "gems" : "coins"));
			// The negative amount makes the same payment call remove currency instead of adding
			// it.
			if (!User.user_make_payment(bankInfo.gems ? 2 : 1, -received))
			{
				Log.e("BankWindow.refund", "Cant make payment");
				sARtikulId = null;
			}
	        else
			{
				if (bankInfo.gems)
					UserStorage.setRealMoneyPurchased(UserStorage.getRealMoney() - received);
				else
					UserStorage.setMoneyPurchased(UserStorage.getMoney() - received);
				UserInfoDumper.sendFullInfo(true, false);
				sARtikulId = "";
			}
        }
		return sARtikulId;
	}
	
	/**
	 * Finds a pack by per-currency number: the caller's 1-based number is shifted by 6 for gems
	 * and by 12 for silver, so number 1 becomes id 1 for coins, 7 for gems and 13 for silver. It
	 * returns null when no loaded pack matches the currency and id.
	 */
	private static final BankPositionInfo getBankInfoById(int id, boolean gems, boolean silver)
	{
		if (gems)
            id += 6;
        else if (silver)
            id += 12;
		
		for (BankPositionInfo t : postitions_new2)
		{
			if (((t.gems == gems) & (t.silver == silver) & (t.id == id)))
				return t;
		}
		return null;
	}
	
	/**
	 * Picks the packs of one currency out of the given array and returns them sorted by ascending
	 * id, which fixes their order on the dialog's buttons. Passing gems false and silver false
	 * selects gold.
	 */
	private static final ArrayList<BankPositionInfo> getBankByMoneyType(boolean gems, boolean silver, BankPositionInfo[] postitions_new)
	{
		ArrayList<BankPositionInfo> list = new ArrayList<BankPositionInfo>();

		for (BankPositionInfo bpi : postitions_new)
		{
			if (((bpi.gems == gems) & (bpi.silver == silver)))
			{
				list.add(bpi);
				Log.d("GJgetBank", "mode"+bpi.silver);
			}
		}
		Collections.sort(list, new Comparator<BankPositionInfo>()
		{
			@Override
            public int compare(BankPositionInfo lhs, BankPositionInfo rhs)
            {
				return lhs.id > rhs.id ? 1 : (lhs.id < rhs.id ? -1 : 0);
            }
		});
		return list;
	}
	
	/**
	 * view_type switches between the gold and silver values, and get_jar between the GetJar and
	 * simple values.
	 */
	private static int VIEW_GOLD = 0;
	private static int VIEW_SILVER = 1;
	private static int VIEW_GET_JAR = 2;
	private static int VIEW_SIMPLE = 3;
	
	/**
	 * Notifications and pushes stay blocked while the bank is open; dismiss turns them back on. An
	 * args map with a "get_jar" key makes initDialog open in the GetJar view.
	 */
	public BankWindow(Context context, HashMap<String, Object> args)
	{
		super(context, R.layout.dialog_bank, true);
		ContentManager.setNotifAndPushesAllowed(false);
		
		MiscFuncs.scaleAll(view);
		LoaderImageView.LoaderImageViewToExist((ImageView)findViewById(R.id.bank_window_bkg),
		                       "gfx/drawable_resources/bank_bg.png");
		bankShown = true;
		if (args != null && args.containsKey("get_jar"))
		{
			startOnGetJar = true;
		}
	}
	
	/**
	 * Opens the bank once the pack table and store prices are loaded. Loading runs on a new thread
	 * because parsePositions does network I/O. On a table or billing failure the preloader is
	 * hidden and bankShown is reset so the bank can be tried again. On success the store prices
	 * are stored in skus before the dialog is queued on the UI thread, because initButtons reads
	 * them.
	 */
	public static void  tryShowBankWindow(final HashMap<String, Object> args)
	{
		if (BankWindow.bankShown)
		{
			return;
		}
		BankWindow.bankShown = true;
		PreloaderBubble.showBubble(true);
		
		Thread loadBankWindowThread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// Forces a fresh download so the shown amounts reflect the current multiplier and
				// server data; a cached copy is used if the download fails.
				if (!parsePositions(true))
				{
					PreloaderBubble.showBubble(false);
					MessageBox.showMessage(Lang.text("err.io"));
					BankWindow.bankShown = false;
					Log.e("billing-3.0-manager", "BankWindow_tryShowBankWindow error parse positions");
					return;
				}
				
				final BillingManager billingManager = BillingManager.get();
				if (!billingManager.isBillingSupported("inapp"))
				{
					Log.e("billing-3.0-manager", "BankWindow_tryShowBankWindow market isn't supported");
					MessageBox.showMessage(Lang.text("bank.noMarket"));
					PreloaderBubble.showBubble(false);
					bankShown = false;
				}
				else
				{
					billingManager.getSkuDetails(getProductIdList(), "inapp", new IOnBillingSkuResponse()
					{
						
						@Override
						public void onSkuResponseSuccess(int responseCode, HashMap<String, SkuData> skuListDetails)
						{
							Log.d("billing-3.0-manager", "BankWindow_tryShowBankWindow onBillingResponseSuccess");
							skus = skuListDetails;

							final Activity gameActivity = LiquidStorage.getCurrentActivity();
							gameActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run() 
								{
									PreloaderBubble.showBubble(false);
									DialogManager.getInstance().showDialog(DialogManager.DIALOG_BANK, args, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
								}
							});
						}
						
						@Override
						public void onSkuResponseFailure(int errorCode)
						{
							Log.e("billing-3.0-manager", "BankWindow_tryShowBankWindow onBillingResponseFailure errorCode " + errorCode);
							PreloaderBubble.showBubble(false);
							bankShown = false;
						}
					});
				}
			}
		});
		loadBankWindowThread.start();
	}
	
	/**
	 * Undoes what the constructor and tryShowBankWindow set: the open flag, the preloader and the
	 * notification block.
	 */
	@Override
	public void dismiss()
	{
		bankShown = false;
		PreloaderBubble.showBubble(false);
		ContentManager.setNotifAndPushesAllowed(true);
		super.dismiss();
	}
	
	/**
	 * One purchasable pack as read from the feed. id is numbered across all currencies, amount
	 * already includes the multiplier from getMult, add is a fixed bonus on top, inappName is the
	 * store product id and artikulId is a bonus item when above 0. The dialog may set bestDeal on
	 * these shared objects.
	 */
	static class BankPositionInfo
	{
		public boolean gems = false;
        public boolean silver = false;
        public int id = 0;
		public double price = 0;
		public int amount = 0;
		public int add = 0;
		public String inappName;
		public boolean sale = false;
		public boolean bestDeal = false;
		public int artikulId = 0;
		
		@Override
		public String toString()
		{
			return String.format("id=%d amount=%d", id, amount);
		}
	}

    private static final String[] products_new;
    static
    {
        products_new = new String[] { "com.elravo.mmandroid.coins", "com.elravo.mmandroid.gems", "com.elravo.mmandroid.silver" };
    }

	/**
	 * Filled once from the pack table on first use and then returned as is; later reparses do not
	 * rebuild it.
	 */
	static private final ArrayList<String> productIdList = new ArrayList<String>();

	/**
	 * Returns the store product ids of all packs in table order, used to request their store
	 * prices. The pack table must be loaded before the first call, because each slot is read.
	 */
	public static ArrayList<String> getProductIdList()
	{
		if (productIdList.size() > 0)
		{
			return productIdList;
		}

		for (BankPositionInfo postitions_new2_temp : postitions_new2)
		{
			productIdList.add(postitions_new2_temp.inappName);
		}
		return productIdList;
	}
	
	/**
	 * Fixed table of 18 packs, six per currency, filled in feed order; slot 0 being null means
	 * nothing has been loaded yet.
	 */
	private static BankPositionInfo[] postitions_new2 = new BankPositionInfo[18]; 
	/**
	 * Loads the pack table when forced or when it is still empty, and returns false only if both
	 * the download and the cached copy fail. The raw response is saved under "bankValues" before
	 * parsing, and any failure falls back to parsing that saved copy.
	 */
	private static boolean parsePositions(boolean isReparse)
	{
		if(isReparse || postitions_new2[0] == null)
		{
            String json = null;
			try
			{
                // This address with device identifiers is only written to the log; the request
                // itself is built by RequestManager from the base address and a version parameter.
                URL url = new URL(URL_BANK_XML + "?udid=" + DeviceUuidFactory.getDeviceGuid() + "_" + DeviceUuidFactory.getDeviceUuid() + "_" + SystemStatisticManager.getIMEI() + "&version=" +  SystemStatisticManager.getAppVersionCode());

				ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("version", SystemStatisticManager.getAppVersionCode()));
				HttpRequestBase httpMethod = RequestManager.createRequestMethod(URL_BANK_XML, true, parameters);
				HttpClient httpClient = RequestManager.RequestManagerImpl.get().getHttpClient();
                json  = RequestManager.parseResponseToString(httpClient.execute(httpMethod));

				Log.w("bank", "url=" + url);
				Log.w("bank", "" + json);

                final String retval = json;
				Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserSettingsStorage.get().setSetting("bankValues", retval);
                    }
                });
                th.run();
                parseJSONWithBankPositions(json, postitions_new2);
			} catch (Throwable e)
			{
				Log.e("BankWindow:parsePositions", "Cant load & parse bank.json: " + e.toString());
                try
                {
                    json = UserSettingsStorage.get().getSetting("bankValues");
                    parseJSONWithBankPositions(json, postitions_new2);
                } catch (Throwable ex) {
                    Log.e("BankWindow:parsePositions", "Can't load bank.json from db");
                    return false;
                }
			}
		}
		return true;
	}

    /**
     * Parses the part of the response after the first "json=" marker, whose "data" array holds one
     * object per pack, into arr in order. It throws if the marker is missing, if there are more
     * entries than slots, or if any slot is still null afterwards, so a table with fewer than 18
     * packs is rejected.
     */
    private static final void parseJSONWithBankPositions(String json, BankPositionInfo[] arr) throws Exception{
        String[] json_temp = json.split("json=");
        json = json_temp[1];
        JSONObject reader = new JSONObject(json);
        JSONArray jsonArray = reader.getJSONArray("data");
        double mult = getMult();

        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject item = jsonArray.getJSONObject(i);
            int moneyType = item.getInt("money_type");
            int id = item.getInt("id");
             Log.w("bank", "id=" + id);

            BankPositionInfo bankPositionInfo = new BankPositionInfo();
            bankPositionInfo.gems = moneyType == 2;
            bankPositionInfo.silver = moneyType == 3;
            bankPositionInfo.id = item.getInt("id");
            bankPositionInfo.price = item.getDouble("cash");
            // Base amounts are scaled and rounded up, e.g. money 50 with mult 1.5 gives 75.
            bankPositionInfo.amount = (int) Math.ceil(item.getInt("money") * mult);
            bankPositionInfo.add = item.getInt("money_add");
            bankPositionInfo.sale = item.getInt("sale") == 1 ? true : false;
            bankPositionInfo.bestDeal = item.getInt("best_deal") == 1 ? true : false;
            // Packs with neither flag from the server still get the sale banner whenever a bonus
            // multiplier above 1 is in effect.
            if (!bankPositionInfo.sale && !bankPositionInfo.bestDeal)
            {
                bankPositionInfo.sale = mult > 1;
            }
            bankPositionInfo.artikulId = item.getInt("artikul_id");
            bankPositionInfo.inappName = item.getString("inapp_name");
            // A bonus item assigned to this pack number by the bonus listener replaces the item
            // from the feed.
            int bonusArtikul = BankBonusForPackListener.get().bonusForPosition(bankPositionInfo.id);
            if (bonusArtikul > 0)
            {
                bankPositionInfo.artikulId = bonusArtikul;
            }

            arr[i]= bankPositionInfo;
            Log.d("GJ", ""+arr[i]+" ");

        }

        for (BankPositionInfo pos : arr)
        {
            if (pos == null)
                throw new Exception("Not all bank positions filled");
        }
    }
	
	/**
	 * Computes the factor applied to every pack's base amount. A BANK_MULTP skill total of 150
	 * gives 1.5, and a total of 0 means no skill bonus, so it becomes 1 rather than zeroing every
	 * pack. The social-login bonus is added to that, e.g. 1 + 0.1 = 1.1. Then either the VIP
	 * first-buy discount or, failing that, the super VIP discount scales the result by (percent /
	 * 100 + 1).
	 */
	private static double getMult()
	{
		double mult = InventoryStorage.getTotalSkillValue("BANK_MULTP", 0, true) / 100f;
        if (mult == 0)
            mult = 1;
        // plus social login bonus
        mult += multAddtion;
        if (SubscriptionManager.isHasVipDiscountMoneyBuy())
        {
            mult = mult * (SettingStorage.VIP_FIRST_BUY_DISCOUNT / 100f + 1f);
            Log.d("BankWindow", "mult=" + mult);
        }
        else if (SubscriptionManager.isInventoryContainSuperVIP())
        {
            Log.d("BankWindow", "superVIP discount apply");
            mult = mult * (SettingStorage.SUPERVIP_DISCOUNT / 100f + 1f);
            Log.d("BankWindow", "mult=" + mult);
        }

		return mult;
	}
	
	/**
	 * Whether the Facebook (index 0) and Twitter (index 1) reward buttons were offered, so the
	 * simple view can show them again after leaving the GetJar view.
	 */
	private boolean[] showSocBtn = new boolean[2];
	/**
	 * The twelve pack containers in layout order: slots 0 to 5 hold the gold or silver row and
	 * slots 6 to 11 the gem row.
	 */
	private ViewGroup[] btns = new ViewGroup[12];
	/**
	 * Maps each displayed pack to its container so a buy tap can be traced back to a pack; it is
	 * rebuilt on every initButtons call.
	 */
	private HashMap<BankPositionInfo, ViewGroup> btns_new = new HashMap<BankPositionInfo, ViewGroup>();
	private HashMap<BankPositionInfo, ViewGroup> btns_new_gj = new HashMap<BankPositionInfo, ViewGroup>();
	private int view_type = VIEW_GOLD;
	private int get_jar = VIEW_SIMPLE;
	private boolean startOnGetJar = false;

	private TextView gjTabOldActive, gjTabOldInactive, gjTabActive, gjTabInactive, gjInfo;

	/**
	 * Builds the dialog from the static pack table, which must already be loaded. The table needs
	 * at least six packs of the shown gold or silver type and six gem packs, or the get calls
	 * throw. It also runs again after a social login so the new multiplier is shown.
	 */
	@Override
	protected void initDialog()
	{
		super.initDialog();
		
		setTextToTextView(R.id.bank_text_title, Lang.text("bank.header"), true);

        // For the "es" locale the gems header gets four leading spaces instead of two.
        setTextToTextView(R.id.bank_text_getdiamonds, (Lang.getLocale().equals("es") ? "    " : "  ") + Lang.text("bank.gemsHeader"), true);
		
		BankPositionInfo postitions[] = postitions_new2;
		
		ArrayList<BankPositionInfo> bank_info = getBankByMoneyType(false, view_type == VIEW_SILVER, postitions);
		btns_new.put(bank_info.get(0), (ViewGroup) findViewById(R.id.bank_layout_btn1));
		btns_new.put(bank_info.get(1), (ViewGroup) findViewById(R.id.bank_layout_btn2));
		btns_new.put(bank_info.get(2), (ViewGroup) findViewById(R.id.bank_layout_btn3));
		btns_new.put(bank_info.get(3), (ViewGroup) findViewById(R.id.bank_layout_btn4));
		btns_new.put(bank_info.get(4), (ViewGroup) findViewById(R.id.bank_layout_btn5));
		btns_new.put(bank_info.get(5), (ViewGroup) findViewById(R.id.bank_layout_btn6));

        bank_info = getBankByMoneyType(true, false, postitions);
        btns_new.put(bank_info.get(0), (ViewGroup) findViewById(R.id.bank_layout_btn7));
        btns_new.put(bank_info.get(1), (ViewGroup) findViewById(R.id.bank_layout_btn8));
        btns_new.put(bank_info.get(2), (ViewGroup) findViewById(R.id.bank_layout_btn9));
        btns_new.put(bank_info.get(3), (ViewGroup) findViewById(R.id.bank_layout_btn10));
        btns_new.put(bank_info.get(4), (ViewGroup) findViewById(R.id.bank_layout_btn11));
        btns_new.put(bank_info.get(5), (ViewGroup) findViewById(R.id.bank_layout_btn12));

		
		btns[0] = (ViewGroup) findViewById(R.id.bank_layout_btn1);
		btns[1] = (ViewGroup) findViewById(R.id.bank_layout_btn2);
		btns[2] = (ViewGroup) findViewById(R.id.bank_layout_btn3);
		btns[3] = (ViewGroup) findViewById(R.id.bank_layout_btn4);
		btns[4] = (ViewGroup) findViewById(R.id.bank_layout_btn5);
		btns[5] = (ViewGroup) findViewById(R.id.bank_layout_btn6);
        btns[6] = (ViewGroup) findViewById(R.id.bank_layout_btn7);
        btns[7] = (ViewGroup) findViewById(R.id.bank_layout_btn8);
        btns[8] = (ViewGroup) findViewById(R.id.bank_layout_btn9);
        btns[9] = (ViewGroup) findViewById(R.id.bank_layout_btn10);
        btns[10] = (ViewGroup) findViewById(R.id.bank_layout_btn11);
        btns[11] = (ViewGroup) findViewById(R.id.bank_layout_btn12);


		if (startOnGetJar)
		{
			get_jar = VIEW_GET_JAR;
		}

		initGetJarTabs();
		initSocButtons();
	}

	/**
	 * Swaps the tab highlight and redraws the buttons for the chosen view. The GetJar view hides
	 * the social reward buttons and the last button of each row (slots 5 and 11); the simple view
	 * shows them again, but the social buttons only if initSocButtons offered them.
	 */
	private void changeGetJarTabs()
	{
		if (get_jar == VIEW_GET_JAR)
		{
			gjTabOldInactive.setVisibility(View.VISIBLE);
			gjTabOldActive.setVisibility(View.INVISIBLE);
			gjTabInactive.setVisibility(View.INVISIBLE);
			gjTabActive.setVisibility(View.VISIBLE);
			gjInfo.setVisibility(View.VISIBLE);
			initButtons();
			findViewById(R.id.bank_authotize_fb_layout).setVisibility(View.INVISIBLE);
			findViewById(R.id.bank_authorize_twitter_layout).setVisibility(View.INVISIBLE);
            btns[5].setVisibility(View.INVISIBLE);
            btns[11].setVisibility(View.INVISIBLE);

		}
		else if (get_jar == VIEW_SIMPLE)
		{
			gjTabOldInactive.setVisibility(View.INVISIBLE);
			gjTabOldActive.setVisibility(View.VISIBLE);
			gjTabInactive.setVisibility(View.VISIBLE);
			gjTabActive.setVisibility(View.INVISIBLE);
			gjInfo.setVisibility(View.INVISIBLE);
			initButtons();
			if (showSocBtn[0])
			{
				findViewById(R.id.bank_authotize_fb_layout).setVisibility(View.VISIBLE);
			}
			if (showSocBtn[1])
			{
				findViewById(R.id.bank_authorize_twitter_layout).setVisibility(View.VISIBLE);
			}
            btns[5].setVisibility(View.VISIBLE);
            btns[11].setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Binds the GetJar tab views and removes them from the layout with GONE before the first draw
	 * of the pack buttons. changeGetJarTabs later switches them between visible and invisible.
	 */
	private void initGetJarTabs()
	{
		gjTabOldInactive = (TextView)findViewById(R.id.getjar_bank_tab_old_inactive);
		gjTabOldActive = (TextView)findViewById(R.id.getjar_bank_tab_old_active);
		gjTabInactive = (TextView)findViewById(R.id.getjar_bank_tab_inactive);
		gjTabActive = (TextView)findViewById(R.id.getjar_bank_tab_active);
		gjInfo = (TextView)findViewById(R.id.getjar_bank_info);

		gjTabOldInactive.setVisibility(View.GONE);
		gjTabOldActive.setVisibility(View.GONE);
		gjTabInactive.setVisibility(View.GONE);
		gjTabActive.setVisibility(View.GONE);
		gjInfo.setVisibility(View.GONE);
		initButtons();
	}
	
	public static HashMap<String, SkuData> getSkus()
	{
		return skus;
	}
	
	/**
	 * Store price details keyed by product id, replaced on each successful SKU query; missing
	 * entries make initButtons close the dialog.
	 */
	private static HashMap<String, SkuData> skus = new HashMap<String, SkuData>();

	
	/**
	 * Offers a Facebook or Twitter login reward button only when both quest entries 1619 and 1620
	 * exist with status 3. Each button is shown only if that network is not logged in and no
	 * social bonus is active.
	 */
	private void initSocButtons()
	{
		UserQuestData fb = UserQuestDataStorage.getInstance().itemByUniqueIndex(1619);
		UserQuestData twi = UserQuestDataStorage.getInstance().itemByUniqueIndex(1620);
		if ((fb != null && fb.status == 3) && (twi != null && twi.status == 3))
		{
			showSocBtn[0] = false;
			showSocBtn[1] = false;
			if (!LiquidStorage.getActivity().facebook.isSessionValid() && multAddtion == 0)
			{
				findViewById(R.id.bank_authotize_fb_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.bank_authotize_fb_layout).setOnClickListener(this);

				findViewById(R.id.bank_authorize_fb).setOnClickListener(this);

				TextView auth = (TextView) findViewById(R.id.bank_authorize_fb_text_au);
				auth.setTypeface(MapActivity.fgDemiCond);
				auth.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15);
				auth.setText(Lang.text("bank_button_auth"));

				TextView reward = (TextView) findViewById(R.id.bank_authorize_fb_text_take_rew);
				reward.setTypeface(MapActivity.fgDemiCond);
				reward.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
				reward.setText(Lang.text("bank_button_reward"));

				showSocBtn[0] = true;
			}

			AccessToken accessToken = null;

			String[] token = new TwitterSessionStore(LiquidStorage.getCurrentActivity()).read();

			// A stored token that the AccessToken constructor rejects with
			// IllegalArgumentException is taken to mean the user is not logged in to Twitter.
			try
			{
				accessToken = new AccessToken(token[0], token[1]);
			}
			catch (IllegalArgumentException e)
			{
				Log.d("BankWindow|initSocButton", "Not logged in to Twitter");
			}

			if (accessToken == null && multAddtion == 0)
			{
				findViewById(R.id.bank_authorize_twitter_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.bank_authorize_twitter_layout).setOnClickListener(this);

				findViewById(R.id.bank_authorize_twitter).setOnClickListener(this);

				TextView auth = (TextView) findViewById(R.id.bank_authorize_twi_text_au);
				auth.setTypeface(MapActivity.fgDemiCond);
				auth.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15);
				auth.setText(Lang.text("bank_button_auth"));

				TextView reward = (TextView) findViewById(R.id.bank_authorize_twi_text_take_rew);
				reward.setTypeface(MapActivity.fgDemiCond);
				reward.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
				reward.setText(Lang.text("bank_button_reward"));

				showSocBtn[1] = true;
			}
		}
	}

	/**
	 * Social-login bonus added to the pack multiplier; read from user settings when the class
	 * loads, raised by 0.1 on a successful social login and reset to 0 after a purchase.
	 */
	private static double multAddtion = UserSettingsData.UserSettingsStorage.get().getDoubleValue("bankPurchaseAddition");

	/**
	 * Draws the pack buttons for the current currency and tab. In the simple view 12 slots are
	 * filled: slots 0 to 5 take gold or silver packs 0 to 5, and slots 6 to 11 take gem packs 0 to
	 * 5 (i - 6). In the GetJar view 10 slots are filled: slots 0 to 4 take gold or silver and
	 * slots 5 to 9 take gem packs 0 to 4. Slots beyond those keep their previous contents.
	 */
	private final void initButtons()
	{
		parsePositions(false);
		BankPositionInfo[] postitions = postitions_new2;
		
		ImageView money_switch = (ImageView) findViewById(R.id.bank_img_moneytype);
		money_switch.setImageResource(view_type == VIEW_GOLD ? R.drawable.money_switcher_on : R.drawable.money_switcher_off);
		
		btns_new.clear();
		
		ArrayList<BankPositionInfo> bank_info = getBankByMoneyType(false, view_type==VIEW_SILVER, postitions);
        Log.d("lena", " "+bank_info);
		btns_new.put(bank_info.get(0), (ViewGroup) findViewById(R.id.bank_layout_btn1));
		btns_new.put(bank_info.get(1), (ViewGroup) findViewById(R.id.bank_layout_btn2));
		btns_new.put(bank_info.get(2), (ViewGroup) findViewById(R.id.bank_layout_btn3));
		btns_new.put(bank_info.get(3), (ViewGroup) findViewById(R.id.bank_layout_btn4));
		btns_new.put(bank_info.get(4), (ViewGroup) findViewById(R.id.bank_layout_btn5));
		btns_new.put(bank_info.get(5), (ViewGroup) findViewById(R.id.bank_layout_btn6));


        bank_info = getBankByMoneyType(true, false, postitions);
        Log.d("lena", " "+bank_info);
        btns_new.put(bank_info.get(0), (ViewGroup) findViewById(R.id.bank_layout_btn7));
        btns_new.put(bank_info.get(1), (ViewGroup) findViewById(R.id.bank_layout_btn8));
        btns_new.put(bank_info.get(2), (ViewGroup) findViewById(R.id.bank_layout_btn9));
        btns_new.put(bank_info.get(3), (ViewGroup) findViewById(R.id.bank_layout_btn10));
        btns_new.put(bank_info.get(4), (ViewGroup) findViewById(R.id.bank_layout_btn11));
        btns_new.put(bank_info.get(5), (ViewGroup) findViewById(R.id.bank_layout_btn12));

		int length = get_jar == VIEW_GET_JAR ? 10 : 12;
		int half = get_jar == VIEW_GET_JAR ? 4 : 5;
			int goldHalf = get_jar == VIEW_GET_JAR ? 5 : 6;
			ArrayList<BankPositionInfo> bank_info_gem = getBankByMoneyType(true, false, postitions);
			ArrayList<BankPositionInfo> bank_info_gold = getBankByMoneyType(false, view_type == VIEW_SILVER, postitions);

			findViewById(R.id.bank_authotize_fb_layout).setVisibility(View.GONE);
			findViewById(R.id.bank_authorize_twitter_layout).setVisibility(View.GONE);

			for (int i = 0; i < length; i++)
			{
				BankPositionInfo pos_new = i > half ? bank_info_gem.get(i - goldHalf) : bank_info_gold.get(i);

				// Under VIP or super VIP every shown pack is marked best deal; this changes the
				// shared pack object, so the mark stays until the table is reparsed.
				if (SubscriptionManager.isHasVipDiscountMoneyBuy()
						|| SubscriptionManager.isInventoryContainSuperVIP())
				{
					pos_new.bestDeal = true;
				}

				btns[i].findViewById(R.id.bank_image_artifact).setVisibility(View.INVISIBLE);

				// The diamond icon is set first for the gem row, then overridden for silver or
				// gold packs, so the final icon follows the pack's currency.
				if (i > half)
					((ImageView)btns[i].findViewById(R.id.bank_image_coin)).setImageResource(R.drawable.icon_diamonds_inv);

				if(pos_new.silver)
					((ImageView)btns[i].findViewById(R.id.bank_image_coin)).setImageResource(R.drawable.icon_silver);
				else if(!pos_new.gems)
					((ImageView)btns[i].findViewById(R.id.bank_image_coin)).setImageResource(R.drawable.icon_coins);

				setTextToTextView(R.id.bank_text_for, btns[i], Lang.text("bank.for"), true);
				setTextToTextView(R.id.bank_text_amount, btns[i],
                String.format(" %d %s ", pos_new.amount, pos_new.add == 0 ? "" : "+ " + String.valueOf(pos_new.add)), true);
				String product = pos_new.inappName;

				SkuData skuData = skus.get(product);
				if (skuData != null)
				{
					setTextToTextView(R.id.bank_text_price, btns[i], " " + skuData.getGooglePrice(), true);
				}
				else
				{
					// A pack without store price details closes the whole dialog.
					dismiss();
				}

				btns[i].findViewById(R.id.icon_getjar_gold).setVisibility(View.INVISIBLE);

                String action = null;
				if (pos_new.sale)
				{
					action = Lang.text("bank.sale");
					btns[i].findViewById(R.id.bank_banner).setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) btns[i].findViewById(R.id.bank_text_action_rotated).getLayoutParams();
                    p.setMargins(12, -8, 0, 0);
                    btns[i].findViewById(R.id.bank_text_action_rotated).setLayoutParams(p);
                    RelativeLayout.LayoutParams t = (RelativeLayout.LayoutParams) btns[i].findViewById(R.id.bank_layout_action).getLayoutParams();
                    t.setMargins(0, 10, 0, 0);
                    btns[i].findViewById(R.id.bank_layout_action).setLayoutParams(t);
				}
				// Best deal is checked after sale, so its label replaces the sale label. A bonus
				// item below only sets the sale label when the pack is not a best deal.
				if (pos_new.bestDeal)
				{
					action = Lang.text("bank.best.deal");
					btns[i].findViewById(R.id.bank_button_buy).setBackgroundResource(R.drawable.bank_btn_red);
					btns[i].findViewById(R.id.bank_banner_best).setVisibility(View.VISIBLE);

                    int margin = (Lang.code == 1) ? 9 : 12;

					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) btns[i].findViewById(R.id.bank_text_action_rotated).getLayoutParams();
                    p.setMargins(margin, 9, 0, 0);
                    btns[i].findViewById(R.id.bank_text_action_rotated).setLayoutParams(p);
				}
				if (pos_new.artikulId > 0)
				{
					final ArtikulData art = ArtikulStorage.getArtikul(pos_new.artikulId);
					if (art != null)
					{
						btns[i].findViewById(R.id.bank_image_artifact).setVisibility(View.VISIBLE);
						LoaderImageView.LoaderImageViewToExist((ImageView) btns[i].findViewById(R.id.bank_image_artifact), art.getFullFileName());

						btns[i].findViewById(R.id.bank_image_artifact).setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								HashMap<String, Object> args = new HashMap<String, Object>();
								args.put("artikul", art);
								args.put("listener", null);
								args.put("goto_collection", true);
								DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, args, DialogManager.ShowPolicy.getDefaultTouchPolicy());
							}
						});

						RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) btns[i].findViewById(R.id.bank_button_text_layout).getLayoutParams();
						p.setMargins(-5, 25, 0, 0);

						if (!pos_new.bestDeal)
						{
							action = Lang.text("bank.sale");
							if (Lang.code == 1)
							{
								RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) btns[i].findViewById(R.id.bank_text_action_rotated).getLayoutParams();
								p1.setMargins(12, -8, 0, 0);
								btns[i].findViewById(R.id.bank_text_action_rotated).setLayoutParams(p1);
							}
							else
							{
								RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) btns[i].findViewById(R.id.bank_text_action_rotated).getLayoutParams();
								p1.setMargins(9, -7, 0, 0);
								btns[i].findViewById(R.id.bank_text_action_rotated).setLayoutParams(p1);
							}
							RelativeLayout.LayoutParams t = (RelativeLayout.LayoutParams) btns[i].findViewById(R.id.bank_layout_action).getLayoutParams();
							t.setMargins(0, 10, 0, 0);
							btns[i].findViewById(R.id.bank_layout_action).setLayoutParams(t);
							btns[i].findViewById(R.id.bank_banner).setVisibility(View.VISIBLE);
						}
					}
				}
				// The action ribbon is hidden when no label was chosen for this pack.
				btns[i].findViewById(R.id.bank_layout_action).setVisibility(action == null ? View.INVISIBLE : View.VISIBLE);
				if (action != null)
				{
					setTextToTextView(R.id.bank_text_action, btns[i], action, true);
				}
			}
	}
	
	/**
	 * Buy listeners go only to the containers in btns_new at this point, i.e. the twelve pack
	 * slots set up by initDialog.
	 */
	@Override
	protected void initListeners()
	{
		super.initListeners();
		
		findViewById(R.id.bank_img_moneytype).setOnClickListener(this);
		findViewById(R.id.bank_touch_zone).setOnClickListener(this);
		
		for (ViewGroup container : btns_new.values())
			container.findViewById(R.id.bank_button_buy).setOnClickListener(this);
	}
	
	/**
	 * Handles tab switches, the gold/silver toggle, buy taps and social logins. A buy tap is
	 * matched by comparing the tapped view with each container's buy button. In the GetJar view a
	 * matching tap returns without buying.
	 */
	@Override
	public void onClick(android.view.View view)
	{
        super.onClick(view);

		switch(view.getId())
		{
			case R.id.getjar_bank_tab_old_inactive:
				get_jar = VIEW_SIMPLE;
				changeGetJarTabs();
				break;
			case R.id.getjar_bank_tab_inactive:
				get_jar = VIEW_GET_JAR;
				changeGetJarTabs();
			default:
				break;
		}

		if (view.getId() == R.id.bank_img_moneytype || view.getId() == R.id.bank_touch_zone)
		{
			// Toggles between gold and silver; gems are always on the second row, so only the
			// first row changes.
			view_type = (view_type == VIEW_GOLD ? VIEW_SILVER : VIEW_GOLD);
			initButtons();

		}
		else 
		{
			if (get_jar == VIEW_SIMPLE)
			{
				for (BankPositionInfo bankPos : btns_new.keySet())
				{
					if (view == btns_new.get(bankPos).findViewById(R.id.bank_button_buy))
					{
						buy(bankPos);
						return;
					}
				}
			}
			else
			{
				for (BankPositionInfo bankPos : btns_new_gj.keySet())
				{
					if (view == btns_new_gj.get(bankPos).findViewById(R.id.bank_button_buy))
					{
						return;
					}
				}
			}

			if (view.getId() == R.id.bank_authorize_fb || view.getId() == R.id.bank_authotize_fb_layout)
			{
				if (!LiquidStorage.getActivity().facebook.isSessionValid())
                    LiquidStorage.getMapActivity().facebook.login(LiquidStorage.getMapActivity(), new FacebookConnector.AuthListener()
                    {
						@Override
						public void onAuthSucceed()
						{
							// A successful login raises the bonus by 0.1, saves it, reloads the
							// pack table so amounts include it and rebuilds the dialog.
							multAddtion += 0.1;
							UserSettingsStorage.get().setSetting("bankPurchaseAddition", String.valueOf(0.1));
							BankWindow.parsePositions(true);
							initDialog();
						}
						
						@Override
						public void onAuthFail(String error)
						{
							Log.d("fb|BankWindow", "onAuthFail error=" + error);
						}
					});
			}
			else if (view.getId() == R.id.bank_authorize_twitter || view.getId() == R.id.bank_authorize_twitter_layout)
			{

				TwitterConnector twitterConnector = new TwitterConnector(LiquidStorage.getActivity());
				twitterConnector.login(new TwitterDialogListener()
										   {
											   @Override
											   public void onTwitterError()
											   {

											   }

											   @Override
											   public void onError()
											   {

											   }

											   @Override
											   public void onComplete(Bundle values)
											   {
												   multAddtion += 0.1;
												   UserSettingsStorage.get().setSetting("bankPurchaseAddition", String.valueOf(0.1));
												   BankWindow.parsePositions(true);
												   initDialog();
											   }

											   @Override
											   public void onCancel()
											   {

											   }
										   }
				);

			}
		}
	}

	/**
	 * Starts the store purchase flow for the pack, passing its product id, price, total amount
	 * (amount plus add) and bonus item id. The balance is credited later by purchase.
	 */
	private void buy(BankPositionInfo bankPos)
	{
		String product_id = bankPos.inappName;

		Log.d("BankWindow|buy", product_id);

		BillingManager billingManager = BillingManager.get();
		billingManager.tryPurchaseInApp(product_id, bankPos.price, bankPos.amount + bankPos.add, bankPos.artikulId);
	}
	
	/**
	 * Result of purchase: amount is display text such as "100+20", and artikulId is the bonus item
	 * id as text, "0" when there is none.
	 */
	public static class PurchasePairKolyan
	{
		public String amount;
		public String artikulId;
	}
}
