/*
 * Fills the room-entry dialog for an open room. initData writes texts, icons, mastery progress,
 * the mode picture and drop items, and swaps labels and icons for cellar rooms. updateBonuses adds
 * up flat and percentage experience and money bonuses from inventory skills, the taken friend and
 * the room's helper, and writes them into the reward text. Tapping explore launches the room
 * through ContextSaleManager's remember window and closes the dialog, with different timing while
 * a tutorial runs. In tutorial mode the window also subscribes to three tutorial game events, each
 * handled once and then unsubscribed.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.roomui.RoomLauncher;
import com.elravo.mmandroid.components.tutorial.ITutorialDialog;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.components.tutorial.TutorialParams;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomData;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.managers.contextsale.ContextSaleManager;
import com.elravo.mmandroid.utils.MiscFuncs;

/**
 * 
 * Окно открытой комнаты и колодца
 * 
 */

public class OpenRoomWindow extends BaseRoomWindow implements View.OnClickListener, ITutorialDialog, IGameEvent {

	// Запущена ли уже комната

	private boolean _isStartRoom = false;
	
	public OpenRoomWindow(Context context, RoomData roomData, RoomLauncher roomLauncher) {
		super(context, roomLauncher,R.layout.dialog_enter_room_in);
		MiscFuncs.scaleAll(view);

		this.roomData = roomData;
		this.context = context;
		// Registered so onShow can offer a context sale. onShow removes the listener only outside
		// the tutorial, so a dialog shown during the tutorial checks again on its next show.
		this.setOnShowListener(this);

		if(LiquidStorage.isFullHD()){
			setHD();
		}
	}

	@Override
	public void onShow(DialogInterface arg0) {
		if(!TutorialManager.getInstance().inTutorial()){
			// The context sale is offered only from level 6 upward. Below that the listener is
			// still removed, so the offer is not retried on a later show of this dialog.
			if(UserStorage.getLevel() >= 6){
				ContextSaleManager.get().showSaleContextWindow();
			}
			this.setOnShowListener(null);
		}
	}

	@Override
	public void initData() {
		
		super.initData();
		
		// userRoom must be set before updateBonuses below, which reads its helperId. onClick also
		// reads it for the rob check.
		userRoom = RoomDataStorage.getUserRoom(roomData.id);
	
		this.setTextToTextView(R.id.room_title, roomName, true);
		this.setTextToTextView(R.id.room_descibe_text, roomDescription.trim(), false);
		
		this.setTextToTextView(R.id.user_needs_title, Lang.text("orw.demands"), false);
		expVal = this.setTextToTextViewAndGetIt(R.id.user_reward_exp_val, expValue, false);
		coinsVal = this.setTextToTextViewAndGetIt(R.id.user_reward_coins_val, moneyValue, false);
		this.setTextToTextView(R.id.user_reward_title, Lang.text("frw.award"), false);
		
		// Cellar rooms reward silver and enlightenment instead of money and experience, so both
		// labels and all three icons are swapped. Other rooms leave the icons unchanged.
		if (roomData.isCellarRoom()) {
			this.setTextToTextView(R.id.user_reward_coins, Lang.text("orw.money_silver"), false);
			this.setTextToTextView(R.id.user_reward_exp, Lang.text("orw.exp_enlight"), false);
			
			((ImageView)this.findViewById(R.id.user_reward_exp_star)).setBackgroundResource(R.drawable.icon_exp_cellar);
			((ImageView)this.findViewById(R.id.user_reward_coins_icon)).setBackgroundResource(R.drawable.icon_coins_cellar);
			((ImageView)this.findViewById(R.id.user_needs_energy_icon)).setBackgroundResource(R.drawable.icon_energy_cellar);
			
		} else {
			this.setTextToTextView(R.id.user_reward_coins, Lang.text("orw.money"), false);
			this.setTextToTextView(R.id.user_reward_exp, Lang.text("orw.exp"), false);
		}

		// Must run after expVal and coinsVal are captured above, because updateBonuses ends by
		// writing into them through updateRewardText.
		updateBonuses();
		
		((ImageView)this.findViewById(R.id.user_mastery_goblet)).setImageResource(R.drawable.room_window_mastery_goblet_1);
		this.setTextToTextView(R.id.user_mastery_level, this.masterTitle, true);
		this.setUserProgress(this.masterProgress);	
		this.setTextToTextView(R.id.user_mastery_title, Lang.text("frw.masterLv"), false);
		this.setTextToTextView(R.id.user_mastery_prog_title, Lang.text("frw.toNextLv"), false);
		
		this.setTextToTextView(R.id.room_items_title, Lang.text("orw.canFind"), false);
		
		//ставим картинку режима
		LoaderImageView.LoaderImageViewToExist((ImageView) this.findViewById(R.id.window_mode), "gfx/images/data/room_modes/"+modeFileNames.get(this.modeLabel)+".png");
		
		((TextView) this.findViewById(R.id.zero_loot_txt)).setVisibility(View.INVISIBLE);
		((HorizontalScrollView) this.findViewById(R.id.room_items_scroll)).setVisibility(View.VISIBLE);
		
		this.setRoomPic("gfx/images/data/rooms/"+roomPic+".jpg");
		this.showDropItems();
		
		//texts
		this.setDialogControl(true, Lang.text("orw.exploreBtn"), Lang.text("orw.closeBtn"));
		this.checkRobButtonStatus();
		
		// Tutorial listeners are registered only while a tutorial runs, and onGameEvent removes
		// each one after its first event.
		if(TutorialManager.getInstance().inTutorial()){
			GameEvents.addListener(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL, this);
			GameEvents.addListener(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL, this);
			GameEvents.addListener(GameEvents.Events.TUTORIAL_ACTION, this);
		}
	}
	
