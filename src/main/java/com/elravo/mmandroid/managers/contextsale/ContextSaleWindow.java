/*
 * Purchase dialog for a context ad, reusing the InAppPurchaseWindow layout and its contextAdData
 * field. initText fills the texts and the image from the ad. onPurchase checks the balance against
 * the cost and reports the payment to the server, then lowers the local balance and logs the sale.
 * After that it applies the ad's bonus to the inventory and closes the window.
 */
package com.elravo.mmandroid.managers.contextsale;

import android.content.Context;
import android.util.Log;

import com.elravo.mmandroid.billing.inapp.InAppPurchaseWindow;
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.BonusItemInfoDialog;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.HashMap;

public class ContextSaleWindow extends InAppPurchaseWindow implements BonusItemInfoDialog.OnBuyItemListener
{
	

	public ContextSaleWindow(Context context, HashMap<String, Object> options)
	{
		super(context, options);
	}
	
	@Override
	protected void initText()
	{
		// headline, leftpart and rightpart are Lang keys, not display text.
		title.setText(Lang.text(contextAdData.headline));
		percent.setText(Lang.text(contextAdData.leftpart));
		descr.setText(Lang.text(contextAdData.rightpart));
		currCount.setText("");
		
		btnText.setText(Lang.text("bank.for")+" " + contextAdData.cost);
		
		imageArtikulId = contextAdData.artikulId;
	}
	
	@Override
	protected void onPurchase()
	{
		Log.d("inapp", "ContextSaleWindow"+"|"+ "onPurchase artikulId = " + contextAdData.artikulId + " price = " + contextAdData.cost);
		
		int price = contextAdData.cost;
		int payAft = price;
		// A cost above realMoneyControl() opens dialog 31 with the OVER policy, charges nothing
		// and leaves this window open; a cost equal to the balance is allowed.
		if (price > UserStorage.realMoneyControl())
		{
			DialogManager.getInstance().showDialog(31, null, 
					DialogManager.ShowPolicy.OVER, false);
		}
		else
		{
			
	        // A negative amount debits the payment; the local balance then drops by the same
	        // amount, so a balance of 100 and a cost of 30 leaves 70.
	        User.user_make_payment(2, -payAft);
	        
	        UserStorage.setRealMoney(UserStorage.getRealMoney() - payAft);

			UserStorage.sendDevToDevItemPurchase(("context_ad_"+((ContextAdData)contextAdData).id), 
					"context_ad", 1, payAft, 2);
			
			UserEventData.UserEventStorage.get().gemItemBoughtOnContextSale(((ContextAdData)contextAdData).id, contextAdData.artikulId, contextAdData.cost);
			
	        
	        // The bonus is applied only for a positive bonusId; otherwise an error message is
	        // shown, while the charge above still stands and the window still closes.
	        if (contextAdData.bonusId > 0)
	        {
		        HashMap<String, Object> outBonus =  Bonus.bonus_apply(contextAdData.bonusId);

				// A null or empty bonus result adds nothing to the inventory.
				if (outBonus != null && !outBonus.isEmpty())
				{
		            InventoryCollection invUpdate = new InventoryCollection(outBonus);
		            invUpdate.addToInventory(false);
				}
	        }
	        else
	        {
	        	MessageBox.showMessage("Ошибка!", "contextAdData.bonusId="+contextAdData.bonusId+" для " + "contextAdData.id=" + ((ContextAdData)contextAdData).id+" "+ contextAdData.headline);
	        }

	        this.dismiss();
		}
	}

	/**
	 * Buys one unit of the artikul chosen in a BonusItemInfoDialog and reports it as handled.
	 */
	@Override
	public boolean onItemBuy(BonusItemInfoDialog dialog, ArtikulData item)
	{
		BuyCommandData data = new BuyCommandData(item.id, 1, false);
		new BuyListCommand().tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(), data, null);
	
		return true;
	}

}
