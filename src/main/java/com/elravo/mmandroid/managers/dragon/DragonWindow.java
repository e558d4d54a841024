/*
 * Shows the dragon offer window in one of three stages chosen by DragonManager's dragon level, and
 * drives its countdowns from the once-a-second game timer. At level 1 the button starts an in-app
 * purchase. At level 2 it hands out the diamond reward and moves the dragon to level 3. At level 3
 * a progress bar counts toward the next bonus; when that time arrives, changeViewForReward drops
 * the level back to 2 and rebuilds the texts. The timer listener is added in the constructor and
 * removed by dismiss or when the countdown ends; dismiss also clears
 * DragonManager.dialogIsVisible.
 */
package com.elravo.mmandroid.managers.dragon;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.api3.BillingManager;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseData;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.UserEventData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.utils.MiscFuncs;

public class DragonWindow extends BaseWindow implements IGameEvent {

	/**
	 * Stays -1 when no end time is known, which makes onGameEvent hide the countdown on its first
	 * tick and stop listening.
	 */
	private long timeEnd = -1;
	private InAppPurchaseData inAppPurchaseData;
	private TextView dragonTimerText;
	private TextView textTimer2;
	private ProgressBar progressTimer;
	
	public DragonWindow(Context context) {
		super(context, R.layout.dialog_dragon, false);
		MiscFuncs.scaleAll(view);
		inAppPurchaseData = DragonManager.get().getInAppDragon();
		setupText();
		LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.window_bkg), "gfx/drawable_resources/dragon_bkg.png");
		
		if (inAppPurchaseData != null) {
			timeEnd = inAppPurchaseData.end_date;
		}
		// At levels 2 and 3 the diamond drop end time replaces the purchase end date, but only
		// when it is positive. Otherwise the end date from the purchase data, or -1, is kept.
		if (DragonManager.get().getDragonLevel()>1) {
			long newTimeEnd = DragonManager.get().getDiamondsDropTimeEnd();
			if (newTimeEnd>0) {
				timeEnd = newTimeEnd;			
			}
		}
		findViewById(R.id.dragon_buy_btn).setOnClickListener(this);
		// Paired with the removals in dismiss and onGameEvent, so the window stops receiving ticks
		// once it is closed or its countdown has run out.
		GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
	}
	
	/**
	 * Runs from the constructor and again from changeViewForReward, so each branch must set every
	 * view it depends on. A level outside 1 to 3 leaves the layout's default texts and visibility,
	 * while the close button is still labelled and wired.
	 */
	private void setupText() {
		Button buyBtnText = (Button)findViewById(R.id.dragon_buy_btn);
		TextView title = (TextView)findViewById(R.id.title);
		TextView text1 = (TextView)findViewById(R.id.text1);
		TextView text2 = (TextView)findViewById(R.id.text2);
		TextView text3 = (TextView)findViewById(R.id.text3);
		TextView text4 = (TextView)findViewById(R.id.text4);
		textTimer2 = (TextView)findViewById(R.id.textTimer2);
		progressTimer = (ProgressBar)findViewById(R.id.dragon_progressbar);
		dragonTimerText = (TextView)findViewById(R.id.dragon_timer_text);
		dragonTimerText.setTypeface(MapActivity.fgMediumCond);
		if (DragonManager.get().getDragonLevel()==1) {
			title.setText(Lang.text("dragon.window.title"));
			buyBtnText.setText(Lang.text("mapart.buyFor") + " " + inAppPurchaseData.price + "$");
			text1.setText(Lang.text("dragon.window.txt1"));
			text2.setText(Lang.text("dragon.window.txt2"));
			text3.setText(Lang.text("dragon.window.txt3"));
			buyBtnText.setVisibility(View.VISIBLE);
			text3.setVisibility(View.VISIBLE);
			textTimer2.setVisibility(View.GONE);
			text4.setVisibility(View.GONE);
			LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.dragon), "gfx/drawable_resources/dragon.png");
		} else if (DragonManager.get().getDragonLevel()==2) {
			title.setText(Lang.text("dragon.window.title2"));
			buyBtnText.setText(Lang.text("superprize.btn.take"));
			text1.setText(Lang.text("dragon.window.txt4"));
			text2.setText(Lang.text("dragon.window.txt5"));
			textTimer2.setVisibility(View.VISIBLE);
			text4.setVisibility(View.VISIBLE);
			text4.setText(Lang.text("dragon.window.txt8"));
			text3.setVisibility(View.GONE);
			dragonTimerText.setVisibility(View.GONE);
			findViewById(R.id.dragon_timer).setVisibility(View.GONE);
			buyBtnText.setVisibility(View.VISIBLE);
			findViewById(R.id.dragon_progressbar_layout).setVisibility(View.GONE);
			LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.dragon), "gfx/drawable_resources/dragon2.png");
		} else if (DragonManager.get().getDragonLevel()==3) {
			title.setText(Lang.text("dragon.window.title3"));
			text1.setText(Lang.text("dragon.window.txt6"));
			text2.setText(Lang.text("dragon.window.txt7"));
			textTimer2.setVisibility(View.VISIBLE);
			text4.setVisibility(View.VISIBLE);
			text4.setText(Lang.text("dragon.window.txt8"));
			text3.setVisibility(View.GONE);
			dragonTimerText.setVisibility(View.GONE);
			findViewById(R.id.dragon_timer).setVisibility(View.GONE);
			buyBtnText.setVisibility(View.GONE);
			findViewById(R.id.dragon_progressbar_layout).setVisibility(View.VISIBLE);
			LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.dragon), "gfx/drawable_resources/dragon.png");
		}
		Button closeBtn = (Button)findViewById(R.id.ok_button); 
		closeBtn.setText(Lang.text("confirm.closeBtn"));
		closeBtn.setOnClickListener(this);		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()) {
			case R.id.ok_button:
				dismiss();
				break;
			case R.id.dragon_buy_btn:
				dragonButtonOnClick();
				break;
		}
	}
	
	/**
	 * At level 1 the window closes right after the purchase starts, whatever its outcome. At level
	 * 2 it closes only when the payment call succeeds; at level 3 a click does nothing.
	 */
	private void dragonButtonOnClick() {
		if (DragonManager.get().getDragonLevel()==1) {
			onPurchase();
			dismiss();
		} else if (DragonManager.get().getDragonLevel()==2) {
			int amount = inAppPurchaseData.currencyValue;
			// The map drop, the level change and the event record all run only when
			// user_make_payment returns true, so a refused payment leaves the dragon at level 2.
			if (User.user_make_payment(2, amount)) {
				Point p = MapActivity.getCenterCamera();
				MapDropItemManager.add(GameObjectManager.get().getCurrentDropLayer(), p, 2, amount, null, true);

				DragonManager.get().setDragonLevel(3);
				UserEventData.UserEventStorage.get().dragonDiamondsGet(amount, UserStorage.getLevel());
				dismiss();
			}
		}
	}
	
	/**
	 * Registers a DRAGON-type parameter for the product id before any purchase is made. Admin
	 * users skip billing and, when the product id is known as an in-app purchase, get its bonus
	 * directly; everyone else goes through BillingManager with the product's price.
	 */
	protected void onPurchase() {
		if(inAppPurchaseData != null) {
			InAppPurchaseManager.InAppParam param = new InAppPurchaseManager.InAppParam(InAppPurchaseManager.InAppPurchaseType.DRAGON, 0, 0);
			InAppPurchaseManager.getInstance().addParamForPurchase(inAppPurchaseData.productId, param);	
			if(UserStorage.isAdmin()) {
				if(InAppPurchaseManager.getInstance().isInAppPurchase(inAppPurchaseData.productId)) {
					InAppPurchaseManager.getInstance().giveBonusFromInAppPurchase(inAppPurchaseData.productId);
				}
			} else {
				BillingManager.get().tryPurchaseInApp(inAppPurchaseData.productId, inAppPurchaseData.price);
			}
		}
	}

	@Override
	public void dismiss() {
		// Runs before super.dismiss so the manager's visibility flag and the timer listener are
		// cleared even when the close comes from a button.
		DragonManager.get().dialogIsVisible = false;
		GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
		super.dismiss();
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		
			if (eventType == GameEvents.Events.UPDATE_SECOND_TIMER) {
				long now = MiscFuncs.getSystemTime();
				// Uses the same time base as timeEnd. For example, timeEnd 5000 and now 4700 leave
				// 300 to show.
				long secondsRemain = timeEnd - now;
				if (DragonManager.get().getDragonLevel()==1) {
					// A timeEnd of -1 or a past end hides the level 1 countdown and unsubscribes,
					// so it is not shown again until a new window is opened.
					if (timeEnd >= 0 && secondsRemain > 0) {
						dragonTimerText.setVisibility(View.VISIBLE);
						dragonTimerText.setText(MiscFuncs.getTimeLeft(secondsRemain).replace(" ", ""));
						findViewById(R.id.dragon_timer_text_layout).invalidate();
					} else {
						dragonTimerText.setVisibility(View.GONE);
						GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
					}
				} else if (DragonManager.get().getDragonLevel()==2 || DragonManager.get().getDragonLevel()==3) {
					if (timeEnd >= 0 && secondsRemain > 0) {
						textTimer2.setVisibility(View.VISIBLE);
						textTimer2.setText(" " + MiscFuncs.getTimeLeft(secondsRemain));
						if (DragonManager.get().getDragonLevel()==3) {
							// The next bonus is due at the manager's stored time plus the delay.
							// When it is due, the view switches to the reward stage; otherwise the
							// bar shows elapsed percent, e.g. delay 3600 with 900 left gives 100 -
							// 25 = 75.
							long delay = DragonManager.get().getTimeDelayForDiamondsBonus();
							long nextBonusTime = DragonManager.get().getTime()+delay;
							if (now>=nextBonusTime) {
								changeViewForReward();
							} else {
								secondsRemain = nextBonusTime - now;
								int progress = 100 - Math.round((float)secondsRemain*100.0f/(float)delay);
								progressTimer.setProgress(progress);
								setTextToTextView(R.id.textTimer3, Lang.text("dragon.time.text")+MiscFuncs.getTime2StringBig((int)secondsRemain), false);
							}
						}						
					} else {
						textTimer2.setVisibility(View.GONE);
						GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
					}
				} 
			}
	}
	
	/**
	 * Sets level 2 so the take button appears again, then rebuilds the texts and images for that
	 * stage.
	 */
	private void changeViewForReward() {
		DragonManager.get().setDragonLevel(2);
		setupText();
	}
}
