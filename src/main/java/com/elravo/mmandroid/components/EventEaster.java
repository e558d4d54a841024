/*
 * Shows a holiday event window with five egg slots and five requirement rows. The constructor
 * inflates the layout, wires the buttons, fills the egg counters from the inventory and runs
 * refreshDetailsCount. That method fills each row from either the event's needs or its goals and
 * sets isReady when every row is met. Buy buttons carry their row's data as a tag and open a
 * purchase dialog, and a finished purchase refreshes the rows. When ready, the collect button
 * applies the event bonus, drops the rewards on the map, opens any follow-up window and resets
 * goal progress.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BaseCommand;
import com.elravo.mmandroid.commands.BuyCommandData;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.params.DialogInputParams;
import com.elravo.mmandroid.components.params.UnlockChestParams;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.EventGoalsData;
import com.elravo.mmandroid.dataex.EventNoticeArtikulsData;
import com.elravo.mmandroid.dataex.UserEventGoalData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class EventEaster extends BaseWindow
{
	private TextView[] eggsCount;	
	private View[] eggsArea;
	private HashMap<View, Integer> eggs;
	private TextView[] detailsCount;
	private Button[] btBuy;
	/**
	 * Artikul ids of the five eggs, in the same order as the egg views and egg counters, so index
	 * i links eggsArea[i], eggsCount[i] and the id used for inventory counts and the eggs lookup.
	 */
	private int[] EGGS_ID = { 5993,  5995, 5997, 5994, 5996 };

	private Button btCollect;
	/**
	 * Event definition: it supplies needs or goals for the rows, the bonus id applied on collect
	 * and the id of the next window.
	 */
	private EventMessageData eMData;
	/**
	 * True only when the last refreshDetailsCount found every requirement row met; it decides
	 * whether the collect button collects or just closes.
	 */
	boolean isReady = false;
	
	public EventEaster(final android.content.Context context, EventMessageData _eMData)
	{

		super(context, true);

		eMData = _eMData;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflater.inflate(R.layout.dialog_easter, null));

		LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.window_bkg), "gfx/drawable_resources/easter_bkg.png");

		((TextView) findViewById(R.id.title)).setText(Lang.text("easter.header"));
		((TextView) findViewById(R.id.title2)).setTypeface(MapActivity.fgMediumCond);
		((TextView) findViewById(R.id.title2)).setText(Lang.text("easter.text1"));
		((TextView) findViewById(R.id.title3)).setTypeface(MapActivity.fgMediumCond);
		((TextView) findViewById(R.id.title3)).setText(Lang.text("easter.text2"));

    	// btCollect must be found before initResources, which sets this window as its click
    	// listener.
    	btCollect = (Button) findViewById(R.id.button_collect);
    	btCollect.setText(Lang.text("close_word"));	
		
		// Order matters: refreshDetailsCount writes into detailsCount and btBuy, which
		// initResources creates.
		initResources();
		initEggsCount();
		refreshDetailsCount();
	}

	/**
	 * Looks up five views of each kind by fixed ids and wires their listeners; every array has
	 * five entries, and the loops below rely on that length.
	 */
	private void initResources()
	{

		eggsArea = new View[] 
		{
				findViewById(R.id.egg1), findViewById(R.id.egg2), findViewById(R.id.egg3), 
				findViewById(R.id.egg4), findViewById(R.id.egg5)
		};

		eggsCount = new TextView[] 
		{
				(TextView) findViewById(R.id.egg_counter1), (TextView) findViewById(R.id.egg_counter2), 
				(TextView) findViewById(R.id.egg_counter3), (TextView) findViewById(R.id.egg_counter4),
				(TextView) findViewById(R.id.egg_counter5)
		};
		
		detailsCount = new TextView[] 
		{
				(TextView) findViewById(R.id.detail_counter1), (TextView) findViewById(R.id.detail_counter2), 
				(TextView) findViewById(R.id.detail_counter3), (TextView) findViewById(R.id.detail_counter4),
				(TextView) findViewById(R.id.detail_counter5)
		};
		
		btBuy = new Button[] 
		{
				(Button) findViewById(R.id.btn_buy1), (Button) findViewById(R.id.btn_buy2), 
				(Button) findViewById(R.id.btn_buy3), (Button) findViewById(R.id.btn_buy4), 
				(Button) findViewById(R.id.btn_buy5)
		};

		for(Button bt: btBuy)
		{
			bt.setText(Lang.text("btn.buy"));
			bt.setOnClickListener(onBuyClick);
		}		
		
		for(View egg: eggsArea)
		{
			egg.setOnClickListener(onOpenEggClick);
		}
		
		// each egg view maps to its artikul id
		eggs = new HashMap<View, Integer>();
		
		for(int i = 0; i < 5; i++)
		{			
			eggs.put(eggsArea[i], EGGS_ID[i]);
		}
		
		// Collect clicks go to this window's onClick, which checks isReady.
		btCollect.setOnClickListener(this);
	}

	/**
	 * Sets each egg counter once from the inventory; a later purchase refreshes only the detail
	 * rows, not these counters.
	 */
	private void initEggsCount()
	{
		for(int i = 0; i < eggsCount.length; i++)
		{
			int count = InventoryStorage.getItemCnt(EGGS_ID[i]);
			eggsCount[i].setText("" + count);
		}
	}
	
	/**
	 * Fills the five rows from needs when any exist, otherwise from goals; each loop takes one
	 * entry per row, so the chosen list must hold at least five entries. isReady starts true and
	 * drops to false on any row whose count is below its target, and if both lists are empty it
	 * stays false.
	 */
	private void refreshDetailsCount()
	{
		isReady = false;
		
		if(!eMData.needs.isEmpty())
		{
			Iterator<EventNoticeArtikulsData> needs = eMData.needs.iterator();
			isReady = true;
			
			for(int i = 0; i < detailsCount.length; i++)
			{
				EventNoticeArtikulsData needArt = needs.next();
				
				// Needs are counted from items held, e.g. 3 held of 5 needed shows "3/5" and
				// clears isReady.
				int count = InventoryStorage.getItemCnt(needArt.artikul_id);
				detailsCount[i].setText("" + count + "/" + needArt.cnt);
				if(count < needArt.cnt)
				{
					isReady = false;
				}
				
				// The row's data is kept on its buy button so onBuyClick can tell which item to
				// offer.
				btBuy[i].setTag(needArt);
			}
		}
		else if(!eMData.goals.isEmpty())
		{
			Iterator<EventGoalsData> goals = eMData.goals.iterator();
			isReady = true;
			
			for(int i = 0; i < detailsCount.length; i++)
			{
				EventGoalsData goalsData = goals.next();				
				int count = 0;
				// Goal progress comes from the stored user goal; with no stored record the count
				// stays 0.
				UserEventGoalData userGoalData = UserEventGoalData.UserEventGoalStorage.get().itemByUniqueIndex(goalsData.id);
				// Progress is capped at the target, so 7 done of 5 shows "5/5".
				if (userGoalData != null)
					count = Math.min(userGoalData.count, goalsData.cnt);
								
				String countInfo = count + "/" + goalsData.cnt;
				detailsCount[i].setText(countInfo);
				if(count < goalsData.cnt)
				{
					isReady = false;
				}
				
				btBuy[i].setTag(goalsData);
			}
		}
		
		// The label switches to the collect text only here; nothing switches it back.
		if(isReady)
		{
			btCollect.setText(Lang.text("easter.button"));	
		}
	}
	
	/**
	 * Opens a purchase dialog for the item behind the clicked row: a needs row offers its
	 * artikul_id and a goals row offers value1. A button with neither tag, as when both lists were
	 * empty, does nothing.
	 */
	private View.OnClickListener onBuyClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			int artikulId = -1;
			if (v.getTag() instanceof EventNoticeArtikulsData)
			{
				EventNoticeArtikulsData needArt = (EventNoticeArtikulsData) v.getTag();
				artikulId = needArt.artikul_id;
			}
			else if (v.getTag() instanceof EventGoalsData)
			{
				EventGoalsData goalData = (EventGoalsData) v.getTag();
				artikulId = goalData.value1;
			}
			
			if (artikulId == -1)
				return;
			
			
			ArtikulData artikul = ArtikulStorage.getArtikul(artikulId);

			HashMap<String, Object> options = new HashMap<String, Object>();

			// The owned item is passed along only when the player already has one.
			InventoryData item = InventoryStorage.getItem(artikul.id);

			if (item != null)
			{
				options.put("item", item);
			}
			options.put("artikul", artikul);
			options.put("listenerToBuy", onBuy);

			BonusItemInfoDialog buy_dialog = new BonusItemInfoDialog(mContext, options);

			DialogManager.getInstance().showDialog(buy_dialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());
			
		}
	};

	/**
	 * Each egg view maps to an egg artikul; the unlock dialog opens only when the player owns that
	 * egg, otherwise the click does nothing.
	 */
	private View.OnClickListener onOpenEggClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			UnlockChestParams params = new UnlockChestParams();
		
			params.art = ArtikulStorage.getArtikul(eggs.get(v));

			if(InventoryStorage.getItem(params.art.id) != null)
			{
				// Both callbacks close this window once the unlock dialog reports a choice.
				params.callbackBuy = new DialogInputParams.DialogCallback() 
				{
					@Override
					public void onClick() 
					{
						cancel();
						onItemUserResult(true, null);
					}
				};
				params.callbackAsk = new DialogInputParams.DialogCallback() 
				{
					@Override
					public void onClick() 
					{
						cancel();
						onItemUserResult(true, null);
					}
				};
				
				UnlockChestDialog dlg = new UnlockChestDialog(params);
				DialogManager.getInstance().showDialog(dlg, DialogManager.ShowPolicy.getDefaultTouchPolicy());
			}			
		}
	};
	
	/**
	 * Buys a single unit through BuyListCommand and, when the result arrives, recounts the detail
	 * rows so a met requirement can set isReady.
	 */
	private BonusItemInfoDialog.OnBuyItemListener onBuy = new BonusItemInfoDialog.OnBuyItemListener() 
	{		
		@Override
		public boolean onItemBuy(BonusItemInfoDialog dialog, ArtikulData artikul) 
		{			
			BuyCommandData options = new BuyCommandData(artikul.id, 1, false);
						
			BuyListCommand buyCmd = new BuyListCommand();
			
			buyCmd.tryExecuteBuyOneArtikul(LiquidStorage.getCurrentActivity(), options, new BuyListCommand.BuyResultNew()
			{
				@Override
				public void getBuyResult(BuyListCommand.BuyListCommandResult buyResult) 
				{
					refreshDetailsCount();
				}
			});
			// Returns true as soon as the purchase is started, before its result arrives.
			return true;
		}
	};
	
	/**
	 * Forwards the use result only when a callback is given; both egg callbacks pass null.
	 */
	private void onItemUserResult(boolean resultUse, ItemInfoDialog.OnUseItemListenerResult resultCallback) 
	{
		if(resultCallback!= null) resultCallback.onItemUseResult(resultUse);
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
	
		switch(v.getId())
		{
			case R.id.button_collect:
				// Collects only when every row was met at the last refresh; otherwise the button
				// just closes the window.
				if(isReady)
					onCollect();
				else
					cancel();
				break;
		};
	}
	
	/**
	 * Set by onCollect before created runs, so created opens the follow-up window only on the
	 * collect path.
	 */
	private boolean _canJumpToNextWindow = false;
	private void onCollect()
	{
		_canJumpToNextWindow = true;

		// Applies the event bonus and gets back a reward map, which created turns into map drops
		// and inventory before the quest check is added.
		HashMap<String, Object> outBonus = Bonus.bonus_apply(eMData.bonusId);	
		created(outBonus);
		// Quest completion is checked after the rewards are in the inventory, and its result goes
		// in the same map passed to BaseCommand.success.
		outBonus.put("fin_quests", Quest.check_quest_fin(0, null));
		BaseCommand.success(outBonus);	
		
		cancel();	
	}
	
	/**
	 * Turns a reward map into effects: it sums money by type (1 to coins, 3 to silver, any other
	 * type to gems), takes the value change of the first new skill as experience, and drops each
	 * positive amount at the camera centre. For example, two type 1 entries worth 50 and 20 give
	 * one coin drop of 70.
	 */
	private void created(HashMap<String, Object> result)
	{
		int coins = 0;
		int gems = 0;
		int silver = 0;
		
		if(result != null && !result.isEmpty())
		{
			if(result.containsKey("money"))
			{
				ArrayList<LevelUpCommand.MoneyData> resMoney = (ArrayList<LevelUpCommand.MoneyData>)result.get("money");

				for(int i = 0; i < resMoney.size(); i++)
				{
					if(resMoney.get(i).moneyType == 1)					
						coins += resMoney.get(i).amount;								
					else if(resMoney.get(i).moneyType == 3)					
						silver += resMoney.get(i).amount;
					else
						gems += resMoney.get(i).amount;
				}
			}
			
			int valueChange = 0;
			if(result.containsKey("skill_new"))
			{
				if(((ArrayList<LevelUpCommand.SkillData>)result.get("skill_new")).size() > 0)
				{
					valueChange = (((ArrayList<LevelUpCommand.SkillData>)result.get("skill_new")).get(0)).valueChange;
				}
			}
					
			Point p = MapActivity.getCenterCamera();
			
			if(silver > 0)
			{
				MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, 
						MapDropItemManager.TYPE_MONEY_SEREBRO, silver, null, true);						
			}
				
			if(coins > 0)
			{
				MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, 
						MapDropItemManager.TYPE_MONEY, coins, null, true);						
			}					
					
			if(gems > 0)
			{
				MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, 
						MapDropItemManager.TYPE_MONEY_REAL, gems, null, true);						
			}
			
			
			if(valueChange > 0)
			{
				
				MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, 
						MapDropItemManager.TYPE_EXP, valueChange, null, true);		
			}
			
			// Items in the reward map are added to the inventory, and those added appear as drops
			// at the same point.
			InventoryCollection invUpdate = new InventoryCollection(result);
			invUpdate.addToInventory(false);
			
			MapDropItemManager.addInvAdded(invUpdate.pAdded, GameObjectManager.get().getCurrentDropLayer(), p, true, false);
		}
		
		// This event, the next-window check and the goal reset run even when the reward map is
		// null or empty.
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
		
		if(_canJumpToNextWindow)
		{
			// A next window opens only when the event names one that exists in storage.
			EventMessageData nextEMData = EventMessageData.EventMessageStorage.get().getData(eMData.nextWndEventId);

			if(nextEMData != null)
			{
				EventMessageWindow.createAndOpenActionWindow(mContext, nextEMData);
			}
		}
		
		
		//delete goals
		if (!eMData.goals.isEmpty())
		{
			// Loops over a copy of the goals list and resets each goal by its goal and value1.
			for (EventGoalsData goalsData : new ArrayList<EventGoalsData>(eMData.goals))
			{
				UserEventGoalData.UserEventGoalStorage.get().resetGoal(goalsData.goal, goalsData.value1);
			}			
		}
	}
}