	/**
	 * Every button and the outer close area route to this window's onClick, which branches on the
	 * view id.
	 */
	public void initListener() {
		
		Button exploreBut = (Button) this.findViewById(R.id.to_explore_bttn);
		exploreBut.setOnClickListener(this);
		Button cancelBut = (Button) this.findViewById(R.id.cancel_bttn);
		cancelBut.setOnClickListener(this);
		Button closeBut = (Button) this.findViewById(R.id.bttn_close);
		closeBut.setOnClickListener(this);
		
		FrameLayout closeLayout = (FrameLayout) this.findViewById(R.id.close_area);
		closeLayout.setOnClickListener(this);
	}
	
	/* общий бонус комнаты */
	public void updateBonuses() {
		// Each of the four bonuses is built the same way. It starts from the inventory skill total
		// for the room kind, using the cellar keys for cellar rooms. Profession bonuses are added
		// from the taken friend, and from the room's helper when helperId is set and the helper is
		// found. The flat experience bonus is the only one without a taken-friend part.
		long expMod;
		if (roomData.isCellarRoom()) {
			expMod = InventoryStorage.getTotalSkillValueNew("ROOM_ENL_MOD", 0);
		} else {
			expMod = InventoryStorage.getTotalSkillValueNew("ROOM_EXP_MOD", 0);
		}
		
		expMod += userRoom.helperId != 0 && FriendStorage.getFriend(userRoom.helperId) != null
				 ? (userRoom.helperId != 0 ? FriendStorage.getFriend(userRoom.helperId).getProfession().exp : 0) : 0;
		// The room's own bonus is added only when the summed modifier is positive. For example,
		// expMod 5 with expModRoomValue 3 gives "+8", expMod 0 with room value 3 gives "+3", and
		// both zero give an empty string so nothing is appended.
		if (expMod > 0) expModValue = "+" + (expMod + expModRoomValue);
		else if (expModRoomValue > 0) expModValue = "+" + expModRoomValue;
		else expModValue = "";
		
		long expModP;
		if (roomData.isCellarRoom()) {
			expModP = InventoryStorage.getTotalSkillValueNew("ROOM_ENL_MODP", 0);
		} else {
			expModP = InventoryStorage.getTotalSkillValueNew("ROOM_EXP_MODP", 0);
		}
		
		expModP += FriendStorage.takenFriendId != 0 ? FriendStorage.getFriend(FriendStorage.takenFriendId).getProfession().exp_p : 0;
		expModP += userRoom.helperId != 0 && FriendStorage.getFriend(userRoom.helperId) != null
				 ?	(userRoom.helperId != 0 ? FriendStorage.getFriend(userRoom.helperId).getProfession().exp_p : 0): 0;
		// Same rule with a percent sign: expModP 10 and expModPRoomValue 5 give "+15%".
		if (expModP > 0) expModPValue = "+" + (expModP + this.expModPRoomValue) + "%";
		else if (expModPRoomValue > 0) expModPValue = "+" + this.expModPRoomValue + "%";
			else expModPValue = "";
		
		long moneyMod;
		if (roomData.isCellarRoom()) {
			moneyMod = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MOD_BASEMENT", 0);
		} else {
			moneyMod = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MOD", 0);
		}
		moneyMod += FriendStorage.takenFriendId != 0 ? FriendStorage.getFriend(FriendStorage.takenFriendId).getProfession().money : 0;
		moneyMod += userRoom.helperId != 0 && FriendStorage.getFriend(userRoom.helperId) != null
				?	(userRoom.helperId != 0 ? FriendStorage.getFriend(userRoom.helperId).getProfession().money : 0): 0; 
		
		if (moneyMod > 0) moneyModValue = "+" + (moneyMod + this.moneyModRoomValue);
		else if (moneyModRoomValue > 0) moneyModValue = "+" + this.moneyModRoomValue;
			else moneyModValue = "";	
		
		long moneyModP;
		if (roomData.isCellarRoom()) {
			moneyModP = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MODP_BASEMENT", 0);
		} else {
			moneyModP = InventoryStorage.getTotalSkillValueNew("ROOM_MONEY_MODP", 0);
		}
		
		moneyModP += FriendStorage.takenFriendId != 0 ? FriendStorage.getFriend(FriendStorage.takenFriendId).getProfession().money_p : 0;
		moneyModP += userRoom.helperId != 0 && FriendStorage.getFriend(userRoom.helperId) != null
				?	(userRoom.helperId != 0 ? FriendStorage.getFriend(userRoom.helperId).getProfession().money_p : 0) : 0;
		if (moneyModP > 0) moneyModPValue = "+" + (moneyModP + this.moneyModPRoomValue) + "%";
		else if (moneyModPRoomValue > 0) moneyModPValue = "+" + this.moneyModPRoomValue + "%";
			else moneyModPValue = "";

		
		updateRewardText();
		
	}
	
