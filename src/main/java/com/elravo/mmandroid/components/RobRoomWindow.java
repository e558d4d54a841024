/*
 * Shows the result window after a room rob: the reward experience and coins, mastery progress, and
 * the items that dropped. The constructor reads the result map, updates the friend walker on the
 * cellar or the map, and inflates the layout. initData then fills the views from the map and from
 * RoomDataStorage, and initListener wires up closing. Every close route (two buttons, the linlay2
 * area, the back key, a dialog cancel, a tutorial action) goes through onClick. onClick
 * unregisters the window from UPDATE_ROOM_ML, restores the pre-room state and hands control back
 * to the map.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.LevelUpCommand;
import com.elravo.mmandroid.components.roomui.RoomContainer;
import com.elravo.mmandroid.components.tutorial.ITutorialDialog;
import com.elravo.mmandroid.components.tutorial.TutorialParams;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MasterLevelData;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.initializers.InitQuestPanel;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

public class RobRoomWindow extends BaseRoomWindow implements View.OnClickListener, IGameEvent, DialogInterface.OnCancelListener, ITutorialDialog {

	/**
	 * Copied from roomData.id in initData; used in the close log.
	 */
	private int roomId;
	private HashMap<String, Object> result = new HashMap<String, Object>();
	/**
	 * Used in initData only as the XP fallback when computing XP throws.
	 */
	private LevelUpCommand.LevelUpData levelUpData = null;

	private boolean showRecords = false;
    /**
     * Number of loot tiles actually added; hidden artikuls are not counted.
     */
    private int _allElements = 0;
	/**
	 * Chooses the header text, the sound in onCreate and the close button label.
	 */
	private boolean success;

	/**
	 * result must hold a RoomData under "room_data", because initData reads roomData.id without a
	 * null check; "levelup" may be absent and then stays null.
	 */
	public RobRoomWindow(Context context, HashMap<String, Object> result) {
        super(context, null);
		this.context = context;
		this.result = result;
        this.roomData = (RoomData)result.get("room_data");
		this.levelUpData = (LevelUpCommand.LevelUpData)result.get("levelup");
		// Snapshot of the mode that was active when the window was built.
		this.modeId = RoomContainer.currentModeId;

        success = true;

        if(success){
            if(roomData != null)
            {
                // Cellar rooms use the cellar's friend walker manager and the rest use the map's.
                // A locked friend tied to this room code is unlocked, and the helping friend is
                // put to sleep in both cases.
                if(roomData.isCellarRoom()){
                    if(GameObjectManager.get().getCellarGameObject().friendWalkerManager.containsLockedFriend(roomData.code))
                        GameObjectManager.get().getCellarGameObject().friendWalkerManager.unlockFriend();
                    GameObjectManager.get().getCellarGameObject().friendWalkerManager.putHelpingFriendToSleep();
                }
                else
                {
                    if(GameObjectManager.get().getMapObject().friendWalkerManager.containsLockedFriend(roomData.code))
                        GameObjectManager.get().getMapObject().friendWalkerManager.unlockFriend();
                    GameObjectManager.get().getMapObject().friendWalkerManager.putHelpingFriendToSleep();
                }

            }
        }
        showRecords = false;
		if(showRecords){
	        initUI(R.layout.dialog_enter_room_out);
		} else {
	        initUI(R.layout.dialog_enter_room_out_old);
	        // Scaling is applied only to the older layout variant.
	        MiscFuncs.scaleAll(view);
		}
        // On full HD screens the frame's gravity is cleared in its existing layout params.
        if(LiquidStorage.isFullHD()){
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.frame).getLayoutParams();
            params.gravity = Gravity.NO_GRAVITY;
        }

        LoaderImageView.loadDownloadableBitmapToUi((ImageView) findViewById(R.id.window_top), "gfx/drawable_resources/room_window_top.jpg");
        // initData must run after initUI because it looks up views of the inflated layout.
        initData();
        initListener();

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// The sound is picked by success: a win tune or a failure tune.
		if(success){
			SoundManager.playFX("Music_WinGoodluck");
		}
		else {
			SoundManager.playFX("Music_Failurealas");
		}
	}
	@Override
	public void initData() {
		roomId = roomData.id;
		UserRoomData userRoomData = null;
		
		// "user_room" holds the room state from before the rob; it is optional, and without it the
		// progress bar shows 0 and the mastery title is empty.
		if (result.containsKey("user_room")) {
			userRoomData = (UserRoomData) result.get("user_room");
		}

		int showProgressValue = 0;
		
		String oldMLTitle = "";
		if (userRoomData != null) {
			int oldML = userRoomData.masterLevel;
			MasterLevelData roomMLData = roomData.getMasterLevelData(oldML);
			
			oldMLTitle = roomMLData.title;
			int oldProgressValue = Math.round(roomMLData.percentPerExec * userRoomData.count);
			// userRoom is the current state from storage, so comparing its masterLevel with oldML
			// tells whether this rob raised the mastery level.
			userRoom = RoomDataStorage.getUserRoom(roomId);
			int newML = userRoom.masterLevel;
			// After a level-up, progress is measured with the new level's percentPerExec and the
			// window starts listening for mastery updates.
			if (newML != oldML) {
				roomMLData = roomData.getMasterLevelData(newML);
				// Зарегистрироваться на событие обновления мастер левела
				GameEvents.addListener(GameEvents.Events.UPDATE_ROOM_ML, this);
			}

			int newProgressValue = Math.round(roomMLData.percentPerExec * userRoom.count);
			
			// A level-up fills the bar to 100. Otherwise the bar shows percentPerExec times count,
			// rounded: 2.5 × 12 gives 30, and 2.5 × 50 gives 125, which is capped at 100.
			if (newML != oldML) {
				showProgressValue = 100;
			}
			else {
				showProgressValue = newProgressValue;
			}
			if (showProgressValue > 100) {
				showProgressValue = 100;
			}
		}
		
		if (success) {
			setTextToTextView(R.id.user_congrat_text_header_success, Lang.text("frw.success"), true);
			findViewById(R.id.user_congrat_text_header_failure).setVisibility(View.INVISIBLE);
		} else {
			setTextToTextView(R.id.user_congrat_text_header_failure, Lang.text("frw.bad_luck"), true);
			findViewById(R.id.user_congrat_text_header_success).setVisibility(View.INVISIBLE);
		}
		findViewById(R.id.found_info_area).setVisibility(View.GONE);
		findViewById(R.id.time_info_area).setVisibility(View.GONE);
		
		// Defaults to 0 when absent; the cast unboxes, so a stored value must be an Integer.
		int moneyAdd = (Integer) (result.containsKey("money_add") ? result.get("money_add") : 0);
	
		setTextToTextView(R.id.room_title, Lang.text(roomData.title), true);
		
		int addExp;
		// XP is the exp of the master level the rob was played at minus click_exp_percent, using
		// integer division, plus the mode's share ("exp_mod"). For example, exp 200 at 25 percent
		// gives 150. Any exception falls back to levelUpData.add_exp, or 0 without level-up data.
		try{   
			UserRoomData _userRoom = userRoomData != null ? userRoomData : RoomDataStorage.getUserRoom(roomData.id);
			addExp = (_userRoom != null ? _userRoom.getMasterLevelData() : roomData.getMasterLevelData(0)).exp * (100 - SettingStorage.click_exp_percent) / 100 + (Integer) (result.containsKey("exp_mod") ? result.get("exp_mod") : 0);
		} catch (Exception ex) {
			addExp = (levelUpData == null) ? 0 : levelUpData.add_exp;
			ex.printStackTrace();
		}
		// A negative total is shown as its absolute value, so -30 displays as 30.
		if (addExp < 0) {
			addExp = -addExp;
		}
		
		setTextToTextView(R.id.user_reward_exp_val, String.valueOf(addExp), false);
		setTextToTextView(R.id.user_reward_title, Lang.text("frw.award"), false);
		setTextToTextView(R.id.user_reward_coins_val, String.valueOf(moneyAdd), false);
		
		// Cellar rooms swap the reward labels and both icons for their cellar versions; other
		// rooms keep the default icons.
		if (roomData.isCellarRoom())
		{
			setTextToTextView(R.id.user_reward_exp, Lang.text("orw.exp_enlight"), false);
			setTextToTextView(R.id.user_reward_coins, Lang.text("orw.money_silver"), false);
			((ImageView) findViewById(R.id.user_reward_exp_star)).setBackgroundResource(R.drawable.icon_exp_cellar);
			((ImageView) findViewById(R.id.user_reward_coins_icon)).setBackgroundResource(R.drawable.icon_coins_cellar);
		}
		else
		{
			setTextToTextView(R.id.user_reward_exp, Lang.text("orw.exp"), false);
			setTextToTextView(R.id.user_reward_coins, Lang.text("orw.money"), false);
		}
	
		((ImageView) findViewById(R.id.user_mastery_goblet)).setImageResource(R.drawable.room_window_mastery_goblet_1);
		// The title shown is the mastery level from before the rob, even when the level went up.
		setTextToTextView(R.id.user_mastery_level, Lang.text(oldMLTitle), true);
		setUserProgress(showProgressValue);
		setTextToTextView(R.id.user_mastery_title, Lang.text("frw.masterLv"), false);
		setTextToTextView(R.id.user_mastery_prog_title, Lang.text("frw.toNextLv"), false);
	
		LoaderImageView.LoaderImageViewToExist((ImageView)findViewById(R.id.roompic), "gfx/images/data/rooms/"+roomData.fileName+".jpg");
		setTextToTextView(R.id.room_items_title, Lang.text("frw.found"), false);
		
		setDialogControl(false, null, success ? Lang.text("frw.closeBtn") : Lang.text("frw.closeBtnFail"));
	
		ArrayList<InventoryData> invUpdateAdded = new ArrayList<InventoryData>();
		// Loot is collected from these nine keys in this order, and missing keys are skipped. Each
		// value must be an ArrayList of InventoryData, and an item listed under two keys gets two
		// tiles.
		String[] keyLoot = new String[]{"new_ml_bonus", "ml_bonus", "room_bonus", "tutorial_bonus", "event_bonus", "mode_bonus", "phenomenon_del_bonus", "quest_drop", "common_bonus"};
		for(String key: keyLoot) {
			if (result.containsKey(key)) {
				invUpdateAdded.addAll(((ArrayList<InventoryData>) result.get(key)));
			}
		}
		
		LinearLayout items_needs_scroll = (LinearLayout)findViewById(R.id.room_items_scroll_layout);
		// Clears any earlier tiles so that repeated calls do not stack loot.
		items_needs_scroll.removeAllViews();

		_allElements = 0;
		ItemOut itemOut;
		for (InventoryData invData : invUpdateAdded) {
            // Invisible artikuls get no tile. Each visible one is recorded in
            // LiquidStorage.finishRoomArtikul and shown with its count change.
            if(invData.getArtikul().typeId!=ArtikulStorage.ARTIFACT_TYPE_UNVISIBLE_ITEM) {
                LiquidStorage.finishRoomArtikul.add(invData.getArtikul().id);
                itemOut = new ItemOut(context, invData.getArtikul().getFullFileName(), 0);
                itemOut.setCount(invData.cntChange, 0, false);
                itemOut.setArtikulData(invData.getArtikul());
                items_needs_scroll.addView(itemOut);
                _allElements++;
            }

		}
		// With no visible loot, the "nothing found" text is shown; otherwise that text is hidden
		// and the scroller is revealed.
		if(_allElements == 0) {
			setTextToTextView(R.id.zero_loot_txt, Lang.text("frw.notingFound"), false);
		} else {
			((TextView)findViewById(R.id.zero_loot_txt)).setVisibility(View.INVISIBLE);
			((HorizontalScrollView)findViewById(R.id.room_items_scroll)).setVisibility(View.VISIBLE);
		}
	}
	
	// Регистрируемся на события UI
	public void initListener() {
		//Cancel bttn
		((Button)findViewById(R.id.cancel_bttn)).setOnClickListener(this);
		((Button)findViewById(R.id.bttn_close)).setOnClickListener(this);
		// Tapping this area closes the window just like the buttons do.
		findViewById(R.id.linlay2).setOnClickListener(this);
		setOnCancelListener(this);
	}
	
	//Listeners
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.cancel_bttn:
			case R.id.bttn_close:
			case R.id.linlay2:
				// Every close route ends here. The state goes back to the map the rob started from
				// before the map processes the room drop and the finished-quest windows, and the map
				// container is resumed last.
				Log.v("FinishRoomWindow", "Closing room. roomId = " + roomId);
				
				// Unregistered before dismissing so a mastery update cannot reach a window that is
				// already closed.
				GameEvents.removeListener(GameEvents.Events.UPDATE_ROOM_ML, this);
				
				dismiss();
				LiquidStorage.currentState = LiquidStorage.stateBeforeRoom;
				GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
	        	// The map object's container is used here even when the room was a cellar room.
	        	GameObjectManager.get().getMapObject().getMapContainer().processDropFinishRoom();
	        	InitQuestPanel.getInstance().showFinQuestsWindows();
	        	GameObjectManager.get().getMapObject().getMapContainer().onResume();
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		switch (keyCode) {
			// Back is routed through the close path and consumed; all other keys go to the
			// superclass.
			case KeyEvent.KEYCODE_BACK:
				onClick(findViewById(R.id.bttn_close));
				res = true;
				break;
			default:
				res = super.onKeyDown(keyCode, event);
				break;
		}
		return res;
	}

	
	/** Обновить шаг туториала
	 * переопределим - при закрытии нужно вызвать клик, для продолжения туториала
	 */
	@Override
	public void onTutorialAction() {
		super.onTutorialAction();
		onClick(findViewById(R.id.bttn_close));
	}
	
	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		// Each tutorial event is handled once, and then the window stops listening for that event
		// type.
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
		// A cancelled dialog takes the same close path, so the state restore and the map hand-off
		// still happen.
		onClick(findViewById(R.id.bttn_close));
	}
	
}
