/*
 * Shows the player's character screen: stat values read from the user, friend, room and set
 * storages, plus a tabbed, paged grid of inventory items for the selected tab. initDialog wires
 * listeners and labels, then fills the type-to-tab map and the first grid on the UI thread after a
 * short delay. refreshInventory rebuilds _sortedItemList, and the GridAdapter binds its cells
 * straight from that list. Tapping a cell opens the item info dialog, while the Use button and
 * that dialog call onItemUse, which picks a handler by artikul kind and reports the outcome
 * through an optional callback. Game events refresh the grid or drive tutorial steps, and
 * countdown timers for timed cells are stopped on cancel and on stop.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.commands.ActionCommand;
import com.elravo.mmandroid.commands.ActionCommand.ActionCommandData;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.commands.serverlogic.Quest.QuestUpdateGoalData;
import com.elravo.mmandroid.components.ItemInfoDialog.OnUseItemListenerResult;
import com.elravo.mmandroid.components.params.DialogInputParams;
import com.elravo.mmandroid.components.params.UnlockChestParams;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialParams;
import com.elravo.mmandroid.components.tutorial.imp.TutorialImpManager;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.SetStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.GameEvents.Events;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.ArtifactArtikulActionData;
import com.elravo.mmandroid.dataex.ArtifactTypeData;
import com.elravo.mmandroid.dataex.UserSetData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.DialogManager.ShowPolicy;
import com.elravo.mmandroid.managers.FairManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.managers.callmonsters.MonsterCallManager;
import com.elravo.mmandroid.managers.chestkey.ChestKeyManager;
import com.elravo.mmandroid.managers.imp.ImpManager;
import com.elravo.mmandroid.ui.widgets.ItemSlider;
import com.elravo.mmandroid.ui.widgets.ItemTabView;
import com.elravo.mmandroid.ui.widgets.ItemTabView.ItemTab;
import com.elravo.mmandroid.ui.widgets.ItemTabView.TabChangeListener;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.utils.StrFuncs;
import com.elravo.mmandroid.utils.Timer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The window is its own listener for grid clicks, item-use requests from ItemInfoDialog, name and
 * avatar changes, GameEvents notifications and dialog cancel, so every callback lands back on this
 * instance.
 */
public class InventoryWindow extends BaseWindow implements AdapterView.OnItemClickListener, ItemInfoDialog.OnUseItemListener, RegisterDialog.OnNamesChangeListener, SelectAvatarDialog.OnAvatarChangeListener, IGameEvent, DialogInterface.OnCancelListener
{
	/**
	 * Used only as the log tag for the timer debug message in updateTimer; other logs here use
	 * "InventoryWindow".
	 */
	public static final String TAG = "iventory";

	private TextView mNoItemsText;
	private View mNoItems;
	private Button mBtnToStore;
	private ItemTabView mItemTabs;
	private TextView mTabName;
	/**
	 * Indexed by tab number minus one in setNoItemsText, so tab 1 shows "tools_tab_empty_text" and
	 * tab 8 shows "access_tab_empty_text".
	 */
	private static String[] EMPTY_STRING_IDS = { "tools_tab_empty_text", "charms_tab_empty_text", "energy_tab_empty_text", "chests_tab_empty_text", "other_tab_empty_text", "weapon_tab_empty_text", "charger_tab_empty_text", "access_tab_empty_text" };
	/**
	 * Bag tab whose items fill the grid. It stays 0 until tabChanged copies the chosen ItemTab's
	 * invTab, and refreshInventory forces it to 5 while the imp tutorial runs.
	 */
	private int _currentGridTab = 0;
	/**
	 * Rebuilt in place by each refreshInventory call. GridAdapter reads it directly for its count
	 * and cells, so grid position N always shows element N of this list.
	 */
	private final ArrayList<InventoryItem> _sortedItemList = new ArrayList<InventoryItem>();

	/**
	 * Stays null until the first refreshInventory call creates it through initInventoryGrid.
	 */
	private ItemSlider mItemSlider = null;
	/**
	 * Artifact type id to bag tab, filled by fillTypesMap. An item whose type has no entry gets
	 * tab -1 in refreshInventory and so appears on no tab.
	 */
	private Map<Integer, Integer> mType2Tab = new HashMap<Integer, Integer>();
	/**
	 * Set when the options contain a "tutor" key; it makes the grid start on the MISC tab.
	 */
	private boolean tutor = false;
	/**
	 * Set only when there is no "tutor" key, so "tutor" wins if both keys are present; it makes
	 * the grid start on the CHARMS tab.
	 */
	private boolean fromLamp = false;
	/**
	 * One countdown per bound timed cell. getView adds a new one on each bind, and stopTimers
	 * stops them all.
	 */
	private HashSet<Timer> timers = new HashSet<Timer>();


	/**
	 * Lets only one background Quest.check_quest_start run at a time be started from item use. It
	 * is set before the thread starts and cleared by that thread when the check returns.
	 */
	private boolean questCheckStartIsWorking = false;