	public void updateRewardText() {
		// The base value and both bonus strings are joined as text, so "100", "+8" and "+15%" show
		// as "100+8+15%".
		this.expVal.setText(this.expValue + this.expModValue + this.expModPValue);

		this.coinsVal.setText(this.moneyValue + this.moneyModValue + this.moneyModPValue);
		
	}
	
	@Override
	public void onClick(View v) {
		// When robbing is available, the cancel button starts a rob instead, and the base onClick
		// is skipped.
		if (v.getId() == R.id.cancel_bttn && userRoom.isRobAvailable())
			this.startRobCommand();
		else {
			switch (v.getId()) {
			case R.id.close_area:
			case R.id.bttn_close: 
			case R.id.cancel_bttn: 
				// During the tutorial these views do nothing: returning here skips super.onClick
				// for them.
				if(TutorialManager.getInstance().inTutorial()){
					return;
				}
				break;
			case R.id.to_explore_bttn:							
				Log.v("OpenRoomWindow", "Explore!");
				if(TutorialManager.getInstance().inTutorial()){
					TutorialManager.getInstance().getCurrentStep().removeTutorailView();	
					// _isStartRoom stops repeated explore taps, or a tap plus the tutorial action,
					// from launching the room more than once. The room starts from the remember
					// window's onOpen callback, not directly.
					if(!_isStartRoom){
						_isStartRoom = true;
						ContextSaleManager.get().showRememberWindow(new ContextSaleManager.IOpenWindow() {
							@Override
							public void onOpen() {
								roomLauncher.startCurrentRoom(friendId);	
							}
						});				
					}
						// In the tutorial the dialog closes only after TUTOR_STEP_DELAY_DIALOG.
						// This delayed dismiss is posted on every explore tap, even when the room
						// was already started.
						handler.postDelayed(new Runnable() {
				            @Override
				            public void run() {
				                dismiss();
				            }
				    }, TutorialParams.TUTOR_STEP_DELAY_DIALOG);			
					}else{
						// Outside the tutorial the dialog is dismissed first, and the room launch
						// is requested afterwards.
						dismiss();
						if(!_isStartRoom){
							_isStartRoom = true;
							ContextSaleManager.get().showRememberWindow(new ContextSaleManager.IOpenWindow() {
								@Override
								public void onOpen() {
									roomLauncher.startCurrentRoom(friendId);	
								}
							});
							
						}
					}
				break;
			}
			super.onClick(v);
		}
	}
	
	@Override
	public void onTutorialAction() {
		// The tutorial drives the window by simulating a tap on the explore button.
		onClick(findViewById(R.id.to_explore_bttn));
		super.onTutorialAction();
	}
	
	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		// Each event unsubscribes this window after it is handled, so a repeated event of the same
		// type is ignored.
		if(eventType == GameEvents.Events.TRY_TO_UPDATE_TUTORIAL){
			onTutorialStepUpdate(TutorialParams.Class.OpenRoomWindow);
			GameEvents.removeListener(GameEvents.Events.TRY_TO_UPDATE_TUTORIAL, this);
		}else if(eventType == GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL){
			onTutorialStepVisible();
			GameEvents.removeListener(GameEvents.Events.TRY_TO_VISIBLE_TUTORIAL, this);
		}else if(eventType == GameEvents.Events.TUTORIAL_ACTION){
			onTutorialAction();
			GameEvents.removeListener(GameEvents.Events.TUTORIAL_ACTION, this);
		}
	}
	
	public void setHD(){
		FrameLayout.LayoutParams mFLayoutParam;
		mFLayoutParam = (FrameLayout.LayoutParams)findViewById(R.id.root).getLayoutParams();
		// On full-HD screens the root is pinned to the vertical centre on the left, and the frame
		// loses its gravity. The existing LayoutParams objects are changed in place.
		mFLayoutParam.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		mFLayoutParam = (FrameLayout.LayoutParams)findViewById(R.id.frame).getLayoutParams();
		mFLayoutParam.gravity = 0;
		
		// In the tutorial the frame is placed at fixed margins: left 250, and top 450 on
		// extra-full-HD screens or 300 otherwise.
		if(TutorialManager.getInstance().inTutorial()){
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)findViewById(R.id.frame).getLayoutParams();
			layoutParams.gravity = 0;
			layoutParams.leftMargin = 250;
			if(LiquidStorage.isExtraFullHD()){
				layoutParams.topMargin = 450;
			}else{
				layoutParams.topMargin = 300;
			}
		}
		
	}
}
