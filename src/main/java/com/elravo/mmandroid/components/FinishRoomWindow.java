/*
 * Builds the end-of-round dialog for a room: it decides success from items found against the
 * total, then fills in the header, time, experience and coin rewards with their modifier strings,
 * the mastery progress bar and the loot strip. The constructor reads the result map and
 * RoomContainer's static counters, updates friend walkers on a win, inflates the layout, and then
 * runs initData (which calls updateBonuses) and initListener. The close button, the cancel button,
 * dialog cancellation, the back key outside the tutorial and the tutorial action all lead into
 * onClick. onClick switches the game state to the map, and only if that succeeds does it drop
 * listeners and shared state and let the bubble animation dismiss the dialog. The window also
 * writes to shared state: it adds loot ids to LiquidStorage.finishRoomArtikul and replaces
 * InstrumentAction.usingNow.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.ContentManager;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.ScreenReciever;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.components.roomui.RoomContainer;
import com.elravo.mmandroid.components.tutorial.ITutorialDialog;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialParams;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.FriendData;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MasterLevelData;
import com.elravo.mmandroid.data.ModeData;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.Hinter;
import com.elravo.mmandroid.managers.PauseScreenBlockManager;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.ui.widgets.BubbleWidget;
import com.elravo.mmandroid.ui.widgets.InstrumentAction;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

public class FinishRoomWindow extends BaseRoomWindow implements View.OnClickListener, IGameEvent, DialogInterface.OnCancelListener, ITutorialDialog {
	
	/**
	 * Keys read here are room_id_recovery, room_data, levelup, exec_time, user_room, money_add,
	 * exp_mod and the loot lists; doClean sets the map to null, so nothing may read it after
	 * closing.
	 */
	private HashMap<String, Object> result = new HashMap<String, Object>();
	/**
	 * Holds the recovered id from the result map until initData overwrites it with roomData.id.
	 */
	private Integer roomId;
	private LevelUpCommand.LevelUpData levelUpData = null;
	
	private boolean showRecords = false;
	/**
	 * True when the found count reaches the total; 10 of 10 succeeds and 9 of 10 fails, and a
	 * total of 0 counts as success.
	 */
	private boolean success;
	/**
	 * Round duration in seconds; initData shows it as minutes and seconds.
	 */
	private int exec_time;

	private int totalItem;
	private int findingItem;
	private int etime;
	private int minEtime;
	private boolean personalRecord = false;
	private ModeData mode;
	private int friendId;
	private int friendEtime;
	

	/**
	 * roomData must resolve here, from the map or from storage, because initData reads roomData.id
	 * with no null check; the win branch below only skips its own work when roomData is null.
	 */
	public FinishRoomWindow(Context context, HashMap<String, Object> _result) {
		super(context, null);
		this.context = context;
		
		this.result = _result;
		roomId = (Integer) result.get("room_id_recovery");
		roomData = (RoomData) result.get("room_data");		
		levelUpData = (LevelUpCommand.LevelUpData) result.get("levelup");
		modeId = RoomContainer.currentModeId;
		totalItem = RoomContainer.totalItem;
		findingItem = RoomContainer.findingItem;
		// Looks the room up by the recovered id when the result map carries no room data.
		if (roomData == null) roomData = RoomDataStorage.getRoom(roomId);	
		
		// The live room object wins; otherwise the map value is unboxed, so a missing exec_time
		// entry throws a NullPointerException.
		if (GameObjectManager.get().getRoomGameObj() != null) {
			exec_time = GameObjectManager.get().getRoomGameObj().exec_time;
		} else {
			exec_time = (Integer) result.get("exec_time");
		}
		
		success = findingItem >= totalItem;
		
		// On a win, the friend locked to this room's code is unlocked and the helping friend is
		// put to sleep. Cellar rooms use the cellar object's walker manager, other rooms use the
		// map's.
		if (success && roomData!=null) {			
			if (roomData.isCellarRoom()) {
				if (GameObjectManager.get().getCellarGameObject().friendWalkerManager.containsLockedFriend(roomData.code)) {
					GameObjectManager.get().getCellarGameObject().friendWalkerManager.unlockFriend();
				}	
				GameObjectManager.get().getCellarGameObject().friendWalkerManager.putHelpingFriendToSleep();
			} else {
				if (GameObjectManager.get().getMapObject().friendWalkerManager.containsLockedFriend(roomData.code)) {
					GameObjectManager.get().getMapObject().friendWalkerManager.unlockFriend();
				}	
				GameObjectManager.get().getMapObject().friendWalkerManager.putHelpingFriendToSleep();
			}
		}
		
		
		showRecords = false; // Социальные рекорды пока убраны
		if (showRecords) {
			initUI(R.layout.dialog_enter_room_out);
		} else {
			initUI(R.layout.dialog_enter_room_out_old);		
		
			// Scaling runs after inflation, so it covers every view in the layout.
			MiscFuncs.scaleAll(view);
		}
		
		// On full-HD screens the frame loses its gravity; in the tutorial, initData then positions
		// it with fixed margins.
		if (LiquidStorage.isFullHD()) {
			View mainFrameI = findViewById(R.id.frame);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainFrameI.getLayoutParams();
			params.gravity = Gravity.NO_GRAVITY;
		}
		
		
		ImageView imageView = (ImageView) findViewById(R.id.window_top);
		LoaderImageView.loadDownloadableBitmapToUi(imageView, "gfx/drawable_resources/room_window_top.jpg");
				
		// initData needs the inflated layout and a resolved roomData, so it must run after initUI
		// and the room lookup above.
		initData();
		initListener();
	}	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// Plays a win or fail jingle chosen by success.
		if (success) {
	    	SoundManager.playFX("Music_WinGoodluck");
		} else {
			SoundManager.playFX("Music_Failurealas");
		}
		
	}
	
	
	@Override
	public void initData() {
		roomId = roomData.id;
		
		// The user_room record from the result map is compared with the record now held in
		// RoomDataStorage. A different masterLevel means the level changed during this round.
		UserRoomData userRoomData = null;
		if (result.containsKey("user_room")) userRoomData = (UserRoomData) result.get("user_room");	
		int showProgressValue = 0;
		String oldMLTitle = "";
		if (userRoomData != null) {
			int oldML = userRoomData.masterLevel;
			MasterLevelData roomMLData = roomData.getMasterLevelData(oldML);
			oldMLTitle = roomMLData.title;
			
			showProgressValue = Math.round(userRoomData.count * roomMLData.percentPerExec);
			
			userRoom = RoomDataStorage.getUserRoom(roomId);
			int newML = userRoom.masterLevel;
			// When the level changed, progress uses the new level's per-run rate, and the window
			// subscribes to UPDATE_ROOM_ML.
			if (newML != oldML) {
				roomMLData = roomData.getMasterLevelData(newML);	
				GameEvents.addListener(GameEvents.Events.UPDATE_ROOM_ML, this);
			}
			// Progress percent is count times percentPerExec, rounded. For example, 7 × 12.5 =
			// 87.5 gives 88, while 9 × 12.5 = 112.5 gives 113 and is capped to 100. A level change
			// always shows a full bar.
			showProgressValue = Math.round(userRoom.count * roomMLData.percentPerExec);
			
			if (newML != oldML) showProgressValue = 100;
			if (showProgressValue > 100) showProgressValue = 100;		
		}
			
		
		// The unused header is made INVISIBLE rather than GONE, so it still takes its layout
		// space.
		if (success) {
			setTextToTextView(R.id.user_congrat_text_header_success, Lang.text("frw.success"), true);
			findViewById(R.id.user_congrat_text_header_failure).setVisibility(View.INVISIBLE);
		} else {
			setTextToTextView(R.id.user_congrat_text_header_failure, Lang.text("frw.bad_luck"), true);
			findViewById(R.id.user_congrat_text_header_success).setVisibility(View.INVISIBLE);
		}
		
		setTextToTextView(R.id.user_congrat_found_text, String.format(Lang.text("frw.whatFound"), findingItem, totalItem), false);
		
		// The seconds split into minutes and remainder; 125 shows as 2 and 5.
		setTextToTextView(R.id.user_congrat_time_text, String.format(Lang.text("frw.timeSpent"), (exec_time/60), (exec_time%60)), false);

		//Private
		if (showRecords) {
			if (minEtime == 0) minEtime = etime;
			roomId = roomData.id;
			mode = RoomDataStorage.getModeData(modeId);
			
			((TextView)findViewById(R.id.user_congrat_found)).setText(findingItem+" из "+totalItem);
			
			((TextView)findViewById(R.id.user_congrat_found_text)).setText(Lang.text("records.itemsFound"));
			
			((TextView)findViewById(R.id.user_congrat_time)).setText(String.format(Lang.text("min.sec."), (etime/60), (etime%60)));
			((TextView)findViewById(R.id.user_congrat_time_text)).setText(Lang.text("records.timeSpent"));

			((TextView)findViewById(R.id.user_record_title)).setText(Lang.text("records.records"));
			((TextView)findViewById(R.id.user_record_time)).setText(String.format(Lang.text("min.sec."), (minEtime/60), (minEtime%60)));
			((TextView)findViewById(R.id.user_record_text)).setText(Lang.text(etime < minEtime ? "records.oldRecord" : "records.yourRecord"));
			((TextView)findViewById(R.id.user_record_descr)).setText(mode.title.length() > 19 ? Lang.text(mode.title) : String.format(Lang.text("records.mode"), Lang.text(mode.title)));
					
			((TextView)findViewById(R.id.friend_record_time)).setText(friendId != 0 ? String.format(Lang.text("min.sec."), (friendEtime/60), (friendEtime%60)) : String.format(Lang.text("min.sec."), (minEtime/60), (minEtime%60)));
			((TextView)findViewById(R.id.friend_record_text)).setText(Lang.text("records.friendRecord"));
			FriendData friend = null;
			if (friendId != 0 && friendId != UserStorage.id) {
				friend = FriendStorage.getFriend(friendId);
			}					
			((TextView)findViewById(R.id.friend_record_name)).setText(friend == null || friend.name.equals("") ?	"" : "("+ friend.name +")"); 
			
			String infoText = Lang.text("records.noRecord");			
			if (etime < minEtime) {
				personalRecord = true;
				infoText = Lang.text("records.personalRecord");				
			}
			if (personalRecord && friendId != 0 && etime < friendEtime) infoText = Lang.text("records.amongFriends");
		}
		
		int moneyAdd = 0;
		// A missing money_add entry leaves the base coin reward at 0.
		if (result.containsKey("money_add")) moneyAdd = (Integer) result.get("money_add");		
		String roomName = Lang.text(roomData.title);
		setTextToTextView(R.id.room_title, roomName, true);
		// Titles over 20 characters drop to 18 raw pixels; COMPLEX_UNIT_PX is not scaled by screen
		// density.
		if (roomName.length()>20) {
			TextView title = (TextView)findViewById(R.id.room_title); 
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
		}
		
		int addExp;
		try {
    		// Uses the result map's record first, then storage; with neither, it falls back to
    		// master level 0 data.
    		UserRoomData _userRoom = userRoomData != null ? userRoomData : RoomDataStorage.getUserRoom(roomData.id);
    		MasterLevelData mlData;
    		if (_userRoom != null) {
    			mlData = _userRoom.getMasterLevelData();
    		} else {
    			mlData = roomData.getMasterLevelData(0);
    		}
    		addExp = mlData.exp;
    		// Integer math removes the click share: exp 50 with click_exp_percent 20 gives 50 × 80
    		// / 100 = 40.
    		addExp = addExp * (100 - SettingStorage.click_exp_percent) /  100; 
    	} catch (Exception e) {
    		// Any failure above, such as missing level data, falls back to the level-up payload's
    		// add_exp, or 0 without one.
    		addExp = levelUpData == null ? 0 :  levelUpData.add_exp;
    		e.printStackTrace();
    	}
		
		// The mode's share the round paid counts in with the room's own exp modifier.
		if (result.containsKey("exp_mod")) expModRoomValue = (Integer) result.get("exp_mod");
		// Sets allExpAdd and the four modifier strings shown by the reward labels below, so it
		// must run before them.
		updateBonuses(addExp);
		if (addExp < 0) addExp = -addExp;
		
		String allExp = String.valueOf(allExpAdd);
		
		setTextToTextView(R.id.user_reward_exp_val, allExp, false);
		setTextToTextView(R.id.user_reward_title, Lang.text("frw.award"), false);
		
		// The coin label joins text rather than adding numbers: 30 with "+5" and "+10%" shows
		// "30+5+10%", and the percent is never applied to a coin total.
		setTextToTextView(R.id.user_reward_coins_val, String.valueOf(moneyAdd)+moneyModValue+moneyModPValue, false);
		
		if (roomData.isCellarRoom()) {
		    setTextToTextView(R.id.user_reward_exp, Lang.text("orw.exp_enlight"), false);
		    setTextToTextView(R.id.user_reward_coins, Lang.text("orw.money_silver"), false);
		    
		    ((ImageView) findViewById(R.id.user_reward_exp_star)).setBackgroundResource(R.drawable.icon_exp_cellar);
		    ((ImageView) findViewById(R.id.user_reward_coins_icon)).setBackgroundResource(R.drawable.icon_coins_cellar);
		} else {
		    setTextToTextView(R.id.user_reward_exp, Lang.text("orw.exp"), false);
		    setTextToTextView(R.id.user_reward_coins, Lang.text("orw.money"), false);
		}
				
		((ImageView) findViewById(R.id.user_mastery_goblet)).setImageResource(R.drawable.room_window_mastery_goblet_1);
		
		// Shows the level title from the result map's record, or an empty title when there was
		// none.
		setTextToTextView(R.id.user_mastery_level, Lang.text(oldMLTitle), true);
		
		setUserProgress(showProgressValue);
		
		setTextToTextView(R.id.user_mastery_title, Lang.text("frw.masterLv"), false);
		setTextToTextView(R.id.user_mastery_prog_title, Lang.text("frw.toNextLv"), false);		
				
		LoaderImageView.LoaderImageViewToExist((ImageView)findViewById(R.id.roompic), "gfx/images/data/rooms/"+ roomData.fileName +".jpg");
			
		setTextToTextView(R.id.room_items_title, Lang.text("frw.found"), false);

		// Only the close button is set up, and its label depends on success.
		setDialogControl(false, null, success ? Lang.text("frw.closeBtn") : Lang.text("frw.closeBtnFail"));		
				
		
		ArrayList<InventoryData> invUpdateAdded = new ArrayList<InventoryData>();
		// Lists are appended in this fixed order and each value must be an
		// ArrayList<InventoryData>. An item listed under two keys appears twice.
		String keysToCheck[] = {"new_ml_bonus", "ml_bonus", "room_bonus", "tutorial_bonus", "event_bonus", "mode_bonus", "phenomenon_del_bonus", "quest_drop", "common_bonus"};
		for (String keyToCheck : keysToCheck) {
			if (result.containsKey(keyToCheck)) {
				 invUpdateAdded.addAll((ArrayList<InventoryData>) result.get(keyToCheck));
			}
		}		
			
		LinearLayout items_needs_scroll = (LinearLayout) findViewById(R.id.room_items_scroll_layout);
		// Clearing first keeps a repeated initData from duplicating entries.
		items_needs_scroll.removeAllViews();
				
		_allElements = 0;
		for (InventoryData invData : invUpdateAdded) {
			// Invisible-type artikuls are skipped. Each other item is recorded in the shared
			// LiquidStorage.finishRoomArtikul list and shown with its count change.
			if (invData.getArtikul().typeId != ArtikulStorage.ARTIFACT_TYPE_UNVISIBLE_ITEM) {
				LiquidStorage.finishRoomArtikul.add(invData.getArtikul().id);
				ItemOut itemOut = new ItemOut(context, invData.getArtikul().getFullFileName(), 0);
				itemOut.setCount(invData.cntChange, 0, false);
				itemOut.setArtikulData(invData.getArtikul());
				items_needs_scroll.addView(itemOut);
				_allElements++;
			}
		}
		// With no visible loot a message is shown; otherwise the message is hidden and the scroll
		// strip is revealed.
		if (_allElements == 0) {
			setTextToTextView(R.id.zero_loot_txt, Lang.text("frw.notingFound"), false);
		} else {
			((TextView)findViewById(R.id.zero_loot_txt)).setVisibility(View.INVISIBLE);
			((HorizontalScrollView)findViewById(R.id.room_items_scroll)).setVisibility(View.VISIBLE);
		}		
		
		// Subscribed only while a tutorial runs; onGameEvent drops each event after its first
		// delivery, and onClick removes all of them.
		if (TutorialManager.getInstance().inTutorial()) {
			GameEvents.addListener(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL, this);
			GameEvents.addListener(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL, this);
			GameEvents.addListener(GameEvents.Events.TUTORIAL_ACTION, this);
		}	
		
		// Full-HD tutorial placement sets a fixed top margin; the extra left margin applies only
		// when the next step's actionId is 8.
		if (TutorialManager.getInstance().inTutorial() && LiquidStorage.isFullHD()) {
			View mainFrame = findViewById(R.id.frame);

			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainFrame.getLayoutParams();
			if (TutorialManager.getInstance().getNextStep().actionId == 8) {
				params.leftMargin = 250;
			}				
			params.topMargin = 100;
		}
	}
	
	/**
	 * Count of visible loot entries, reset on each initData pass.
	 */
	private int _allElements = 0;

	/**
	 * Adds flat experience from skills (enlightenment keys for cellar rooms), the helper friend
	 * and the room value, then applies the percent sum. Money modifiers only produce display
	 * strings. The method reads userRoom, so a null record throws and is caught below.
	 */
	public void updateBonuses(long addExp) {
		try {
			// Reset first so that a failure part way through leaves blank strings rather than
			// stale ones.
			expModValue = "";
			expModPValue = "";
			moneyModValue = "";
			moneyModPValue = "";
			
			long expMod = 0;
			if (roomData.isCellarRoom()) {
				expMod = InventoryStorage.getTotalSkillValueNew("ROOM_ENL_MOD", 0);
			} else {
				expMod = InventoryStorage.getTotalSkillValueNew("ROOM_EXP_MOD", 0); 
			}
			
			// The helper counts only when its id is non-zero and the friend is found. The taken
			// friend adds nothing to flat experience, only to the percent and money lines.
			if (userRoom.helperId != 0 && FriendStorage.getFriend(userRoom.helperId) != null) {
				expMod += userRoom.helperId != 0 ? FriendStorage.getFriend(userRoom.helperId).getProfession().exp : 0;
			}
			
			// With skill or helper experience, the shown value is room plus that amount: room 5
			// and expMod 3 give "+8". Otherwise the room value is shown alone, or nothing.
			if (expMod > 0) {
				expModValue = "+"+(expModRoomValue+expMod);
			} else if (expModRoomValue > 0) {
				expModValue = "+"+expModRoomValue;	
			} else {
				expModValue = "";
			}
			
			// Flat total: addExp 40, room 5 and expMod 5 give 50.
			allExpAdd = (expModRoomValue+addExp+expMod);
			
			long expModP; 
			if (roomData.isCellarRoom()) {
				expModP = InventoryStorage.getTotalSkillValueNew("ROOM_ENL_MODP",0);
			} else {
				expModP = InventoryStorage.getTotalSkillValueNew("ROOM_EXP_MODP",0);
			}
			// If the taken friend's lookup yields null, the dereference throws, and the catch
			// leaves the remaining strings empty.
			expModP += FriendStorage.takenFriendId != 0 ? FriendStorage.getFriend(FriendStorage.takenFriendId).getProfession().exp_p : 0;
			
			if (userRoom.helperId != 0 && FriendStorage.getFriend(userRoom.helperId) != null) {
				expModP += userRoom.helperId != 0 ? FriendStorage.getFriend(userRoom.helperId).getProfession().exp_p : 0;
			}
			if (expModP > 0) {
				expModPValue = "+"+(expModPRoomValue+expModP)+"%";
			} else if (expModPRoomValue > 0) {
				expModPValue = "+"+expModPRoomValue+"%";		
			} else {
				expModPValue = "";
			}			
			// The percent is applied to the flat total with integer truncation: 55 at 10% adds 550
			// / 100 = 5, giving 60.
			allExpAdd += (allExpAdd*(expModPRoomValue+expModP)/100);	
			
			long moneyMod; 
			if (roomData.isCellarRoom()) {
				moneyMod = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MOD_BASEMENT", 0);
			} else {
				moneyMod = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MOD",0);
			}
			moneyMod += FriendStorage.takenFriendId != 0 ? FriendStorage.getFriend(FriendStorage.takenFriendId).getProfession().money : 0;
			
			if (userRoom.helperId != 0 && FriendStorage.getFriend(userRoom.helperId) != null) {
				moneyMod += userRoom.helperId != 0 ? FriendStorage.getFriend(userRoom.helperId).getProfession().money : 0;
			}
			
			// The money strings follow the same rule as the experience ones, but no money total is
			// computed.
			if (moneyMod > 0) {
				moneyModValue = "+"+(moneyModRoomValue+moneyMod);
			} else if (moneyModRoomValue > 0) {
				moneyModValue = "+"+moneyModRoomValue;	
			} else {
				moneyModValue = "";
			}
			
			long moneyModP; 
			if (roomData.isCellarRoom()) {
				moneyModP = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MODP_BASEMENT",0);
			} else {
				moneyModP = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MODP",0);
			}
			moneyModP += FriendStorage.takenFriendId != 0 ? FriendStorage.getFriend(FriendStorage.takenFriendId).getProfession().money_p : 0;
			
			if (userRoom.helperId != 0 && FriendStorage.getFriend(userRoom.helperId) != null) {
				moneyModP += userRoom.helperId != 0 ? FriendStorage.getFriend(userRoom.helperId).getProfession().money_p : 0;
			}
			
			if (moneyModP > 0) {
					moneyModPValue = "+"+(moneyModPRoomValue+moneyModP)+"%";
			} else if (moneyModPRoomValue > 0) {
					moneyModPValue = "+"+moneyModPRoomValue+"%";
			} else {
					moneyModPValue = "";
			}			
		} catch (Exception e) {
			// Exceptions are swallowed here. If the failure happens before allExpAdd is assigned,
			// it keeps whatever value it held.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Both buttons and dialog cancellation end up in onClick.
	 */
	public void initListener() {
		((Button)findViewById(R.id.cancel_bttn)).setOnClickListener(this);
		((Button)findViewById(R.id.bttn_close)).setOnClickListener(this);
		this.setOnCancelListener(this);		
	}
	
	
	@Override
	protected void doClean() {
		// Clearing before replacing also empties the old list for any code still holding a
		// reference to it.
		result = null;
		InstrumentAction.usingNow.clear();
		InstrumentAction.usingNow = null;
		InstrumentAction.usingNow = new ArrayList<>();
		
		super.doClean();
	}
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.bttn_close:
			case R.id.cancel_bttn:
				
				// Clears queued dialogs so none opens over the map after this one.
				DialogManager.getInstance().clearQueue();
				
				Log.v("FinishRoomWindow", "Closing room. roomId = " + roomId);
				((Button)findViewById(R.id.cancel_bttn)).setOnClickListener(null);
				if (PauseScreenBlockManager.getInstance().isPaused()) PauseScreenBlockManager.getInstance().stopProcessInRoom();
				
				// Teardown runs only when switching to ON_MAP returns true; otherwise the window
				// stays open with its listeners in place.
				boolean status = LiquidStorage.turnRoomStatus(LiquidStorage.STATES.ON_MAP);
				if (true == status) {
					// context is nulled before teardown; the callbacks below reach the map through
					// LiquidStorage instead.
					context = null;
					Hinter.clearAll();
					doClean();
					GameEvents.removeListener(GameEvents.Events.UPDATE_ROOM_ML, this);
					GameEvents.removeListener(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL, this);
					GameEvents.removeListener(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL, this);
					GameEvents.removeListener(GameEvents.Events.TUTORIAL_ACTION, this);
					
					// Dismissal waits for the bubble animation to start, so the dialog stays on
					// screen until then.
					LiquidStorage.getMapActivity().bubbleWidget.start(new BubbleWidget.IAnimateCallback() {
						@Override
						public void onStartAnimate() {
							dismiss();
				        	   Log.d("NoneTexture", "bubble start (FRW)");
				    		   ScreenReciever.wasScreenOn = 2;                                                                  
				    		   StatProtocol.updateMessages();
				    		   
				               ContentManager.backFromTheRoom();
				               // the map is back: the bubble goes as the room's own does once it has loaded
				               LiquidStorage.getMapActivity().handlerUIThread.postDelayed(new Runnable() {
				                   @Override
				                   public void run() {
				                       LiquidStorage.getMapActivity().bubbleWidget.stop();
				                   }
				               }, 500);
						}
						@Override
						public void onFinishAnimate() {
							// The next tutorial step starts only after the animation ends, which
							// is after the dialog has been dismissed.
							GameEvents.dispatchEvent(GameEvents.Events.TUTORIAL_INIT_NEXT_STEP);
						}
					});
				}
			break;
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// During the tutorial, and for any key other than back, the default handling applies.
		// Otherwise back acts as close and the event is consumed.
		if (TutorialManager.getInstance().inTutorial() || keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		onClick(findViewById(R.id.bttn_close));
		return true;
	}


	@Override
	public void onTutorialAction() {
		// The base tutorial handling runs first, then the window closes.
		super.onTutorialAction();
		onClick(findViewById(R.id.bttn_close));
	}

	
	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		// Each tutorial event is handled once and then unsubscribed, so a repeated dispatch does
		// nothing here.
		if (eventType == GameEvents.Events.TRY_TO_UPDATE_TUTORIAL) {
			onTutorialStepUpdate(TutorialParams.Class.FinishRoomWindow);
			GameEvents.removeListener(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL, this);
		} else if (eventType == GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL) {
			onTutorialStepVisible();
			GameEvents.removeListener(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL, this);
		} else if (eventType == GameEvents.Events.TUTORIAL_ACTION) {
			onTutorialAction();
			GameEvents.removeListener(GameEvents.Events.TUTORIAL_ACTION, this);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog takes the same close path as the buttons.
		onClick(findViewById(R.id.bttn_close));
	}
}
