/*
 * Message dialog announcing the daily bonus. prepare adds up the coin amounts from the "money"
 * parameter, shows the total, and drops that many coins at the camera centre on the current drop
 * layer. When "artifacts_add" holds items, each one is listed with its green change count and
 * dropped on the map. The whole parameter map is then passed to
 * BaseCommand.addToInventoryAndRemove.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BaseCommand;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.MapDropItemManager;

import java.util.ArrayList;
import java.util.HashMap;

public class DailyBonusWindow extends MessageDialog 
{

	public DailyBonusWindow(Context context, HashMap<String, Object> params) 
	{
		super(context, params);		
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void prepare() {
		// These fields are set after super.prepare(), so they override whatever it assigned.
		super.prepare();
		
		cancel = null;
		
		title = Lang.text("dailyBonus.header");		
		ok = Lang.text("dailyBonus.btnThanks");
		
		// Reads the "money" parameter, which must be present; for example, amounts 50 and 25 give
		// cntCoin 75, which appears in the message and is also dropped as money.
		ArrayList<LevelUpCommand.MoneyData> moneyList = (ArrayList<LevelUpCommand.MoneyData>) _params.get("money");
		
		int cntCoin = 0;
		for(int i = 0; i < moneyList.size(); i++){
			cntCoin += moneyList.get(i).amount;
		}
		
		message = String.format(Lang.text("dailyBonus.youGot"), cntCoin);		
		
		avatarImagePath = "gfx/images/data/artifacts/Item_Gold_2.png";
	
		MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), MapActivity.getCenterCamera(), MapDropItemManager.TYPE_MONEY, cntCoin, null, true);
		
		HashMap<Integer, InventoryData> invAdd = (HashMap<Integer, InventoryData>)_params.get("artifacts_add");
		
		// The item row and the inventory update happen only for a non-null, non-empty map;
		// otherwise the scroll area keeps its default visibility.
		if (null != invAdd && !invAdd.isEmpty())
		{				
			findViewById(R.id.items_scroll).setVisibility(View.VISIBLE);
			LinearLayout itemsLayout = (LinearLayout)findViewById(R.id.room_items_scroll_layout);			
			for (InventoryData i : invAdd.values())
			{
				ItemOut out = new ItemOut(mContext, i.getArtikul().getFullFileName(), 0);
				
				// Shows each item's cntChange in green without the count background.
				out.setCount(i.cntChange, R.color.green);
				out.removeCountBkg();
				itemsLayout.addView(out);									
			}
			
			// Copies the map's values into a list, the form addInvAdded takes.
			ArrayList<InventoryData> invAddToDrop = new ArrayList<InventoryData>();
			invAddToDrop.addAll(invAdd.values());
		
			if (null != invAddToDrop)
				MapDropItemManager.addInvAdded(invAddToDrop, GameObjectManager.get().getCurrentDropLayer(), MapActivity.getCenterCamera(), true, false);
			
			// Hands over the whole parameter map, not just the items, for inventory processing.
			BaseCommand.addToInventoryAndRemove(_params);								
		}									
		
	}	
	
}
