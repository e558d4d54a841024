/*
 * A message dialog for missing energy, or missing stamina when the flag is set. prepare builds
 * localized keys from the prefix "nsw" or "new" and picks the OK label by checking whether the
 * inventory holds a matching restore item. onOK first tries the in-app purchase window and falls
 * back to the mini store dialog.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.HashMap;

public class NeedEnergyStaminaWindow extends MessageDialog {
	private boolean isStamina = false;
		
	public NeedEnergyStaminaWindow(Context context, HashMap<String, Object> params, boolean stamina) {
		super(context, params);
		isStamina = stamina;
	}
	
	private boolean hasItem() {
		boolean res = false;
		for(InventoryData invData_it: InventoryStorage.getInventoryVector()) {
			// && binds tighter than ||, so this reads as: energy mode with an energetic item, or
			// stamina mode with an energetic-strength item.
			if(!isStamina && invData_it.getArtikul().typeId == ArtikulStorage.ARTIFACT_TYPE_ENERGETIC || isStamina && invData_it.getArtikul().typeId == ArtikulStorage.ARTIFACT_TYPE_ENERGETIC_STRENGTH) {
				res = true;
				break;
			}
		}
		return res;
	}
	
	@Override
	protected void prepare() {
		cancel = null;
		String pref;
		if(isStamina) pref = "nsw";
		else pref = "new";
		// Only energy mode on a cellar map uses the cellar variants. Energy elsewhere gives
		// "new.header" and "new.flavor_eat", and stamina always gives "nsw.header" and
		// "nsw.flavor".
		title = Lang.text(pref + ".header" + ((LiquidStorage.isOnCellarMap() && !isStamina)?"_cellar":""));
		message = Lang.text(pref + ".flavor" + ((LiquidStorage.isOnCellarMap() && !isStamina)?"_cellar":((isStamina)?"":"_eat")));
		// With a matching item the label is "nsw.eat" or "new.eat". Without one, both modes use
		// "new.to_shop".
		ok = Lang.text((hasItem())?(pref + ".eat"):"new.to_shop");
	}
	
	@Override
	protected void onOK() {
		// The purchase type is ENERGY in both modes. If the in-app window is not shown, the mini
		// store opens at once. If it is shown and then closes without success, the listener opens
		// the mini store.
		if((!InAppPurchaseManager.getInstance().tryToShowInAppWindow(InAppPurchaseManager.InAppPurchaseType.ENERGY, new InAppPurchaseManager.IOnCloseInAppListener() {
			
			@Override
			public void onCloseWindow(boolean success) {
				if(!success) {
					// Posting to the main looper makes the dialog call run on the UI thread,
					// whichever thread delivers the callback.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							HashMap<String, Object> options = new HashMap<String, Object>();
							options.put("isStamina", isStamina);
							DialogManager.getInstance().showDialog(DialogManager.DIALOG_MINI_STORE, options, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
						}
					});
				}
			}
		}))) {
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("isStamina", isStamina);
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_MINI_STORE, options, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
		}

		// The dialog is dismissed in every branch, right after the follow-up window is requested
		// or scheduled.
		dismiss();
	}
	
}