	public InventoryWindow(Context context, HashMap<String, Object> options)
	{
		super(context, R.layout.dialog_inventary, true);
		MiscFuncs.scaleAll(view);

		// The background image is loaded by its relative resource path into the window's
		// background ImageView.
		LoaderImageView.loadDownloadableBitmapToUi((ImageView)findViewById(R.id.inventory_window_bg), "gfx/drawable_resources/inventory_bg_crop.jpg");

		// Only at this exact screen height is the inventory panel's top margin changed, here to 6.
		if (LiquidStorage.SCR_HEIGHT == 552)
		{
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ((LinearLayout)findViewById(R.id.inventory_bg)).getLayoutParams();
			lp.topMargin = 6;
			findViewById(R.id.inventory_bg).setLayoutParams(lp);
		}

		// The cancel callback stops the running cell timers; see onCancel.
		setOnCancelListener(this);
		if (options != null)
		{
			// Only the presence of a key matters; its value is never read. A null options map
			// leaves both flags false.
			if (options.containsKey("tutor"))
				tutor = true;
			else
			if(options.containsKey("fromLamp"))
				fromLamp = true;
		}
	}

	@Override
	protected void initDialog()
	{
		initEventHandlers();
		initPlayerInfoTitles();
		initPlayerInfoValues();
		setXHDPI();

		// The grid is filled after a 150 ms pause on a worker thread and then posted to the UI
		// thread, because all view changes must happen there. If the sleep is interrupted, the
		// trace is printed and the posting still happens.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(150);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// This must run before refreshInventory, which looks up each item's tab in
						// mType2Tab; with an empty map no item would match any tab.
						fillTypesMap();
						refreshInventory();
						if (tutor)
						{
							changeStartTabToMisc();
						}
						else
							if(fromLamp)
							{
								changeStartTabToCharms();
							}
					}
				});
			}
		}).start();
	}

	/**
	 * Makes MISC the first tab and asks the tab view to apply it; this is chosen at startup when
	 * the window opened with the "tutor" option.
	 */
	public void changeStartTabToMisc()
	{
		mItemTabs.setFirstTab(ItemTabView.ItemTab.MISC);
		mItemTabs.updateTab();
	}

	/**
	 * Same as changeStartTabToMisc but for the CHARMS tab, chosen when the window opened with
	 * "fromLamp".
	 */
	public void changeStartTabToCharms()
	{
		mItemTabs.setFirstTab(ItemTabView.ItemTab.CHARMS);
		mItemTabs.updateTab();
	}

	/**
	 * Copies each type's bagTab into mType2Tab. A repeated type id overwrites the earlier entry,
	 * so the last one in the collection wins.
	 */
	private void fillTypesMap()
	{
		Collection<ArtifactTypeData> coll = ArtifactTypeData.ArtifactTypeStorage.get().all();

		for (ArtifactTypeData typeData : coll)
		{
			mType2Tab.put(typeData.id, typeData.bagTab);
		}

	}

	/**
	 * The three tutorial events are subscribed only while a tutorial is active. Each one
	 * unsubscribes itself after its first delivery in onGameEvent, and onStop removes all five
	 * registrations in any case.
	 */
	private void initEventHandlers()
	{
		mBtnToStore.setOnClickListener(this);
		GameEvents.addListener(Events.AVATAR_CHANGE, this);
		GameEvents.addListener(Events.UPDATE_INVENTORY, this);
		if (TutorialManager.getInstance().inTutorial())
		{
			GameEvents.addListener(Events.TRY_TO_UPDATE_TUTORIAL, this);
			GameEvents.addListener(Events.TRY_TO_VISIBLE_TUTORIAL, this);
			GameEvents.addListener(Events.TUTORIAL_ACTION, this);
		}
	}

	/**
	 * Sets only the localized labels from Lang keys; the numbers beside them come from
	 * initPlayerInfoValues, which can be rerun on its own.
	 */
	private void initPlayerInfoTitles()
	{
		mBtnToStore.setText(Lang.text("new.to_shop"));
		((TextView)findViewById(R.id.inventory_title)).setText(Lang.text("char.screen"));
		((TextView)findViewById(R.id.inventory_bnt_change_playername)).setText(Lang.text("changeName"));
		((TextView)findViewById(R.id.inventory_bnt_change_avatar)).setText(Lang.text("changeAvatar"));
		((TextView)findViewById(R.id.inventory_your_name)).setText(Lang.text("yourNameText"));
		((TextView)findViewById(R.id.inventory_text_level)).setText(Lang.text("char.lvl"));
		((TextView)findViewById(R.id.inventory_text_exp)).setText(Lang.text("char.exp"));
		((TextView)findViewById(R.id.inventory_text_rep_level)).setText(Lang.text("char.repLevel"));
		((TextView)findViewById(R.id.inventory_text_rep)).setText(Lang.text("char.rep"));
		((TextView)findViewById(R.id.inventory_text_energy)).setText(Lang.text("char.ener"));
		((TextView)findViewById(R.id.inventory_text_force)).setText(Lang.text("char.stam"));
		((TextView)findViewById(R.id.inventory_text_friends)).setText(Lang.text("char.friend"));
		((TextView)findViewById(R.id.inventory_text_helpers)).setText(Lang.text("helpers"));
		((TextView)findViewById(R.id.inventory_text_coins)).setText(Lang.text("char.coins"));
		((TextView)findViewById(R.id.inventory_text_diamonds)).setText(Lang.text("char.diam"));
		((TextView)findViewById(R.id.inventory_text_room_opened)).setText(Lang.text("char.rooms"));
		((TextView)findViewById(R.id.inventory_text_collection_collected)).setText(Lang.text("char.colls"));
		((TextView)findViewById(R.id.inventory_text_artefact_collected)).setText(Lang.text("char.artif"));
	}

	/**
	 * Reads current values from the storages each time it runs, so it is called again after a name
	 * change and after a successful item use to show fresh numbers.
	 */
	private void initPlayerInfoValues()
	{
		((TextView)findViewById(R.id.inventory_text_level_val)).setText(String.valueOf(UserStorage.getLevel()));
		((TextView)findViewById(R.id.inventory_text_exp_val)).setText(String.valueOf(UserStorage.getExp()));
		((TextView)findViewById(R.id.inventory_text_rep_level_val)).setText(String.valueOf(UserStorage.getReputationLevel()));
		((TextView)findViewById(R.id.inventory_text_rep_val)).setText(String.valueOf(UserStorage.getReputation()));
		((TextView)findViewById(R.id.inventory_text_energy_val)).setText(String.valueOf(UserStorage.getEnergy()) + "/" + String.valueOf(UserStorage.getEnergyMax()));
		((TextView)findViewById(R.id.inventory_text_force_val)).setText(String.valueOf(UserStorage.getEndurance()) + "/" + String.valueOf(UserStorage.getEnduranceMax()));
		((TextView)findViewById(R.id.inventory_text_friends_val)).setText(String.valueOf(FriendStorage.getNumFriends()));
		((TextView)findViewById(R.id.inventory_text_helpers_val)).setText(String.valueOf(FriendStorage.getFreeFriendsCount()));
		((TextView)findViewById(R.id.inventory_text_coins_val)).setText(String.valueOf(UserStorage.getMoney()));
		((TextView)findViewById(R.id.inventory_text_diamonds_val)).setText(String.valueOf(UserStorage.getRealMoney()));
		((TextView)findViewById(R.id.inventory_text_room_opened_val)).setText(String.valueOf(RoomDataStorage.roomCount(true)) + "/" + String.valueOf(RoomDataStorage.roomCount(false)));

		// With nothing finished the field shows a bare "0"; otherwise it shows finished over the
		// total set count for the current map. For example, 3 finished on a map with 12 sets shows
		// "3/12".
		int collectionsFinished = UserSetData.UserSetStorage.get().setsCount(true, false);
		if (collectionsFinished == 0)
		{
			((TextView)findViewById(R.id.inventory_text_collection_collected_val)).setText("0");
		}
		else
		{
			int collectionsAll = SetStorage.getItemsList(LiquidStorage.isOnCellarMap()).size();
			((TextView)findViewById(R.id.inventory_text_collection_collected_val)).setText(String.valueOf(collectionsFinished) + "/" + String.valueOf(collectionsAll));
		}
		// Same rule as the collections above, but for artifact sets and the artifact list of the
		// current map.
		int artifactsFinished = UserSetData.UserSetStorage.get().setsCount(false, true);
		if (artifactsFinished == 0)
		{
			((TextView)findViewById(R.id.inventory_text_artefact_collected_val)).setText("0");
		}
		else
		{
			int artifactsAll = SetStorage.getArtifactsList(LiquidStorage.isOnCellarMap()).size();
			((TextView)findViewById(R.id.inventory_text_artefact_collected_val)).setText(String.valueOf(artifactsFinished) + "/" + String.valueOf(artifactsAll));
		}

		UserSocialInfoData socialInfo = UserStorage.getSocialInfo();
		// "-" is shown when the user has no social info.
		String nickname = "-";
		if (socialInfo != null)
		{
			nickname = socialInfo.nickname;
		}
		((TextView)findViewById(R.id.inventory_your_name_val)).setText(nickname);
		((ImageView)findViewById(R.id.inventory_image_avatar)).setImageResource(UserStorage.getAvatarResourceId());
	}


	/**
	 * Starts a countdown for a timed cell from the seconds left, which are the item's time minus
	 * the current system time, clamped at 0. For example, time 1000 at system time 940 gives 60,
	 * and a past time gives 0.
	 */
	private void updateTimer(final View view)
	{
		final InventoryItem itemTag = (InventoryItem)view.getTag(R.id.TAG_INVENTORY_DATA);
		if (itemTag != null)
		{
			int repeat = (int) (itemTag.time - MiscFuncs.getSystemTime());
			if (repeat < 0) repeat = 0;
			Timer timer = new Timer(repeat, false, new Timer.OnTimerTimeOutListener()
			{
				@Override public void onTimeOut(int second)
				{
					InventoryData item = ((InventoryItem) view.getTag(R.id.TAG_INVENTORY_DATA)).itemData;
					// GridView reuses cell views, so the tick writes only while the view still
					// carries the same InventoryItem that started this timer. An old timer
					// therefore cannot overwrite a cell that now shows another item.
					if (item != null && view.getTag(R.id.TAG_INVENTORY_DATA) == itemTag)
					{
						((TextView)view.findViewById(R.id.inventory_item_timer)).setText(MiscFuncs.getTime2StringBig(second));
					}
				}
				@Override
				public void onTimeEnd(int second)
				{
				}
			});
			Log.d(TAG, "save timer for item " + itemTag.itemData.artikulId);
			// The timer is kept so stopTimers can stop it later; it is not removed when it ends.
			timers.add(timer);
		}
	}

	/**
	 * Items no longer in InventoryStorage are refused at once. An item with an active lock or
	 * bonus group only gets a remaining-time message. Otherwise the artikul kind selects the
	 * handler in a fixed order: monster call, chest key, then imp, genie lamp, wonder flower, real
	 * chest, egg, and finally the first server action. resultItemUse may be null.
	 */
	@Override
	public void onItemUse(ItemInfoDialog dialog, final InventoryData inventoryItem,
		final OnUseItemListenerResult resultItemUse)
	{
		if (InventoryStorage.getItem(inventoryItem.artikulId) == null)
		{
			Log.e("InventoryStorage|onItemUse",
				"Using element not found in bug. ArtikulId = " + inventoryItem.artikulId);
			onItemUserResult(false, resultItemUse);
		}
		else
		{
			// A non-null result from actionLocked, or else from checkBonusGroup, means an effect
			// of this kind is still running, so the item is not used.
			InventoryData invData = inventoryItem.actionLocked();
			if (invData == null)
				invData = InventoryStorage.checkBonusGroup(inventoryItem.getArtikul());
			if (invData != null)
			{
				// When that effect has already run out, AMULET_TIME_OFF is sent to its data before
				// the message is built.
				if (invData.expire() <= 0)
				{
					invData.onGameEvent(Events.AMULET_TIME_OFF);
				}

				// Items of the daily energetic type use their own message text; all others use the
				// general amulet text. The remaining time is appended to either one.
				String msg = Lang
					.text(inventoryItem.getArtikul().typeId == ArtikulStorage.ARTIFACT_TYPE_ENERGETIC_DAILY ?
						"amulet_window.messageEnergetic"
						: "amulet_window.message");
				msg = msg + " " + StrFuncs.getTimeWithDaysString(invData.expire());
				MessageBox.showMessage(msg, Lang.text("amulet_window.header"));
				onItemUserResult(false, resultItemUse);
			}
			else
			{
				if (inventoryItem.getArtikul().isMonsterCall())
				{
					int monsterId = inventoryItem.getArtikul().getMonsterCallId();
					int count = inventoryItem.getArtikul().getMonsterCallCount();
					if (MonsterCallManager.get().callMonster(monsterId, count))
					{
						HashMap<String, Object> delart = new HashMap<String, Object>();
						// One unit of this artikul is removed locally by wrapping the removal
						// under "artifacts_del" and applying it with addToInventory(true).
						delart.put("artifacts_del",
							Artifact.artifact_remove(inventoryItem.artikulId, 1, 0));
						new InventoryCollection(delart).addToInventory(true);
						cancel();
						onItemUserResult(true, resultItemUse);
					}
				}
				else if (inventoryItem.getArtikul().isChestKey() && !inventoryItem.getArtikul().isRealChest())
				{
					// Chest keys that are not real chests are handled by ChestKeyManager, and its
					// callback closes this window.
					ChestKeyManager.get().onItemUseClick(inventoryItem, new DialogInputParams.DialogCallback()
					{
						@Override public void onClick()
						{
							cancel();
						}
					});
				}
				else
				{
					if (inventoryItem.getArtikul().isChest())
					{
						// The chest-open achievement is checked before the kind-specific handling,
						// for every chest that reaches this branch.
						AchievCommand.checkAchiev(AchievGoalData.GoalTypes.CHEST_OPEN.value, "");
					}
					if (inventoryItem.getArtikul().isImpAction())
					{
						// The imp, lamp, flower and real-chest branches each hand the item to
						// their handler and close the window without calling resultItemUse.
						ImpManager.get().tryCreateImp(inventoryItem);
						cancel();
					}
					else if (inventoryItem.getArtikul().isLampGenie())
					{
						FairManager.get().lampGenieUse(inventoryItem);
						cancel();
					}
					else if (inventoryItem.getArtikul().isWonderFlower())
					{
						FairManager.get().wonderFlowerUse(inventoryItem);
						cancel();
					}
					else if (inventoryItem.getArtikul().isRealChest())
					{
						RealChestWindow.showCofferWindow(inventoryItem.artikulId);
						cancel();
					}
					else if ((inventoryItem.getArtikul().flags & ArtikulStorage.ARTIFACT_FLAG_EGG) != 0)
					{
						UnlockChestParams params = new UnlockChestParams();
						params.art = inventoryItem.getArtikul();
						params.callbackBuy = new DialogInputParams.DialogCallback()
						{
							@Override public void onClick()
							{
								cancel();
								onItemUserResult(true, resultItemUse);
							}
						};

						params.callbackAsk = new DialogInputParams.DialogCallback()
						{
							@Override public void onClick()
							{
								cancel();
								onItemUserResult(true, resultItemUse);
							}
						};

						UnlockChestDialog dlg = new UnlockChestDialog(params);
						DialogManager.getInstance().showDialog(dlg, ShowPolicy.getDefaultTouchPolicy());

					}
					else
					{
						final ArrayList<ArtifactArtikulActionData> actions = inventoryItem.getArtikul().actions();
						// Only the first action is sent, as an "ARTIFACT" command for this
						// artikul; an item with no actions does nothing here.
						if (actions != null && actions.size() > 0)
						{
							Log.i("InventoryWindow", String.format("Item used: %s: action %d", Lang.text(inventoryItem.getArtikul().title), actions.get(0).id));
							new ActionCommand().execute("ARTIFACT", actions.get(0).id, inventoryItem.artikulId, new ActionCommand.ActionResult()
							{
								@Override
								public void actionResult(final ActionCommandData result)
								{
									// A result value other than 1 is a failure: the server's error
									// message is shown and false is reported.
									if ((Integer)result.result.get("result") != 1)
									{
										result.showErrorMessage();
										onItemUserResult(false, resultItemUse);
									}
									else
									{
										processAnswer(result);
										// For chests, the answer is still processed, but the
										// window was dismissed right after the command was sent,
										// so the refresh is skipped and false is reported.
										if (inventoryItem.getArtikul().isChest())
										{
											onItemUserResult(false, resultItemUse);
										}
										else
										{
											// Stats and grid are redrawn because the answer may
											// have changed money, energy and item counts.
											initPlayerInfoValues();
											refreshInventory();
											Log.i("InventoryWindow", "item use done");
											onItemUserResult(true, resultItemUse);
											Log.d("InventoryWindow", "start questCheckStartIsWorking=" + questCheckStartIsWorking);
											// If a quest-start check from an earlier use is still
											// running, this one is skipped rather than run twice
											// at once.
											if (!questCheckStartIsWorking)
											{
												questCheckStartIsWorking = true;
												Log.d("InventoryWindow", "run questCheckStartIsWorking=" + questCheckStartIsWorking);
												new Thread(new Runnable()
												{
													@Override public void run()
													{
														Quest.check_quest_start();
														questCheckStartIsWorking = false;
														Log.d("InventoryWindow", "end questCheckStartIsWorking=" + questCheckStartIsWorking);
													}
												}).start();
											}
											else
											{
												Log.d("InventoryWindow", "check_quest_start is running! skipping call.");
											}
										}
									}
								}
							});

							// This runs right after execute is called, without waiting for the
							// command's result callback.
							if (inventoryItem.getArtikul().isChest())
							{
								dismiss();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A null callback is allowed; the tutorial action and the cell's Use button both pass null.
	 */
	private void onItemUserResult(boolean resultUse, OnUseItemListenerResult resultCallback)
	{
		if (resultCallback != null)
		{
			resultCallback.onItemUseResult(resultUse);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
	{
		// getView stores the cell's InventoryItem under this tag, so the click resolves to the
		// item shown in that cell.
		final InventoryData inventoryItem = ((InventoryItem)v.getTag(R.id.TAG_INVENTORY_DATA)).itemData;
		Log.d("InventoryWindow", String.format("item clicked: %s", Lang.text(inventoryItem.getArtikul().title)));
		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("item", inventoryItem);
		options.put("listener", this);
		DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, options, ShowPolicy.OVER, false);
		// When the new count for this artikul is cleared, the grid is rebuilt so the "+N" badge
		// disappears.
		if (InventoryStorage.removeCountOfNewItem(inventoryItem.artikulId))
		{
			refreshInventory();
		}
	}

	/**
	 * The answer needs an "action_result" map. Money entries are summed by type: 1 is coins, 3 is
	 * silver and any other type is gems. For example, entries (1,50), (3,10) and (2,5) give 50
	 * coins, 10 silver and 5 gems. These sums and the added items are then dropped at the map
	 * center, and skill-based user params are updated.
	 */
	private void processAnswer(ActionCommandData value)
	{
		Log.d("InventoryWindow.onItemUse", "start");
		QuestUpdateGoalData data = (QuestUpdateGoalData)value.result.get("quest_update_goals");
		HashMap<String, Object> action_result = (HashMap<String, Object>)value.result.get("action_result");
		SoundManager.playFX("Music_Useofasubjectfromstock");

		int coins = 0;
		int gems = 0;
		int silver = 0;
		if (action_result.containsKey("money"))
		{
			for (LevelUpCommand.MoneyData coin : (ArrayList<LevelUpCommand.MoneyData>)action_result.get("money"))
			{
				if (coin.moneyType == 1)
				{
					coins += coin.amount;
				}
				else if (coin.moneyType == 3)
				{
					silver += coin.amount;
				}
				else
				{
					gems += coin.amount;
				}
			}
		}

		Log.d("InventoryWindow.onItemUse", "inventory update");
		// getAdded on this collection supplies the items dropped on the map below.
		InventoryCollection invUpdate = new InventoryCollection(action_result);

		GameEvents.dispatchEvent(Events.UPDATE_USER_QUESTS, true);

		Log.d("InventoryWindow.onItemUse", "MapDrop items");
		MapDropItemManager.dropInvInMapCenter(invUpdate.getAdded(), coins, gems, silver);

		Log.d("InventoryWindow.onItemUse", "update skills");
		UserStorage.updateParamsFromSkill(action_result);

		Log.d("InventoryWindow.onItemUse", "done");
	}

	/**
	 * The adapter draws its cells from _sortedItemList, this window handles grid item clicks, and
	 * the tabs are initialized only once the grid exists.
	 */
	private void initInventoryGrid()
	{
		mItemSlider = (ItemSlider) findViewById(R.id.item_slider);
		mItemSlider.setGridAdapter(new GridAdapter(mContext, new ArrayList<Integer>()));
		mItemSlider.getGridView().setHorizontalSpacing(9);
		mItemSlider.getGridView().setVerticalSpacing(0);
		mItemSlider.getGridView().setOnItemClickListener(this);
		mItemSlider.getGridView().setScrollbarFadingEnabled(false);
		mItemSlider.getGridView().setVerticalScrollBarEnabled(false);
		mItemTabs.initialize();
	}

	@Override
	protected void initListeners()
	{
		// The base listeners are set first; then this window handles the rename and avatar buttons
		// in onClick.
		super.initListeners();
		((Button)findViewById(R.id.inventory_bnt_change_playername)).setOnClickListener(this);
		((Button)findViewById(R.id.inventory_bnt_change_avatar)).setOnClickListener(this);
	}

	private void changeNames(View pressedButton)
	{
		HashMap<String, Object> options = new HashMap<String, Object>();
		// Mode 1 is passed together with this window as listener, so onNamesChanged refreshes the
		// stat values after the rename.
		options.put("mode", 1);
		options.put("listener", this);
		DialogManager.getInstance().showDialog(DialogManager.DIALOG_REGISTER, options, ShowPolicy.OVER, false);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			// Every click except rename drops the AVATAR_CHANGE subscription before the base click
			// handling. After the avatar button, the update comes through the listener passed to
			// SelectAvatarDialog instead.
			if (v.getId() != R.id.inventory_bnt_change_playername)
			{
				GameEvents.removeListener(Events.AVATAR_CHANGE, this);
			}
			super.onClick(v);
			switch (v.getId())
			{
				case R.id.inventory_bnt_change_playername:
					changeNames(v);
					break;
				case R.id.inventory_bnt_change_avatar:
					HashMap<String, Object> options = new HashMap<String, Object>();
					options.put("listener", this);
					SelectAvatarDialog.tryShow(options);
					break;
				case R.id.btn_to_the_store:
					// The window closes first; the store then opens on the same tab the inventory
					// was showing.
					dismiss();
					options = new HashMap<String, Object>();
					options.put("tab", (ItemTab) mItemTabs.getCurrentTab().getTag());
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_STORE, options, ShowPolicy.getDefaultEnqueuePolicy());
					break;
			}
		}
	}

	/**
	 * Rebuilds the cell list for _currentGridTab, sorts it, creates the grid on first use, and
	 * shows either the grid or the empty-tab panel.
	 */
	private void refreshInventory()
	{
		if (TutorialImpManager.getInstance().inTutorial())
		{
			_currentGridTab = 5;
		}
		_sortedItemList.clear();
		for (InventoryData item : InventoryStorage.getInventoryVector())
		{
			int itemTab = -1;
			// A null item or artikul leaves itemTab at -1. A type missing from mType2Tab makes the
			// unboxing of the null lookup throw, which is caught, so the tab also stays -1 and the
			// item is skipped.
			try
			{
				if (item != null && item.getArtikul() != null)
				{
					itemTab = mType2Tab.get(item.getArtikul().typeId);
				}

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			if (_currentGridTab == itemTab)
			{
				// Items shown on this tab are marked so that removeMarkedNewItems clears their new
				// state when the tab changes or the window stops.
				InventoryStorage.addForRemoveFromNewItems(item.artikulId);
				int countNew = InventoryStorage.getCountOfNewItem(item.artikulId);

				// A timed artikul gets one cell per expiry time, and only the last countNew of
				// them are flagged new. For example, 4 times with countNew 1 flags only index 3,
				// because i must be at least 4 - 1 = 3. An untimed artikul gets a single cell,
				// flagged when countNew > 0.
				if (item.getArtikul().validity > 0)
				{
					for (int i = 0; i < item.expiredTime.size(); i++)
					{
						InventoryItem invItem = new InventoryItem(item, item.expiredTime.get(i), i >= item.expiredTime.size() - countNew);
						_sortedItemList.add(invItem);
					}
				}
				else
				{
					InventoryItem invItem = new InventoryItem(item, item.getExpiredTime(), countNew > 0);
					_sortedItemList.add(invItem);
				}
			}
		}

		// Artikul 11382 sorts first, then new-flagged cells, then earlier item expiry. Expiry is
		// read from the item data and not from each cell's time, so cells of one item tie. Because
		// Collections.sort is stable, those cells keep their expiry-list order.
		Collections.sort(_sortedItemList, new Comparator<InventoryItem>()
		{
			public int compare(InventoryItem left, InventoryItem right)
			{
				if ((left.itemData.artikulId == 11382) != (right.itemData.artikulId == 11382))
					return left.itemData.artikulId == 11382 ? -1 : 1;
				if (left.showLblNewItem != right.showLblNewItem)
					return left.showLblNewItem ? -1 : 1;
				return left.itemData.getExpiredTime() < right.itemData.getExpiredTime() ? -1
					: left.itemData.getExpiredTime() > right.itemData.getExpiredTime() ? 1 : 0;
			}
		});


		if (mItemSlider == null)
		{
			initInventoryGrid();
		}

		// An empty tab hides the grid and shows that tab's empty text instead.
		if (_sortedItemList.size() == 0)
		{
			mItemSlider.setVisibility(View.GONE);
			mNoItems.setVisibility(View.VISIBLE);
			setNoItemsText();
		}
		else
		{
			mItemSlider.setVisibility(View.VISIBLE);
			mNoItems.setVisibility(View.GONE);
			mItemSlider.invalidateContent(_sortedItemList.size());
		}
	}

	private void setNoItemsText()
	{
		// Tab n reads entry n - 1, so a tab value of 0 has no entry here.
		mNoItemsText.setText(Lang.text(EMPTY_STRING_IDS[_currentGridTab-1]));
	}

	@Override
	public void onNamesChanged()
	{
		initPlayerInfoValues();
	}

	@Override
	public void onAvatarChange(int newAvatarId)
	{
		((ImageView)findViewById(R.id.inventory_image_avatar)).setImageResource(UserStorage.getAvatarResourceId());
	}

	@Override
	public void setupWidgets()
	{
		mNoItems = findViewById(R.id.rl_no_items);
		mNoItemsText = (TextView) findViewById(R.id.txt_no_items);
		mBtnToStore = (Button) findViewById(R.id.btn_to_the_store);
		mTabName = (TextView) findViewById(R.id.item_tab_name);
		mItemTabs = (ItemTabView) findViewById(R.id.inventory_tabs);
		mItemTabs.setMode(ItemTabView.TabMode.INVENTORY);
		mItemTabs.setDimensions(63, 38, -15);
		// When leaving a real tab, the new marks from that tab are cleared before switching; the
		// first selection, while the tab is still 0, clears nothing.
		mItemTabs.setTabChangeListener(new TabChangeListener()
		{
			@Override
			public void tabChanged(ItemTab itemTab)
			{
				if (_currentGridTab > 0 && _currentGridTab != itemTab.invTab)
				{
					InventoryStorage.removeMarkedNewItems();
				}
				mTabName.setText(Lang.text(itemTab.textCode));
				_currentGridTab = itemTab.invTab;
				refreshInventory();
			}
		});
	}

	@Override
	public void setupTypefaces()
	{
		// All text in the window gets the medium font first; the name value and tab name are then
		// set to the demi font.
		changeFonts((ViewGroup)view, MapActivity.fgMediumCond);
		((TextView)findViewById(R.id.inventory_your_name_val)).setTypeface(MapActivity.fgDemiCond);
		mTabName.setTypeface(MapActivity.fgDemiCond);
	}

	/**
	 * Walks the view tree recursively but does not descend into GridView, whose cells get their
	 * font in GridAdapter.getView.
	 */
	private void changeFonts(ViewGroup root, Typeface tf)
	{
		for (int i = 0; i < root.getChildCount(); i++)
		{
			View v = root.getChildAt(i);
			if (v instanceof TextView)
			{
				((TextView)v).setTypeface(tf);
			}
			else if (v instanceof Button)
			{
				((Button)v).setTypeface(tf);
			}
			else if (v instanceof GridView)
			{
				// grid cells set their own typeface in GridAdapter
			}
			else if (v instanceof ViewGroup)
			{
				changeFonts((ViewGroup)v, tf);
			}
		}
	}

	@Override
	public void onTutorialAction()
	{
		super.onTutorialAction();
		// Uses the first sorted cell, so the current tab needs at least one item; null is passed
		// for both the dialog and the result callback.
		onItemUse(null, _sortedItemList.get(0).itemData, null);
		dismiss();
	}

	@Override
	public void onGameEvent(Events eventType)
	{
		if (eventType == Events.AVATAR_CHANGE)
			onAvatarChange(0);
		else if (eventType == Events.UPDATE_INVENTORY)
		{
			try
			{
				// UPDATE_INVENTORY may be sent from any thread; the refresh runs directly on the
				// main looper and is posted to the UI thread otherwise.
				if (Looper.getMainLooper() == Looper.myLooper())
				{
					refreshInventory();
				}
				else
				{
					LiquidStorage.getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							refreshInventory();
						}
					});
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// Each tutorial event is handled once and then unsubscribed, so repeat deliveries are
		// ignored.
		if (eventType == Events.TRY_TO_UPDATE_TUTORIAL)
		{
			onTutorialStepUpdate(TutorialParams.Class.InventoryWindow);
			GameEvents.removeListener(Events.TRY_TO_UPDATE_TUTORIAL, this);
		}
		else if (eventType == Events.TRY_TO_VISIBLE_TUTORIAL)
		{
			onTutorialStepVisible();
			GameEvents.removeListener(Events.TRY_TO_VISIBLE_TUTORIAL, this);
		}
		else if (eventType == Events.TUTORIAL_ACTION)
		{
			onTutorialAction();
			GameEvents.removeListener(Events.TUTORIAL_ACTION, this);
		}
	}

	@Override
	protected void onStop()
	{
		// New-item marks are cleared, all listeners removed and the cell countdowns stopped.
		InventoryStorage.removeMarkedNewItems();
		GameEvents.removeListener(Events.AVATAR_CHANGE, this);
		GameEvents.removeListener(Events.UPDATE_INVENTORY, this);
		GameEvents.removeListener(Events.TRY_TO_UPDATE_TUTORIAL, this);
		GameEvents.removeListener(Events.TRY_TO_VISIBLE_TUTORIAL, this);
		GameEvents.removeListener(Events.TUTORIAL_ACTION, this);
		stopTimers();
		// The stopped timers are dropped after stopping so the set keeps no references to them.
		timers.clear();
		super.onStop();
	}

	/**
	 * In a tutorial on screens at least 700 high, the panel margins scale with SCALE and get a
	 * fixed extra unless the screen is full HD. For example, SCALE 1.5 without full HD gives left
	 * 210 + 100 = 310 and top 60 + 60 = 120. Otherwise only the left margin is set, to 155.
	 */
	public void setXHDPI()
	{
		if (TutorialManager.getInstance().inTutorial() && LiquidStorage.SCR_HEIGHT >= 700)
		{
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)findViewById(R.id.inventory_bg).getLayoutParams();
			params.leftMargin = (int)(140 * LiquidStorage.SCALE) + (LiquidStorage.isFullHD() ? 0 : 100);
			params.topMargin = (int)(40 * LiquidStorage.SCALE) + (LiquidStorage.isFullHD() ? 0 : 60);
			findViewById(R.id.inventory_bg).setLayoutParams(params);
		}
		else
		{
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)findViewById(R.id.inventory_bg).getLayoutParams();
			params.leftMargin = 155;
			findViewById(R.id.inventory_bg).setLayoutParams(params);
		}
	}

	/**
	 * Reads the outer window's _sortedItemList for its count and cells; getItem and getItemId
	 * return fixed values, so item data is passed through the view tag instead.
	 */
	public class GridAdapter extends BaseAdapter
	{
		private Context _context;
		private ArrayList<Integer> _imageIds;

		public GridAdapter(Context context, ArrayList<Integer> imageIds)
		{
			_context = context;
		}

		@Override
		public int getCount()
		{
			return _sortedItemList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			final View view;
			// A recycled convertView is rebound in full below, including its tag and any timer.
			if (convertView == null)
			{
				// load inflater list item
				LayoutInflater viewInflater = LayoutInflater.from(_context);
				view = viewInflater.inflate(R.layout.inventory_item, null);
			}
			else
			{
				view = convertView;
			}
			if (position < _sortedItemList.size())
			{
				InventoryItem item = _sortedItemList.get(position);
				ArtikulData artData = item.itemData.getArtikul();
				final int artikulId = item.itemData.artikulId;

				View countNewView = view.findViewById(R.id.lenta_new_count);
				TextView countNewText = (TextView)view.findViewById(R.id.inventory_count_new_text);
				int countNew = InventoryStorage.getCountOfNewItem(artikulId);

				// The badge shows only while the storage still has a new count and this cell is
				// flagged. A timed cell shows "+1", and an untimed one shows the whole count, for
				// example "+3". Otherwise the cell's flag is cleared.
				if (countNew > 0 && item.showLblNewItem)
				{
					countNewView.setVisibility(View.VISIBLE);
					countNewText.setVisibility(View.VISIBLE);
					int count = item.time > 0 ? 1 : countNew;
					countNewText.setText(String.format("+%d", count));
				}
				else
				{
					item.showLblNewItem = false;
					countNewView.setVisibility(View.INVISIBLE);
					countNewText.setVisibility(View.INVISIBLE);
				}

				Typeface demi = MapActivity.fgDemiCond;
				TextView text = (TextView)view.findViewById(R.id.inventory_item_text_title);
				text.setTypeface(demi);
				text.setText(Lang.text(artData.title));
				TextView count = (TextView)view.findViewById(R.id.inventory_item_text_count);
				count.setTypeface(demi);
				// A timed cell stands for a single unit, so it shows "x1"; an untimed cell shows
				// the stack count.
				count.setText(String.format("x%d", (item.time > 0) ? 1 : item.itemData.getCnt()));

				ImageView img = (ImageView)view.findViewById(R.id.inventory_item_image_icon);
				LoaderImageView.LoaderImageViewToExist(img, artData.getFullFileName());

				// The tag must be set before updateTimer, which reads it to find the cell's item
				// and expiry time.
				view.setTag(R.id.TAG_INVENTORY_DATA, item);
				if (artData.validity > 0)
				{
					view.findViewById(R.id.inventory_item_timer).setVisibility(View.VISIBLE);
					updateTimer(view);
				}
				else
				{
					view.findViewById(R.id.inventory_item_timer).setVisibility(View.INVISIBLE);
				}

				Button btnUse = (Button)view.findViewById(R.id.button_use);
				btnUse.setTypeface(demi);
				btnUse.setPadding(0, -5, 0, 0);
				btnUse.setText(Lang.text("mini.btn_use"));
				int visibility;

				// Only manually usable items get a visible Use button and a cell click handler.
				// The cell click calls onItemClick directly, and the Use button calls onItemUse
				// with no result callback, then clears the new count.
				if (ArtifactArtikulActionData.isManuallyUsable(artData))
				{
					visibility = View.VISIBLE;
					view.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							onItemClick((GridView) parent, view, position, position);
						}
					});
					final InventoryData itemWrapper = item.itemData;
					btnUse.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							onItemUse(null, itemWrapper, null);
							if (InventoryStorage.removeCountOfNewItem(artikulId))
							{
								refreshInventory();
							}
						}
					});
				}
				else
				{
					visibility = View.GONE;
				}
				btnUse.setVisibility(visibility);
			}
			return view;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		setOnCancelListener(null);
		stopTimers();
	}

	/**
	 * Null entries are skipped, and the set itself is left as it is; onStop clears it after
	 * stopping.
	 */
	private void stopTimers()
	{
		for(Timer timer : timers)
		{
			if(timer != null)
				timer.stop();
		}
	}
}
