/*
 * A yes/no dialog that confirms paying to unlock a room. The constructor reads room_id,
 * open_price, type and on_open_listener from the options map; a missing key leaves 0 or null. Yes
 * closes the dialog and shows the need-money dialog when the price exceeds real money. Otherwise,
 * for the room type only, it opens the room through OpenRoomCommand; on success it closes, calls
 * the listener and records the gem purchase. No closes the dialog.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.OpenRoomCommand;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.HashMap;

public class UnlockRoomConfirmWindow extends AmuletWindow {

	public final String AVATAR_NAME = "Monster_UFO_Alien.png";
	private int roomId = 0;
	private int openPrice = 0;
	private int type = 0;
	private UnlockLevelRoomWindow.OnUnlockRoomLevelListener unlockCallBackFunction;

	/**
	 * Type of unlocked window
	 */
	public static final int ROOM_TYPE = 0;
	public static final int EXPEDITION_TYPE = 1;
	public static final int EXPEDITION_GROUP_TYPE = 2;

	public UnlockRoomConfirmWindow(Context context) {
		super(context);
	}

	/**
	 * Open Room
	 * 
	 */
	public UnlockRoomConfirmWindow(final Context context, HashMap<String, Object> options) {
		super(context);
		// Values are cast to Integer, so a value of another type in the map throws
		// ClassCastException.
		if(options.containsKey("room_id")) roomId = (Integer) options.get("room_id");
		if(options.containsKey("open_price")) openPrice = (Integer) options.get("open_price");
		if(options.containsKey("type")) type = (Integer) options.get("type");

		if(options.containsKey("on_open_listener")) unlockCallBackFunction = (UnlockLevelRoomWindow.OnUnlockRoomLevelListener) options.get("on_open_listener");

		initListener();
		initContent();
	}

	private void initListener() {
		mBlueButton.setOnClickListener(this);
		mRedButton.setOnClickListener(this);
	}

	private void initContent() {
		mImage.setImageResource(R.drawable.quests_avatar_katarina);
		setTitle(Lang.text("ulrcw.header"));
		setContent(R.layout.confirm_room_text);
		mBlueButton.setText(Lang.text("yes_word"));
		mRedButton.setText(Lang.text("no_word"));

		((TextView) findViewById(R.id.text_message)).setText(Lang.text("ulrcw.flavor"));
		((TextView) findViewById(R.id.price)).setText(String.valueOf(openPrice));
		((TextView) findViewById(R.id.text_question)).setText("?");
	}

	private void onUnlock() {
		// Strict comparison: a balance equal to the price is enough to unlock.
		if (openPrice > UserStorage.getRealMoney()) {
			onCloseWindow();
			// The dialog is closed before a new layer is opened for the need-money dialog.
			DialogManager.getInstance().addNewLayer(UnlockRoomConfirmWindow.class.getName());
			DialogManager.getInstance().showDialog(DialogManager.DIALOG_NEED_MONEY, null, DialogManager.ShowPolicy.getDefaultTouchPolicy());
		} else {
			// Only ROOM_TYPE has a branch; the expedition types reach no case and leave the dialog
			// open with nothing done.
			switch (type) {
			case ROOM_TYPE:
				OpenRoomCommand OpenRoomCommand = new OpenRoomCommand();
				// unlockResult runs only when room_open_for_real returns true; on false the dialog
				// stays open.
				if (OpenRoomCommand.room_open_for_real(roomId)) {
					unlockResult();
				}
				break;
			}
		}
	}

	private void unlockResult() {
		onCloseWindow();
		if (unlockCallBackFunction != null) {
			unlockCallBackFunction.onUnlockRoomLevel();
		}
		// The purchase is recorded after the dialog closes and the callback runs, with the room id
		// and price.
		UserEventData.UserEventStorage.get().gemItemBought(UserEventData.UserEventStorage.CategoryPurchase.ur, roomId, openPrice);
	}

	public void onCloseWindow() {
		dismiss();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.bttn_blue:
			onUnlock();
			break;

		case R.id.bttn_red:
			onCloseWindow();
			break;
		}
	}

}
