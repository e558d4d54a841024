/*
 * A window for a map artefact that grants a timed bonus, with a Christmas tree and a jukebox set
 * up here. The constructor finds the views and looks up the user's record for the artefact. init
 * then either shows the bonus as ready or starts a countdown. The red button collects a ready
 * bonus and closes, the buy button spends diamonds to skip the wait, and cancelling also collects.
 * bonusState is shared by these paths, and giveBonus stamps and saves lastBonusTime.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserMapArtefactData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.Timer;

import java.util.HashMap;

public class NewYearBonusWindow extends AmuletWindow implements DialogInterface.OnCancelListener {
	private LinearLayout buyBtnBonus;
	private TextView speedUpText;
	private TextView speedUpPriceText;
	private LinearLayout timerContainer;
	private TextView TextTimer, time, info;
	
	private UserMapArtefactData userMapArt;
	private MapArtefactData mapArtData;
	
	private Timer timer;

	private boolean bonusState = false;
	
	public NewYearBonusWindow(Context context, HashMap<String, Object> options) {
		// Uses the map activity as context, not the context argument.
		super(LiquidStorage.getMapActivity());
		
		View layout = setContent(R.layout.dialog_bonus_new_year);
		info = (TextView) layout.findViewById(R.id.info_bonus_new_year);
		
		buyBtnBonus = (LinearLayout) layout.findViewById(R.id.btn_buy);
		speedUpText = (TextView) layout.findViewById(R.id.btn_buy_text);
		speedUpPriceText = (TextView) layout.findViewById(R.id.btn_buy_count);
		
		//состояние отсчета таймера
		timerContainer = (LinearLayout) layout.findViewById(R.id.timer_container);
		TextTimer = (TextView) layout.findViewById(R.id.left);
		// Found on the dialog itself rather than on the inflated layout.
		time = (TextView) findViewById(R.id.timer);
		
		mBlueButton.setVisibility(View.GONE);		
		
		if(options.containsKey("_mapArtData")) {
			mapArtData = (MapArtefactData) options.get("_mapArtData");
			// The user record is looked up by unique index 0, keyed by the artefact id.
			userMapArt = UserMapArtefactData.UserMapArtefactStorage.get().itemByUniqueIndex(0, Integer.valueOf(mapArtData.id));
		}
		mImage.setAdjustViewBounds(true);
		mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		preInit();
		initListener();
		init();
	}
	private void preInit() {
		info.setTypeface(MapActivity.fgMediumCond);
		time.setTypeface(MapActivity.fgMediumCond);
		TextTimer.setTypeface(MapActivity.fgMediumCond);				
	}
	private void initListener() {
		buyBtnBonus.setOnClickListener(this);
		mRedButton.setOnClickListener(this);
		setOnCancelListener(this);
	}	
	private void init() {
		// Artefact codes other than these two leave the image, title and info text unchanged.
		if(mapArtData.code.equals("Xmas_Tree")) {
			setImage("gfx/images/data/avatars/x_mas_tree_avatar.png");
			setTitle(Lang.text("map_obj.1.title"));
			info.setText(Lang.text("map_obj.41.c_tex"));
		}
		else if(mapArtData.code.equals("timer_jukebox")) {
			setImage("gfx/images/data/avatars/Mns_Musician_Room.png");
			setTitle(Lang.text("map_obj.205.title"));
			info.setText(Lang.text("map_obj.205.descr"));
		}
		mRedButton.setText(Lang.text("close_word"));
		TextTimer.setText(Lang.text("event.starterpack"));
		speedUpText.setText(Lang.text("mapart.speedup"));
		speedUpPriceText.setText(Integer.toString(mapArtData.bonus_interval_reset_price));		
		// Remaining wait = timeout minus time since the last bonus, in getSystemTime units. For
		// example, a timeout of 3600 with 1000 elapsed gives 2600. A last time in the future would
		// make this exceed the timeout, so it is clamped.
		int second = mapArtData.bonusTimeout - (int)(MiscFuncs.getSystemTime() - userMapArt.lastBonusTime);
		if(second > mapArtData.bonusTimeout) {second = mapArtData.bonusTimeout;}
		// A negative value means the wait is over. The ready state is shown, and the current time
		// is stamped and saved at once. Exactly 0 still goes through the timer.
		if(second < 0) {
			setBonusState();
			refreshTimeBonus();
		} else {
			// Each tick rewrites the countdown label, and the end of the countdown switches the
			// window to the ready state.
			timer = new Timer(second, false,
					new Timer.OnTimerTimeOutListener() 
			{				
				@Override
				public void onTimeOut(int second) {
					time.setText(MiscFuncs.getTime2StringBig(second));					
				}	
				@Override
				public void onTimeEnd(int second) {
					setBonusState();
				}
			});									
		}
	}
	/**
	 * Hides the countdown and the speed-up button, relabels the red button as collect, and marks
	 * the bonus ready.
	 */
	private void setBonusState() {
		timerContainer.setVisibility(View.GONE);
		buyBtnBonus.setVisibility(View.GONE);
		mRedButton.setText(Lang.text("mapart.Xmas_Tree.getBtn"));
		bonusState = true;
	}
	/**
	 * Applies the bonus and adds its items to the inventory. It then checks quest completion,
	 * drops item visuals at the camera centre and notifies quest listeners. Clearing bonusState
	 * stops a second grant if another close path runs.
	 */
	private void giveBonus() {
		HashMap<String, Object> bonus = Bonus.bonus_apply(mapArtData.bonus_id);
		Point p = MapActivity.getCenterCamera();
		InventoryCollection invUpdate = new InventoryCollection(bonus);
		invUpdate.addToInventory(false);
		Quest.check_quest_fin(0, null);
		MapDropItemManager.addInvAdded(invUpdate.pAdded,
				GameObjectManager.get().getCurrentDropLayer(), p, true, false);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
		bonusState = false;
		refreshTimeBonus();
		if(timer != null) {
			timer.stop();
		}
	}
	private void buyBonusState() {
		// Real money is compared here, and the same price is then deducted as money type 2.
		if (mapArtData.bonus_interval_reset_price > UserStorage.getRealMoney()){
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_MONEY, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
		} else {
			// money type 2 = diamonds
			UserStorage.doAddMoney(2, -mapArtData.bonus_interval_reset_price);
			SoundManager.playFX("Music_Purchase");
			setBonusState();
		}
	}
	/**
	 * The stored time is where the next countdown starts, so it must be saved after each grant.
	 */
	private void refreshTimeBonus() {
		userMapArt.lastBonusTime = MiscFuncs.getSystemTime();
		UserMapArtefactData.UserMapArtefactStorage.get().save(userMapArt);
	}
	@Override	
	public void onClick(View v) {
		// The base handler runs first, then this window's buttons.
		super.onClick(v);
		switch(v.getId()) {
		case R.id.bttn_red :
			// The timer is stopped before dismissing, so later ticks no longer update this window.
			if (timer != null) timer.stop();
			if (bonusState) giveBonus();
			this.dismiss();
			break;
		case R.id.btn_buy :
			 buyBonusState();
			break;
		}
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		// A back press or outside tap also grants a ready bonus, so closing this way does not lose
		// it.
		if(timer != null) {
			timer.stop();
		}
		if (bonusState) giveBonus();
	}
}
