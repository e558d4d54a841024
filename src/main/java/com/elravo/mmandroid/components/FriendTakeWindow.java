/*
 * Extends the friend helper dialog into a take-friend view that shows the friend's level,
 * reputation, profession and bonus, and enforces a 24-hour rest after the friend last helped.
 * While the friend rests, the take button is disabled and a countdown plus an alarm-clock button
 * are shown. The window subscribes to the per-second timer event, which updates the countdown and
 * re-enables taking once the time is up. The alarm-clock button uses an owned clock or buys one
 * first; it then wakes the friend, removes one clock and reopens this dialog through
 * DialogManager.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.FriendProfessionData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public class FriendTakeWindow extends FriendFreeWindow implements IGameEvent {
	/**
	 * Stops the per-second updates as well as notifying the listener. It runs only when the base
	 * class registered itself as cancel listener, which requires a "listener" entry in options.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		this.stopTimer();
	}

	/**
	 * The single artikul id used for the ownership check, the purchase, the removal and the icon.
	 */
	private final static int alarmArtikulId = 5000;  // артикул будильника
	
	/**
	 * Separate from the base class's private listener of the same name, which still handles the
	 * blue and red buttons; this one serves only the energize button.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.energize_button:
				// With no alarm clock in inventory, the click buys one, and waking follows only if
				// the purchase succeeds.
				if (InventoryStorage.getItemCnt(alarmArtikulId)==0) {
					buyAlarmClock();					
				} else {
					wakeUpFriend(); 	
				}
				break;
			default:
				break;
			}
		}
	};
	TextView timer;
	Button energizeButton;
	
	private void buyAlarmClock() {		
		
		HashMap<String,Object> optionsBuy = new HashMap<String,Object>();
		HashMap<Integer,Integer> artikuls = new HashMap<Integer,Integer>();
		// Requests exactly one alarm clock; the "artikuls" map goes from artikul id to quantity.
		artikuls.put(alarmArtikulId, 1);
		optionsBuy.put("artikuls", artikuls);
		BuyListCommand bl = new BuyListCommand();
		bl.tryExecute(LiquidStorage.getCurrentActivity(), optionsBuy, new BuyListCommand.BuyResult() { 	
			@Override
			public void getBuyResult(HashMap<String, Object> result) {
				// Any result other than 1 leaves the window unchanged, with no wake-up.
				if (((Integer)result.get("result"))==1) {
					// все успешно - продолжим с будильником
					wakeUpFriend();
				}
			}
		});
	}


	
	private void wakeUpFriend() {
		// The friend is woken first, then one alarm clock is removed, which may be the one just
		// bought in buyAlarmClock.
		GameObjectManager.get().getCurrentGameObject().friendWalkerManager.wakeupFriend(this.friendData);
		InventoryStorage.fullRemoveArtifact(alarmArtikulId, 1, 0);
		// This window is closed before the same dialog is queued on a new layer, so a new instance
		// is built from the same options.
		this.cancel();		
		DialogManager.getInstance().addNewLayer(FriendTakeWindow.class.getName());
		DialogManager.getInstance().showDialog(DialogManager.DIALOG_FRIEND_TAKE, options,
				DialogManager.ShowPolicy.getDefaultTouchPolicy());
		
	}

	public FriendTakeWindow(Context context, HashMap<String,Object> options) {
		super(context, options);
		this.mBlueButton.setText(Lang.text("mfw.take"));
		this.mRedButton.setText(Lang.text("orw.closeBtn"));
		
		((LinearLayout)layout.findViewById(R.id.friend_characteristics)).setVisibility(View.VISIBLE);
		((LinearLayout)layout.findViewById(R.id.friend_bonus)).setVisibility(View.VISIBLE);
		
		((TextView)layout.findViewById(R.id.descr_text)).setText(Lang.text("mfw.take_flavor"));
		((TextView)layout.findViewById(R.id.descr_text)).setTypeface(MapActivity.fgMediumCond);
		
		((TextView)layout.findViewById(R.id.characteristics_text)).setText(Lang.text("mfw.qualityes"));
		((TextView)layout.findViewById(R.id.characteristics_text)).setTypeface(MapActivity.fgMediumCond);
		
		((TextView)layout.findViewById(R.id.level_text)).setText(Lang.text("mfw.level"));
		((TextView)layout.findViewById(R.id.level_text)).setTypeface(MapActivity.fgMediumCond);
		
		((TextView)layout.findViewById(R.id.profession_text)).setText(Lang.text("mfw.profession"));
		((TextView)layout.findViewById(R.id.profession_text)).setTypeface(MapActivity.fgMediumCond);
		
		((TextView)layout.findViewById(R.id.reputation_text)).setText(Lang.text("mfw.reputation"));
		((TextView)layout.findViewById(R.id.reputation_text)).setTypeface(MapActivity.fgMediumCond);
		
		if(friendData!=null) {
			((TextView)layout.findViewById(R.id.level_value)).setText(String.valueOf(friendData.getLevel()));
			((TextView)layout.findViewById(R.id.level_value)).setTypeface(MapActivity.fgMediumCond);
			((TextView)layout.findViewById(R.id.reputation_value)).setText(String.valueOf(friendData.getReputation()));
			((TextView)layout.findViewById(R.id.reputation_value)).setTypeface(MapActivity.fgMediumCond);
			
			this.setTextToTextView(R.id.bonus_text, layout,Lang.text("mfw.bonus"),false);
			FriendProfessionData professionData = friendData.getProfession();
			if(professionData != null) {
				((TextView)layout.findViewById(R.id.profession_value)).setText(Lang.text(professionData.title));
				((TextView)layout.findViewById(R.id.profession_value)).setTypeface(MapActivity.fgMediumCond);
				
				TextView bonusValue = ((TextView)layout.findViewById(R.id.bonus_value));
				TextView bonusDescr = ((TextView)layout.findViewById(R.id.bonus_description));
				bonusValue.setTypeface(MapActivity.fgMediumCond);
				bonusDescr.setTypeface(MapActivity.fgMediumCond);
				bonusValue.setText("+ "+professionData.getValue()+" % ");
				bonusDescr.setText(professionData.getBonusDescription());
			}
			// A friend already marked as helping cannot be taken.
			if(friendData.helps) this.mBlueButton.setEnabled(false);
			long friendHelpedTime = friendData.helpedTime;
			// Within 24 hours of helpedTime the friend is resting: the rest block, alarm icon and
			// countdown appear, and the take button stays disabled until onGameEvent finds the
			// time is up.
			if (MiscFuncs.TimeUnit.HOURS.getElapsedTime(friendHelpedTime) < 24) {
				// друг ещё отдыхает - можно разбудить будильником
				((LinearLayout)layout.findViewById(R.id.friend_energize)).setVisibility(View.VISIBLE);
				((LinearLayout)layout.findViewById(R.id.friend_awakening_timer)).setVisibility(View.VISIBLE);
				ImageView alarmIcon = (ImageView)(layout.findViewById(R.id.alarm_icon));
				LoaderImageView.LoaderImageViewToExist(alarmIcon, ArtikulStorage.getArtikul(alarmArtikulId).getFullFileName());
				
				((TextView)layout.findViewById(R.id.descr_text)).setText(Lang.text("mfw.cooldown_flavor"));
				this.setTextToTextView(R.id.descr_text, layout,Lang.text("mfw.cooldown_flavor"),false);
				
				this.setTextToTextView(R.id.energize_question, layout,Lang.text("mfw.send_yaga_flavor"),false);
				this.setTextToTextView(R.id.awakening_timer_text, layout,Lang.text("awakening_timer"),false);
				this.timer = 	(TextView)layout.findViewById(R.id.awakening_timer_value);
				this.timer.setTypeface(MapActivity.fgMediumCond);
				this.energizeButton = (Button)layout.findViewById(R.id.energize_button);
				// The label starts as "use". If no alarm clock is owned, it switches to "buy" and
				// the discounted diamond price is shown.
				energizeButton.setText(Lang.text("mfw.use_yaga")); // если будильников нет, заменяем на купить и показываем возможность купить
				energizeButton.setTypeface(MapActivity.fgMediumCond);
				this.mBlueButton.setEnabled(false);
				this.energizeButton.setEnabled(true);
				energizeButton.setOnClickListener(onClickListener);
				
				if (InventoryStorage.getItemCnt(alarmArtikulId) == 0) {
					layout.findViewById(R.id.alarm_price).setVisibility(View.VISIBLE);
					setTextToTextView(R.id.energize_diamonds, layout, String.valueOf(ArtikulStorage.get().getData(alarmArtikulId).getPriceWithDiscount()), false);
					energizeButton.setText(Lang.text("mfw.buy_yaga"));
				}
					
				// Subscribed only in the resting case, so timer and energizeButton are always set
				// whenever onGameEvent runs.
				GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
			}	
		}
	}
	public void updateAlarmClockButton() {
		if(InventoryStorage.getItem(alarmArtikulId) != null) {
			}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onGameEvent(GameEvents.Events e) {
		if(e == GameEvents.Events.UPDATE_SECOND_TIMER && friendData != null)
		{
			// These constants treat both the system time and helpedTime as seconds.
			final long HOURS = 60*60;
			final long MINUTES = 60;
			long currentTime = MiscFuncs.getSystemTime();
			long timerBaseTime = 24*HOURS;
			// restTime is what remains of the 24 hours. Once negative, it is clamped to 0, taking
			// becomes possible and the alarm button is disabled.
			long restTime = timerBaseTime-(currentTime-friendData.helpedTime);
			
			if (restTime<0){
				restTime = 0;
				this.mBlueButton.setEnabled(true);
				this.energizeButton.setEnabled(false);
			}
			else{
				this.mBlueButton.setEnabled(false);
				this.energizeButton.setEnabled(true);
			}
			// For 3661 seconds elapsed, restTime is 82739. Hours is 22; minutes is 82739/60 = 1378
			// minus 1320 = 58; seconds is 82739 - 3480 - 79200 = 59. The timer shows 22:58:59.
			long hours = restTime/HOURS;
			long minutes = (restTime/MINUTES-60*hours);
			long seconds = (restTime-MINUTES*minutes-HOURS*hours);
			this.timer.setText(String.format("%02d:%02d:%02d",hours,minutes,seconds));
		}
	}
	/**
	 * Unsubscribes from GameEvents; until this runs, the window stays registered for every second
	 * tick.
	 */
	private void stopTimer() {
		GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
	}

}
