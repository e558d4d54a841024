/*
 * Shows a chest dialog that previews possible rewards, is opened by spending a set number of key
 * items, and then grants the rewards. The constructor looks up the chest item from the
 * "artikul_id" option. preInit sets fonts and listeners. init fills the texts, starts the expiry
 * timer, reads the key item and key count from the chest's skills, and fills up to four reward
 * slots from the chest's actions. updateWindow then shows the panels for the current state.
 * Rewards applied on opening are kept in applyedBonuses and added to the inventory only in
 * onCancel.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.ActionData;
import com.elravo.mmandroid.dataex.ArtifactArtikulActionData;
import com.elravo.mmandroid.dataex.ArtifactArtikulSkillsData;
import com.elravo.mmandroid.dataex.BonusItemData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.Timer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class RealChestWindow extends BaseWindow implements DialogInterface.OnCancelListener {
	public static final String TAG = "real_chest";
	
	/**
	 * State values for cofferState: CLOSED shows the open-for and key panels, OPENED shows the
	 * take-reward panel, and REWARD is set just before closing; updateWindow has no branch for
	 * REWARD, so it leaves the views as they are.
	 */
	private final int COFFER_CLOSED = 1;
	private final int COFFER_OPENED = 2;
	private final int COFFER_REWARD = 3;
	
	//ui
	private TextView title;
	private TextView descriptionTitle;
	private TextView description;
	private TextView headerText;
	private TextView time;
	private TextView timerText;
	private FrameLayout timerContainer;
	private TextView openForText;
	private TextView openForCount;
	private TextView takeRewardText;
	private TextView yourKeyText;
	
	private ImageView chestIcon;
	private ImageView chestBkg;
	private Button openForBtn;
	private Button takeRewardBtn;
	
	private Timer timer;

	private RealChestItem[] items;
	
	private ArtikulData artData;
	private ArtikulData needArtData;
	/**
	 * needCountKey comes from the chest's REAL_KEY_COUNT skill and stays 0 if there is none;
	 * currCountKey is re-read from the inventory in every updateWindow call.
	 */
	private int needCountKey;
	private int currCountKey;
	private int cofferState = COFFER_CLOSED;
	
	/**
	 * Bonus ids taken from the chest's actions in action order; filled by init and applied one by
	 * one by processBonus.
	 */
	private ArrayList<Integer> bonuses = new ArrayList<Integer>();
	
	/**
	 * Collects the inventory entries added by every applied bonus, so onCancel can add them all to
	 * the inventory at once.
	 */
	private BuyListCommand.BuyListCommandResult applyedBonuses = new BuyListCommand.BuyListCommandResult();
	
	
	public RealChestWindow(Context context, HashMap<String,Object> options) {
		super(context,R.layout.dialog_real_chest,true);
		MiscFuncs.scaleAll(view);
		if(LiquidStorage.isFullHD())
			((FrameLayout.LayoutParams)(findViewById(R.id.content)).getLayoutParams()).gravity=Gravity.NO_GRAVITY;
		title = (TextView) findViewById(R.id.real_chest_title);
		descriptionTitle = (TextView) findViewById(R.id.real_chest_text_head);
		description = (TextView) findViewById(R.id.real_chest_text);
		headerText = (TextView) findViewById(R.id.real_chest_header);
		time = (TextView) findViewById(R.id.time);
		timerText = (TextView) findViewById(R.id.time_left_text);
		timerContainer = (FrameLayout) findViewById(R.id.chest_timer);
		openForText = (TextView) findViewById(R.id.open_for_text);
		openForCount = (TextView) findViewById(R.id.open_for_count);
		takeRewardText = (TextView) findViewById(R.id.take_reward_text);
		yourKeyText = (TextView) findViewById(R.id.your_key_count);
		
		chestIcon = (ImageView) findViewById(R.id.real_chest_icon);
		chestBkg = (ImageView) findViewById(R.id.real_chest_image);
		openForBtn = (Button) findViewById(R.id.open_for_btn);
		takeRewardBtn = (Button) findViewById(R.id.take_reward_btn);
		
		
		// Without this option artData stays null.
		if(options.containsKey("artikul_id")){
			int artikulId = (Integer)options.get("artikul_id"); 
			artData = ArtikulStorage.getArtikul(artikulId);
		}
		// init must run before updateWindow, because initKeys inside init sets needArtData, which
		// updateWindow reads for the key count.
		preInit();
		init();
		updateWindow();
	}
	
	private void preInit(){
		title.setTypeface(MapActivity.fgDemiCond);
		descriptionTitle.setTypeface(MapActivity.fgDemiCond);
		time.setTypeface(MapActivity.fgMediumCond);
		timerText.setTypeface(MapActivity.fgDemiCond);
		headerText.setTypeface(MapActivity.fgMediumCond);
		description.setTypeface(MapActivity.fgDemiCond);
		openForText.setTypeface(MapActivity.fgDemiCond);
		takeRewardText.setTypeface(MapActivity.fgDemiCond);
		yourKeyText.setTypeface(MapActivity.fgDemiCond);
		
		openForBtn.setOnClickListener(this);
		takeRewardBtn.setOnClickListener(this);
		this.setOnCancelListener(this);

	}
	
	private void initKeys(){
		if(artData != null){
			// Skills are looked up by the chest's id. REAL_KEY names the key item and
			// REAL_KEY_COUNT the number needed; if a skill appears more than once, the last value
			// wins.
			Collection<ArtifactArtikulSkillsData> skills = ArtifactArtikulSkillsData.ArtifactArtikulSkillsStorage.get().listByIndex(0,artData.id);
			if(skills!=null){
				for(ArtifactArtikulSkillsData skill : skills){
					if(skill.skillId.equals("REAL_KEY"))
						needArtData = ArtikulStorage.getArtikul(skill.value);
					if(skill.skillId.equals("REAL_KEY_COUNT"))
						needCountKey = skill.value;
				}
				// The required count label is set only when a skill list was found.
				openForCount.setText(Integer.toString(needCountKey));
			}
		}
	}
	
	private void init(){
		title.setText(Lang.text("xmlitem.Sunduk"));
		descriptionTitle.setText(Lang.text("cofferWnd.open"));
		description.setText(Lang.text(artData.description));
		headerText.setText(Lang.text("orw.canFind"));
		timerText.setText(Lang.text("event.starterpack"));
		openForText.setText(Lang.text("gifts.btnUnlockFor"));
		takeRewardText.setText(Lang.text("qinfownd_share"));
		LoaderImageView.LoaderImageViewToExist(chestIcon, artData.getFullFileName());
		
		initTimer();
		initKeys();
		
		// Four fixed reward slots. Every action still adds its bonus id to bonuses, so actions
		// beyond the fourth are applied on opening but get no preview slot.
		items = new RealChestItem[4];
		items[0] = (RealChestItem) findViewById(R.id.item_first);
		items[1] = (RealChestItem) findViewById(R.id.item_second);
		items[2] = (RealChestItem) findViewById(R.id.item_third);
		items[3] = (RealChestItem) findViewById(R.id.item_fourth);
		
		if(artData != null){
			int ind = 0;
			for(ArtifactArtikulActionData action: artData.actions()){
				ActionData actionData = ActionData.ActionStorage.get().getData(action.actionId);
				bonuses.add(actionData.bonusId);
				Collection<BonusItemData> bonusItems = Bonus.bonus_item_list(actionData.bonusId);
				ArrayList<Pair<ArtikulData, Integer>> artikuls = new ArrayList<Pair<ArtikulData, Integer>>();
				getArtikulsFromBonus(artikuls,bonusItems);
				if(ind < items.length){
					items[ind++].setArtikulList(artikuls);
				}
			}
		}
		
		Log.d(TAG,"loading complete");
		for(RealChestItem item : items){
			item.startAnimate();
		}
	}
	
	/**
	 * Flattens a bonus tree into a preview list. ARTIFACT entries are added with count 0 unless
	 * they are themselves real chests, BONUS entries recurse into their own item lists, and other
	 * types are ignored. Example: a bonus holding artifact X and bonus B, where B holds a real
	 * chest C and artifact Y, yields [X, Y].
	 */
	private void getArtikulsFromBonus(ArrayList<Pair<ArtikulData, Integer>>  artikuls, Collection<BonusItemData> bonusItems){
		Log.d(TAG,"getArtikulsFromBonus|recursive level up");
		for (BonusItemData bonusItem : bonusItems) {
			if (bonusItem.type.equals("ARTIFACT") && !ArtikulStorage.REAL_CHESTS.contains(bonusItem.intField())) {
				artikuls.add(new Pair<ArtikulData, Integer>(ArtikulStorage.getArtikul(bonusItem.intField()),0));
			} else if (bonusItem.type.equals("BONUS")) {
				getArtikulsFromBonus(artikuls,Bonus.bonus_item_list(bonusItem.intField()));
			}
		}
	}
	
	public void updateWindow(){
		// Re-read on every call, so after keys are bought the shown count and the open check in
		// tryOpenChest use the new amount.
		currCountKey = InventoryStorage.getItemCnt(needArtData.id);
		yourKeyText.setText(Integer.toString(currCountKey));
		if(cofferState == COFFER_CLOSED){
			((FrameLayout)findViewById(R.id.open_for)).setVisibility(FrameLayout.VISIBLE);
			((FrameLayout)findViewById(R.id.your_key)).setVisibility(FrameLayout.VISIBLE);
			((FrameLayout)findViewById(R.id.take_reward)).setVisibility(FrameLayout.INVISIBLE);
			timerContainer.setVisibility(FrameLayout.VISIBLE);
			headerText.setText(Lang.text("orw.canFind"));
		}else if(cofferState == COFFER_OPENED){
			((FrameLayout)findViewById(R.id.open_for)).setVisibility(FrameLayout.INVISIBLE);
			((FrameLayout)findViewById(R.id.your_key)).setVisibility(FrameLayout.INVISIBLE);
			((FrameLayout)findViewById(R.id.take_reward)).setVisibility(FrameLayout.VISIBLE);
			timerContainer.setVisibility(FrameLayout.INVISIBLE);
			chestBkg.setImageResource(R.drawable.real_chest_opened);
			headerText.setText(Lang.text("offer_reward_pane"));
		}
	}
	/**
	 * The timer is created only if the chest is in the inventory, and it counts down its expire()
	 * value. Each tick shows the remaining time, and at the end the dialog cancels itself, which
	 * runs onCancel.
	 */
	private void initTimer() {
        InventoryData chest = InventoryStorage.getItem(artData.id);
        if (chest != null) {
                int repeat = chest.expire();
                timer = new Timer(repeat,
                                false,
                                new Timer.OnTimerTimeOutListener() {
                                        
                                        @Override
                                        public void onTimeOut(int second) {
                                                time.setText(MiscFuncs.getTime2StringBig(second));
                                        }
                                        
                                        @Override
                                        public void onTimeEnd(int second) {
                                           RealChestWindow.this.cancel();
                                        }
                                });
        }
}
	
	/**
	 * Stops the slot animations, applies each stored bonus, and shows the items it actually added,
	 * with their cntChange, in the next slot. The slot index advances only for bonuses that return
	 * an artifacts_add map, so the shown results can fill slots in a different order than the
	 * preview. It then removes one chest, stops the expiry timer and restarts the animations.
	 */
	private void processBonus() {
		for(RealChestItem item : items){
			item.stopAnimate();
		}
		int ind = 0;
		// Starts a new list on each call, so results from an earlier call are not carried over.
		applyedBonuses.artifacts_add = new ArrayList<InventoryData>();
		for(Integer bonusId : bonuses){
			HashMap<String,Object>result = Bonus.bonus_apply(bonusId);
			ArrayList<Pair<ArtikulData, Integer>> artikuls = new ArrayList<Pair<ArtikulData, Integer>>();
			HashMap<Integer, InventoryData> list = (HashMap<Integer, InventoryData>)result.get("artifacts_add");
			if(list != null){
				for(InventoryData item : list.values()){
					artikuls.add(new Pair<ArtikulData, Integer>(item.getArtikul(),item.cntChange));
					applyedBonuses.artifacts_add.add(item);
				}
				if(ind < items.length){
					items[ind++].setArtikulList(artikuls);
				}
			}
		}
		HashMap<String, Object> deleteChest = new HashMap<String, Object>();
		deleteChest.put("artifacts_del", Artifact.artifact_remove(artData.id,1,0));
			// Removals go into the inventory at once (addToInventory(true)), while the added
			// rewards wait for onCancel.
			if (deleteChest.get("artifacts_del") != null)
				(new InventoryCollection(deleteChest)).addToInventory(true);
			GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);		
		
		Log.d(TAG,"loading bonuses complete");
		if(timer != null)
			timer.stop();
		for(RealChestItem item : items){
			item.startAnimate();
		}
	}
	private void processBonusInventory(){
		// A null list means processBonus never ran, i.e. the chest was not opened, so there is
		// nothing to add.
		if(applyedBonuses.artifacts_add != null){
			InventoryCollection invUpdate=new InventoryCollection(applyedBonuses);
			invUpdate.addToInventory(false);
			MapDropItemManager.addInvAddedOnMap(invUpdate.pAdded);
		}
	}

	/**
	 * With enough keys, this removes needCountKey keys, marks the chest opened, applies the
	 * bonuses and refreshes the window. Otherwise it opens the item info dialog for the key item
	 * to buy only the missing amount: needing 3 with 1 owned gives buyCnt 2. A successful purchase
	 * (result 1) just refreshes the counts, so the player must press open again.
	 */
	private void tryOpenChest() {
		if(needCountKey <= currCountKey){
			HashMap<String, Object> delete = new HashMap<String, Object>();
			delete.put("artifacts_del", Artifact.artifact_remove(needArtData.id,needCountKey,0));
				if (delete.get("artifacts_del") != null)
					(new InventoryCollection(delete)).addToInventory(true);
			cofferState = COFFER_OPENED;
			processBonus();
			updateWindow();
		}else{
			final BuyListCommand.BuyResultNew callback = new BuyListCommand.BuyResultNew() {
				@Override
				public void getBuyResult(BuyListCommand.BuyListCommandResult buyResult) {
					if (buyResult == null || buyResult.result != 1)
						return;
					updateWindow();
				}
			};

			final HashMap<String, Object> optionsDlg = new HashMap<String, Object>();
			// Fixed when the dialog is built; the buy listener below uses this value, not a
			// recount.
			final int buyCnt = needCountKey - currCountKey;
			optionsDlg.put("artikul", needArtData);
			optionsDlg.put("buy_cnt", buyCnt);
			optionsDlg.put("listenerToBuy", new BonusItemInfoDialog.OnBuyItemListener() {
				@Override
				public boolean onItemBuy(BonusItemInfoDialog dialog, ArtikulData artikul) {
					Log.d("RealChestWindow|tryOpenChest", "onItemBuy artikul.id = " + String.valueOf(artikul.id) + " needArtData.id = " + String.valueOf(needArtData.id));
					BuyCommandData options = new BuyCommandData(artikul.id, buyCnt, false);
					BuyListCommand buyCommand = new BuyListCommand();
					buyCommand.tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(), options, callback);
					dialog.dismiss();
					return true;
				}
			});
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO_MORE, optionsDlg, DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// The listener is cleared first so another cancel does not repeat the inventory update
		// below.
		this.setOnCancelListener(null);
		processBonusInventory();
		for(RealChestItem item : items){
			item.stopAnimate();
		}
		ImageLoader.getInstance().clearMemoryCache();
		if(timer != null)
			timer.stop();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.open_for_btn:
			tryOpenChest();
			break;
		case R.id.take_reward_btn:
			// Marks the reward as taken; cancel() then runs onCancel, which adds the rewards to
			// the inventory.
			cofferState = COFFER_REWARD;
			this.cancel();
			break;

		default:
			break;
		}
		
	}

	public static void showCofferWindow(int artikulId){
		showCofferWindow(artikulId, false);
	}
	
	/**
	 * An artikulId of 0 shows nothing. The dialog is posted to the UI thread, and queue chooses
	 * between the enqueue and touch show policies.
	 */
	public static void showCofferWindow(int artikulId, final boolean queue){
		if(artikulId == 0)
			return;
		final HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("artikul_id", artikulId);
		LiquidStorage.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogManager.getInstance().showDialog(DialogManager.DIALOG_COFFER, options, queue ? DialogManager.ShowPolicy.getDefaultEnqueuePolicy() : DialogManager.ShowPolicy.getDefaultTouchPolicy());
			}
		});
	}
	
}
