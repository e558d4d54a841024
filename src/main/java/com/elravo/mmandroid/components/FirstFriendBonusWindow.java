/*
 * Shows the reward popup for a friend-visit bonus and applies that bonus in the same constructor,
 * so building the window is what grants the reward. The constructor fills the static texts,
 * records the achievement goal, asks Bonus.bonus_apply for the result map, and reads money,
 * experience, a possible level-up and added items out of that map. These values feed the on-screen
 * numbers, the item row, the player's inventory and the drop animations over the map. The OK
 * button only closes the window.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

public class FirstFriendBonusWindow extends BaseWindow
{	
	public FirstFriendBonusWindow(final Context context) {
		super(context);
		LayoutInflater factory = (LayoutInflater)LiquidStorage.getCurrentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = factory.inflate(R.layout.dialog_receive_gift, null,true);
		MiscFuncs.scaleAll(layout);
		setContentView(layout);
		TextView item_header=(TextView)findViewById(R.id.item_header);		
		item_header.setText(Lang.text("wnd.friendbonus.header"));
		item_header.setTypeface(MapActivity.fgDemiCond);
		TextView gift_flavor=(TextView)findViewById(R.id.gift_flavor);		
		// The format string gets the visited user's name from OtherUserStorage as its only
		// argument.
		gift_flavor.setText(String.format(Lang.text("friendbonus.casual.visit"), OtherUserStorage.getName()));
		gift_flavor.setTypeface(MapActivity.fgDemiCond);
		// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size is 17 raw pixels, not scaled sp.
		gift_flavor.setTextSize(0, 17);
		TextView gifts_header=(TextView)findViewById(R.id.gifts_header);
		gifts_header.setText(Lang.text("wnd.friendbonus.get"));
		gifts_header.setTypeface(MapActivity.fgDemiCond);
		TextView gifts_exp_txt=(TextView)findViewById(R.id.gifts_exp_txt);
		gifts_exp_txt.setText(Lang.text("orw.exp"));
		gifts_exp_txt.setTypeface(MapActivity.fgDemiCond);
		TextView gifts_money_txt=(TextView)findViewById(R.id.gifts_money_txt);
		gifts_money_txt.setText(Lang.text("orw.money"));
		gifts_money_txt.setTypeface(MapActivity.fgDemiCond);
		
		// The goal is reported with an empty string and a count of 1 before the bonus is applied,
		// once for each construction of this window.
		AchievCommand.checkAchiev(AchievGoalData.GoalTypes.FRIEND_VISIT_BONUS.value,"",1);
		// Both stay 0 when the bonus map lacks the matching key; the window then shows 0 and
		// spawns zero-amount drops.
		int money=0;
		int exp=0;
		// The returned map is read by key: "money" and "skill_new" hold lists, and "levelup" holds
		// a single LevelUpData. The whole map is also handed to InventoryCollection for items.
		HashMap<String,Object> bonus = Bonus.bonus_apply(SettingStorage.FRIEND_BONUS_ID);
		
		if (bonus.containsKey("money")){
			ArrayList<LevelUpCommand.MoneyData> moneyAr = (ArrayList<LevelUpCommand.MoneyData>)(bonus.get("money"));
			// Only the first entry of the list is used: for money entries of 50 and 20, the window
			// shows 50.
			money = moneyAr.get(0).amount; 
		}
		
		if (bonus.containsKey("skill_new")){
			ArrayList<LevelUpCommand.SkillData> skillData = (ArrayList<LevelUpCommand.SkillData>)(bonus.get("skill_new"));
			// Experience comes from valueChange of the first skill change, which is the amount
			// gained rather than a total.
			exp = skillData.get(0).valueChange;
		}
		
		if (bonus.containsKey("levelup")) {
			LevelUpCommand.LevelUpData lvlData = (LevelUpCommand.LevelUpData)bonus.get("levelup");
			UserStorage.checkLevelUp(lvlData);
 		}
		
		TextView gifts_money_num=(TextView)findViewById(R.id.gifts_money_num);
		gifts_money_num.setText(Integer.toString(money));
		gifts_money_num.setTypeface(MapActivity.fgDemiCond);
		TextView gifts_exp_num=(TextView)findViewById(R.id.gifts_exp_num);
		gifts_exp_num.setText(Integer.toString(exp));
		gifts_exp_num.setTypeface(MapActivity.fgDemiCond);
		
		LinearLayout removes_layout=(LinearLayout)findViewById(R.id.removes_layout);
		InventoryCollection invUpdate = new InventoryCollection(bonus);
		// Each added item gets its own icon with its count change in red. When nothing was added,
		// the content pane's minimum height is set to 10 instead.
		if(invUpdate != null && invUpdate.pAdded.size() > 0){
			for (int i = 0; i < invUpdate.pAdded.size(); i++) {
				ItemOut item = new ItemOut(mContext,invUpdate.pAdded.get(i).getArtikul().getFullFileName(),0);
				item.setCount(invUpdate.pAdded.get(i).cntChange, R.color.red);
				item.removeCountBkg();
				removes_layout.addView(item);
			}
		} else {
			LinearLayout content_pane = (LinearLayout)findViewById(R.id.content_pane);
			if (content_pane != null){
				content_pane.setMinimumHeight(10);
			}
		}
		// The inventory is updated only after pAdded has been read to build the icons.
		invUpdate.addToInventory(false);
		
		// Money, experience and the added items are spawned as drops at the current camera centre
		// on the active drop layer, using the same values shown in the window.
		MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), MapActivity.getCenterCamera(),MapDropItemManager.TYPE_MONEY, money, null, true);
		MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), MapActivity.getCenterCamera(),MapDropItemManager.TYPE_EXP, exp, null, true);
		MapDropItemManager.addInvAdded(invUpdate.pAdded, GameObjectManager.get().getCurrentDropLayer(), MapActivity.getCenterCamera(),  true, false);
		
		Button bttn_ok=(Button)findViewById(R.id.bttn_ok);		
		bttn_ok.setText(Lang.text("btn.friendbonus"));
		bttn_ok.setTypeface(MapActivity.fgDemiCond);
		bttn_ok.setTextSize(0, 16);
		bttn_ok.setPadding(0, -5, 0, 0);
		// Closing only dismisses; the reward was already applied in the constructor.
		bttn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	
}
