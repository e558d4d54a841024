/*
 * Decides when to offer an in-app purchase window, opens it, and grants the reward after a
 * purchase. checkInApp filters one type's offers by floor, level, timing and a random roll, saves
 * the chosen offer in the user's record and raises a per-type show flag. tryToShowInAppWindow
 * consumes that flag and calls showInApp, which resets the purchase params, resolves the offer by
 * name and hands it to InAppPurchaseWindow. After payment, giveBonusFromInAppPurchase reads the
 * InAppParam registered for the product id and applies the reward for its type. checkInApp does
 * nothing until InAppPurchaseStorage.init has enabled the manager.
 */
package com.elravo.mmandroid.billing.inapp;

import android.graphics.Point;
import android.util.Log;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.billing.api3.BillingManager;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.BankWindow;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.bonuspack.BonusPackEventsManager;
import com.elravo.mmandroid.managers.dragon.DragonManager;
import com.elravo.mmandroid.managers.payconvertinnap.PayConvertInappManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class InAppPurchaseManager {
	
	public static final String TAG = "inapp";
	
	public static final int INAPP_CHANCE_DEFAULT = 20;
	public static final int INAPP_TIMEOUT_DEFAULT = 86400;
	/**
	 * Artifacts granted per master level for PREREQUISITE rewards: masterLevel 3 yields 3 * 60 =
	 * 180.
	 */
	public static final int PREREQUISITE_COEFF = 60;
	public static final int SALE_PERCENT = 50;
	
	
	/**
	 * Per-purchase context stored under the product id through addParamForPurchase and read by
	 * giveBonusFromInAppPurchase. Only PREREQUISITE uses artikulId and masterLevel.
	 */
	public static class InAppParam {
		public InAppPurchaseType inAppType;
		public int artikulId;
		public int masterLevel;
		
		public InAppParam() {
			
		}
		
		public InAppParam(InAppPurchaseType inAppType, int artikulId, int masterLevel) {
			this.inAppType = inAppType;
			this.artikulId = artikulId;
			this.masterLevel = masterLevel;
		}
	}
	
	/**
	 * Keyed by product id. Every showInApp call empties it, so params added before a window opens
	 * are discarded.
	 */
	private HashMap<String, InAppParam> productParams;
	
	private static InAppPurchaseManager instance;
	
	public static InAppPurchaseManager getInstance() {
		if (instance == null) {
			instance = new InAppPurchaseManager();
		}
		return instance;
	}

	private InAppPurchaseManager() {
		productParams = new HashMap<String, InAppPurchaseManager.InAppParam>();
	}
	
	/**
	 * typeID matches the type_id field of the parsed offers. productID is the whole name for
	 * ENERGY and a prefix for PREREQUISITE and SALE, where showInApp appends the master level or
	 * the sale step.
	 */
	public static enum InAppPurchaseType {
		PREREQUISITE(1, "com.elravo.mmandroid.roomreq"), 
		ENERGY(2, "com.elravo.mmandroid.energetic"), 
		SALE(3, "com.elravo.mmandroid.level"),
		BONUS_PACK(4, "com.elravo.mmandroid.inapp"),
		DRAGON(5, "com.elravo.mmandroid.dragon"),
		PAY_CONVERT(6,"com.elravo.mmandroid.convert");
		
		public int typeID;
		public String productID; /** + id, если нужно*/
		
		InAppPurchaseType(int typeID, String productID) {
			this.typeID = typeID;
			this.productID = productID;
		}
	}
	
	/**
	 * Fixed prices keyed by full product name: room requirement suffixes 1 to 5 and level sale
	 * suffixes 1 to 3.
	 */
	public static HashMap<String, Double> inAppPrices  = new HashMap<String, Double>();
	
	static {
		inAppPrices.put("com.elravo.mmandroid.roomreq1", 2.99);
		inAppPrices.put("com.elravo.mmandroid.roomreq2", 5.99);
		inAppPrices.put("com.elravo.mmandroid.roomreq3", 8.99);
		inAppPrices.put("com.elravo.mmandroid.roomreq4", 11.99);
		inAppPrices.put("com.elravo.mmandroid.roomreq5", 14.99);
		inAppPrices.put("com.elravo.mmandroid.energetic", 11.99);
		inAppPrices.put("com.elravo.mmandroid.level1", 4.99);
		inAppPrices.put("com.elravo.mmandroid.level2", 2.99);
		inAppPrices.put("com.elravo.mmandroid.level3", 1.49);
	}
	

	public static int INAPP_TIMEOUT = 86400;
	public static int INAPP_CHANCE = 20;
	
	/**
	 * Set by InAppPurchaseStorage.init. It is true after a fully read list and false when an
	 * element could not be read.
	 */
	private boolean enable = false;

	public void setEnable(boolean isEnable) {
		enable = isEnable;
	}
	
	public boolean isEnable() {
		return enable;
	}

	/**
	 * True only when the user has a saved SALE record and an active SALE offer of the same name
	 * whose activeTime window since lastShowTime is still open. Example: lastShowTime 1000 and
	 * activeTime 3600 keep the sale active while the system time is below 4600.
	 */
	public boolean isSaleActive() {
		UserInAppPurchaseData userInappData = UserInAppPurchaseData.UserInAppPurchaseStorage.get().itemByUniqueIndex(InAppPurchaseType.SALE.typeID);
		ArrayList<InAppPurchaseData> inappDataList = InAppPurchaseData.InAppPurchaseStorage.getInstance().getInAppList(InAppPurchaseType.SALE.typeID);
		if (userInappData != null) {
			for (InAppPurchaseData inappData : inappDataList) {
				if (inappData.active && inappData.productId.equals(userInappData.productId)) {
					if (userInappData.lastShowTime + inappData.activeTime > MiscFuncs.getSystemTime()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	

	/**
	 * inAppForShow holds the one-shot flag per type that checkInApp sets and tryToShowInAppWindow
	 * consumes. callbacks keeps the last listener passed for each type.
	 */
	private HashMap<InAppPurchaseType, Boolean> inAppForShow = new HashMap<InAppPurchaseType, Boolean>();
	private HashMap<InAppPurchaseType, IOnCloseInAppListener> callbacks = new HashMap<InAppPurchaseType, IOnCloseInAppListener>();
	
	/**
	 * Walks one type's offers in list order and takes the first that passes every filter. The flag
	 * is reset to false first, so a pass where nothing qualifies cancels an earlier pending show.
	 */
	public void checkInApp(InAppPurchaseType inAppType) {
		if (enable) {
			ArrayList<InAppPurchaseData> inAppList = InAppPurchaseData.InAppPurchaseStorage.getInstance().getInAppList(inAppType.typeID);
			UserInAppPurchaseData userInappData = UserInAppPurchaseData.UserInAppPurchaseStorage.get().itemByUniqueIndex(inAppType.typeID);
			
			inAppForShow.put(inAppType, false);
			// One roll in 0..99 is shared by every offer in this pass. An offer passes when the
			// roll is below its chance, so chance 20 lets rolls 0 to 19 through, about one call in
			// five.
			int chance = new Random().nextInt(100);
			// A fresh record is used when the user has none; it is saved only if an offer is
			// chosen.
			if (userInappData == null) {
				userInappData = new UserInAppPurchaseData();
			}
			for (InAppPurchaseData inappData : inAppList) {
				// floorId 1 offers appear only off the cellar map and 3 only on it. 2, or any
				// other value, appears on both.
				if ((LiquidStorage.isOnCellarMap() && inappData.floorId == 1) || (!LiquidStorage.isOnCellarMap() && inappData.floorId == 3)) {
					continue;
				}
				if (!inappData.active) {
					continue;
				}
				// Waits out periodTime since the last show. With lastShowTime 1000 and periodTime
				// 86400, the offer can pass again only once the system time exceeds 87400.
				if (userInappData.lastShowTime + inappData.periodTime >= MiscFuncs.getSystemTime()) {
					continue;
				}
				if (UserStorage.getLevel() < inappData.level) {
					continue;
				}
				if (chance >= inappData.chance) {
					continue;
				}
				// Also blocks while the last shown offer is still inside an activeTime window,
				// measured with this offer's activeTime.
				if (userInappData.lastShowTime + inappData.activeTime >= MiscFuncs.getSystemTime()) {
					continue;
				}
				
				if (inAppType == InAppPurchaseType.SALE) {
					// Sales only move upward: once a sale level is saved, offers at that level or
					// below are skipped. Each chosen sale raises step by one, and showInApp
					// appends step to the SALE prefix.
					if (userInappData.level > 0 && userInappData.level >= inappData.level) {
						continue;
					}
					userInappData.step++;
				}
				// The chosen offer replaces the user's record for this type. The current time
				// becomes the new lastShowTime that later period and active checks measure from.
				userInappData.typeId = inAppType.typeID;
				userInappData.productId = inappData.productId;
				userInappData.lastShowTime = MiscFuncs.getSystemTime();
				userInappData.level = inappData.level;
				UserInAppPurchaseData.UserInAppPurchaseStorage.get().save(userInappData);
				inAppForShow.put(inAppType, true);
				break;
			}
		}
	}

	
	public void addParamForPurchase(String productId, InAppParam param) {
		productParams.put(productId, param);
	}
	
	public void removeParamForPurchase(String productId) {
		productParams.remove(productId);
	}
	
	public void clearParamForPurchase() {
		productParams.clear();
		productParams = new HashMap<String, InAppPurchaseManager.InAppParam>();
	}
	
	/**
	 * Substring test against every type's productID, so full names made of a prefix plus a suffix
	 * also match.
	 */
	public boolean isInAppPurchase(String productId) {
		return productId.contains(InAppPurchaseType.ENERGY.productID)
				|| productId.contains(InAppPurchaseType.PREREQUISITE.productID)
				|| productId.contains(InAppPurchaseType.SALE.productID)
				|| productId.contains(InAppPurchaseType.BONUS_PACK.productID)
				|| productId.contains(InAppPurchaseType.DRAGON.productID)
				|| productId.contains(InAppPurchaseType.PAY_CONVERT.productID);
	}
	
	/**
	 * Returns null without granting anything when no param is registered for productId, or when
	 * the storage has no offer of that type with that exact name. The pay flag is then not set
	 * either. Otherwise it applies the reward for the param's type, fills artikulId and amount for
	 * the caller, and marks the user as paying.
	 */
	public BankWindow.PurchasePairKolyan giveBonusFromInAppPurchase(String productId) {
		InAppParam inAppParam = productParams.get(productId);
		if (inAppParam == null) {
			Log.e(TAG, "InAppPurchaseManager|giveBonusFromInAppPurchase - bad param");
			return null;
		}
		final InAppPurchaseType inAppType = inAppParam.inAppType;
		InAppPurchaseData inappData = InAppPurchaseData.InAppPurchaseStorage.getInstance().getInApp(inAppType.typeID, productId);
		int artikulId = 0;
		if (inappData == null) {
			return null;
		}
		BankWindow.PurchasePairKolyan result = new BankWindow.PurchasePairKolyan();
		if (inAppType == InAppPurchaseType.ENERGY) {
			// Grants the offer's bonus package, then fills energy to its maximum. The grant
			// happens here, while the drop animation is posted to run later on the UI thread.
			HashMap<String, Object> bonus = Bonus.bonus_apply(inappData.bonusId);
			final InventoryCollection invUpdate = new InventoryCollection(bonus);
			invUpdate.addToInventory(false);
			
			UserStorage.setEnergy(UserStorage.getEnergyMax());
			LiquidStorage.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Point p = MapActivity.getCenterCamera();
					MapDropItemManager.addInvAdded(invUpdate.pAdded, GameObjectManager.get().getCurrentDropLayer(), p, true, false);
				}
			});
			
			result.artikulId = Integer.toString(inappData.bonusId);
			result.amount = "1";
		} else if (inAppType == InAppPurchaseType.PREREQUISITE) {
			artikulId = inAppParam.artikulId;
			int count = inAppParam.masterLevel * PREREQUISITE_COEFF;
			HashMap<String, Object> add = new HashMap<String, Object>();
			add.put("artifacts_add", Artifact.artifact_create(artikulId, count));
			final InventoryCollection ic = new InventoryCollection(add);
			ic.addToInventory(false);
			LiquidStorage.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Point p = MapActivity.getCenterCamera();
					MapDropItemManager.addInvAdded(ic.pAdded, GameObjectManager.get().getCurrentDropLayer(), p, true, false);
				}
			});
				
			result.artikulId = Integer.toString(artikulId);
			result.amount = "1";
		} else if (inAppType == InAppPurchaseType.SALE) {
			// currencyType 3 adds silver directly. 2 pays gems and any other value pays gold
			// through user_make_payment; a failed payment is only logged, and the purchased total
			// is still raised by currencyValue.
			boolean isGems = inappData.currencyType == 2;
			boolean isSerebro = inappData.currencyType==3;
			
			if (isSerebro) {
				 UserStorage.getMoneyManager().addSerebro(inappData.currencyValue);
				 UserStorage.sendDevToDevMoneyPurchased("SILVER", inappData.currencyValue);
			}
			else {
				if (!User.user_make_payment(isGems ? 2 : 1, inappData.currencyValue)) {
					Log.e("GetJarSDKManager|processPosition", "Cant make payment");
				}
				if( isGems )
				{
					UserStorage.setRealMoneyPurchased(UserStorage.getRealMoney() + inappData.currencyValue);
					UserStorage.sendDevToDevMoneyPurchased("DIAMOND", inappData.currencyValue);
				}
				else
				{
					UserStorage.setMoneyPurchased(UserStorage.getMoney() + inappData.currencyValue);
					UserStorage.sendDevToDevMoneyPurchased("GOLD", inappData.currencyValue);
				}
			}
			// Currency rewards carry no item; amount reports the currency granted.
			result.artikulId = null;
			result.amount = Integer.toString(inappData.currencyValue);
		} else if (inAppType == InAppPurchaseType.BONUS_PACK) {
			HashMap<String, Object> bonus = Bonus.bonus_apply(inappData.bonusId);
			final InventoryCollection invUpdate = new InventoryCollection(bonus);
			invUpdate.addToInventory(false);
			LiquidStorage.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Point p = MapActivity.getCenterCamera();
					MapDropItemManager.addInvAdded(invUpdate.pAdded, GameObjectManager.get().getCurrentDropLayer(), p, true, false);
				}
			});
			result.artikulId = Integer.toString(inappData.bonusId);
			result.amount = "1";
			// A bought bonus pack ends the running bonus pack events.
			BonusPackEventsManager.get().eventsStop();
		} else if (inAppType == InAppPurchaseType.DRAGON) {
			DragonManager.get().dragonBought();
			result.artikulId = Integer.toString(inappData.bonusId);
			result.amount = "1";
		} else if (inAppType == InAppPurchaseType.PAY_CONVERT) {
			HashMap<String, Object> bonus = Bonus.bonus_apply(inappData.bonusId);
			final InventoryCollection invUpdate = new InventoryCollection(bonus);
			invUpdate.addToInventory(false);
			// Money entries are summed by moneyType: 1 into coins, 3 into silver, anything else
			// into gold. Each non-zero sum is dropped at the camera centre on the calling thread,
			// while the inventory drop is posted to the UI thread.
			if (bonus.containsKey("money")) {
				ArrayList<LevelUpCommand.MoneyData> resMoney = (ArrayList<LevelUpCommand.MoneyData>) bonus.get("money");
				int coins = 0;
				int gold = 0;
				int silver = 0;
				for (int i = 0; i < resMoney.size(); i++) {
					if (resMoney.get(i).moneyType == 1) {
						coins += resMoney.get(i).amount;
					} else if (resMoney.get(i).moneyType == 3) {
						silver += resMoney.get(i).amount;
					} else {
						gold += resMoney.get(i).amount;
					}
				}
				Point p = MapActivity.getCenterCamera();
				if (silver > 0) {
					MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, 9, silver, null, true);
				}
				if (coins > 0) {
					MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, 1, coins, null, true);
				}
				if (gold > 0) {
					MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, 2, gold, null, true);
				}
			}
			LiquidStorage.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Point p = MapActivity.getCenterCamera();
					MapDropItemManager.addInvAdded(invUpdate.pAdded, GameObjectManager.get().getCurrentDropLayer(), p, true, false);
				}
			});
			result.artikulId = Integer.toString(inappData.bonusId);
			result.amount = "1";
			PayConvertInappManager.get().eventsStop();
		}
		// Every type reaches this line once an offer was found, so any granted purchase marks the
		// user as having paid.
		UserSettingsData.UserSettingsStorage.get().setPayFlag();
		return result;
	}
	
	
	public boolean tryToShowInAppWindow(InAppPurchaseType inAppType, IOnCloseInAppListener callback) {
		return tryToShowInAppWindow(inAppType, 0, 0, callback);
	}
	
	/**
	 * Stores the callback even when nothing is shown, so a later show for this type uses it. A
	 * window opens only when checkInApp raised the flag and billing supports in-app items. The
	 * flag is then cleared, so each successful check yields at most one window.
	 */
	public boolean tryToShowInAppWindow(InAppPurchaseType inAppType, int artikulId, int masterLevel, IOnCloseInAppListener callback) {
		boolean shown = false;
		callbacks.put(inAppType, callback);
		Boolean show = inAppForShow.get(inAppType);
		if (show != null && show && BillingManager.get().isBillingSupported("inapp")) {
			// The product suffix is one-based. masterLevel 0 selects
			// "com.elravo.mmandroid.roomreq1".
			showInApp(inAppType, artikulId, masterLevel + 1);
			inAppForShow.put(inAppType, false);
			shown = true;
		}
		return shown;
	}
	
	/**
	 * Resets purchase params, then resolves the offer by name. PREREQUISITE appends masterLevel
	 * and also passes artikul_id and master_level to the window; ENERGY uses the bare name; SALE
	 * uses the saved step. Any other type, or a name with no parsed offer, opens no window.
	 */
	private void showInApp(InAppPurchaseType inappType, int artikulId, int masterLevel) {
		IOnCloseInAppListener callback = callbacks.get(inappType);
		final HashMap<String, Object> options = new HashMap<String, Object>();
		if (callback != null) {
			options.put("callback", callback);
		}
		InAppPurchaseData inappData = null;
		this.clearParamForPurchase();
		switch(inappType) {
		case PREREQUISITE:
			inappData = InAppPurchaseData.InAppPurchaseStorage.getInstance().getInApp(inappType.typeID, inappType.productID + masterLevel);
			options.put("artikul_id", artikulId);
			options.put("master_level", masterLevel);
			break;
		case ENERGY:
			inappData = InAppPurchaseData.InAppPurchaseStorage.getInstance().getInApp(inappType.typeID, inappType.productID);
			break;
		case SALE:
			UserInAppPurchaseData userInappData = UserInAppPurchaseData.UserInAppPurchaseStorage.get().itemByUniqueIndex(inappType.typeID);
			// The name is the prefix plus the saved step. Example: step 2 gives
			// "com.elravo.mmandroid.level2".
			inappData = InAppPurchaseData.InAppPurchaseStorage.getInstance().getInApp(inappType.typeID, inappType.productID + userInappData.step);
			break;
		default:
			break;
		}
		
		if (inappData != null) {
			options.put("inapp_data", inappData);
			InAppPurchaseWindow.tryOpenInAppPurchaseWindow(options);
		}
	}
	
	/**
	 * Handed to the window under the "callback" option.
	 */
	public static interface IOnCloseInAppListener {
		public void onCloseWindow(boolean result);
	}
}
