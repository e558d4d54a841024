/*
 * Shows a paid offer window for one event message. The product named in the message supplies the
 * price and a bonus whose first four items fill the prize slots, and the buy button starts the
 * purchase. While the window is open, it listens for the per-second timer event and shows the time
 * left from PayConvertInappManager, whose result uses the active duration cached there by
 * isAvailableEvent. Dismissing removes the listener and removes the event id from
 * EventMessageWindow.alreadyShowingWindows.
 */
package com.elravo.mmandroid.managers.payconvertinnap;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.api3.BillingManager;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseData;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.ImagePreloader;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.BonusData;
import com.elravo.mmandroid.dataex.BonusItemData;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.Collection;
import java.util.HashMap;

public class PayConvertWindow extends BaseWindow implements IGameEvent {
 
	private TextView text;
	private TextView textTimer;
	private Button buyBtn;
	private InAppPurchaseData inAppPurchaseData = null;
	/**
	 * The four prize views in layout order; initContent fills at most this many.
	 */
	private View[] slots;
	/**
	 * Event start read from the manager once the bonus loads; -1 keeps the timer hidden.
	 */
	private long eventStartTime = -1;
	private EventMessageData emData;
	
	public PayConvertWindow(Context context, EventMessageData eventMessageData) {
		super(context, R.layout.dialog_pay_convert, false);
		
		MiscFuncs.scaleAll(view);
		emData = eventMessageData;
		
		LoaderImageView.loadDownloadableBitmapToUi(findViewById(R.id.window_bkg), "gfx/drawable_resources/pay_convert_bkg.png");
		
		slots = new View[] { findViewById(R.id.prize1), 
							 findViewById(R.id.prize2),
							 findViewById(R.id.prize3),
							 findViewById(R.id.prize4) };
		
		// setupText must come first: initContent may call somethingWrong, which uses text and
		// buyBtn.
		setupText();
		initContent();
		
		GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		
		GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
		if (emData != null) {
			// contains is checked first because indexOf gives -1 for a missing id. The element is
			// removed at the position indexOf finds, so the id itself is never taken as an index.
			if (EventMessageWindow.alreadyShowingWindows.contains(emData.id)) {
				EventMessageWindow.alreadyShowingWindows.remove(EventMessageWindow.alreadyShowingWindows.indexOf(emData.id));
			}
		}
	}
	
	private void setupText() {
		TextView title = (TextView)findViewById(R.id.title);
		text = (TextView)findViewById(R.id.text);
		textTimer = (TextView)findViewById(R.id.timer_text);
		textTimer.setTypeface(MapActivity.fgMediumCond);
		buyBtn = (Button)findViewById(R.id.buy_btn);
		
		title.setText(Lang.text("pay.window.title"));
		text.setText(Lang.text("pay.window.text"));
		buyBtn.setOnClickListener(this);
	}
	
	private void somethingWrong(String str) {
		text.setText(str);
		buyBtn.setVisibility(View.INVISIBLE);
	}
	
	private void initContent() {
		// Same key parsing as PayConvertInappManager.isAvailableEvent, so both look up the same
		// product.
		String innapNameString = Lang.text(emData.message).split("#items#")[1];
		inAppPurchaseData = InAppPurchaseData.InAppPurchaseStorage.getInstance().getInApp(innapNameString);
		
		if (inAppPurchaseData == null) {
			somethingWrong("inApp is null");
		} else {
			BonusData bonusData = BonusData.BonusStorage.get().getData(Integer.valueOf(inAppPurchaseData.bonusId));
			
			if (bonusData != null) {
				// All slots start hidden and only filled ones are shown again, so unused slots
				// take no space.
				for (View v : slots) {
					v.setVisibility(View.GONE);
				}
				
				int id = 0;
				
				Collection<BonusItemData> bi = Bonus.bonus_item_list(bonusData.id);
				for (BonusItemData bid : bi) {
					int count = bid.intV1();
					// A "MONEY" item is shown as diamonds with its count; any other item is looked
					// up as an artikul by its id field.
					if (bid.type.equals("MONEY")) {
						initPrizeSlotWithDiamonds(slots[id], count);
					} else {
						int artikulId = bid.intField();
						initPrizeSlot(slots[id], artikulId, count);
					}
					
					id++;
					// Stops at four because only four slot views exist; any further items are not
					// shown.
					if (id >= 4) break;
				}
				
				eventStartTime = PayConvertInappManager.get().getEventTimeStart();
				
				buyBtn.setText(Lang.text("mapart.buyFor") + " " + inAppPurchaseData.price + "$");
			} else {
				somethingWrong("Not found bonus with id=" + inAppPurchaseData.bonusId);
			}
		}
	}
	
	private void initPrizeSlot(View v, int artikulId, int count) {
		final ArtikulData artikulData = ArtikulStorage.getArtikul(artikulId);
		if (artikulData == null) {
			// A missing artikul leaves this slot hidden, yet the caller still moves on to the next
			// slot.
			return;
		}
		
		v.setVisibility(View.VISIBLE);
		((ImageView)v.findViewById(R.id.pic)).setImageBitmap(ImagePreloader.getInstance().get(artikulData.getFullFileName()));
		((TextView)v.findViewById(R.id.count)).setText("x" + count);
		
		v.findViewById(R.id.pic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (artikulData != null) {
					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("artikul",  artikulData);
					param.put("listener", null);
					param.put("goto_collection", false);
					// Opens the item info dialog with no listener and without jumping to a
					// collection.
					DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, param, DialogManager.ShowPolicy.getDefaultTouchPolicy());
				}
			}
		});
	}
	
	private void initPrizeSlotWithDiamonds(View v, int count) {
		v.setVisibility(View.VISIBLE);
		
		((ImageView)v.findViewById(R.id.pic)).setBackgroundResource(R.drawable.diamonds_big);
		((TextView)v.findViewById(R.id.count)).setText("x" + count);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.buy_btn:
				onPurchase();
				// The window closes right after the purchase starts, whatever its outcome.
				dismiss();
				break;
		}
	}
	
	protected void onPurchase() {
		if (inAppPurchaseData != null) {
			InAppPurchaseManager.InAppParam param = new InAppPurchaseManager.InAppParam(InAppPurchaseManager.InAppPurchaseType.PAY_CONVERT, 0, 0);
			// The PAY_CONVERT parameter is registered under the product id before either purchase
			// path below runs.
			InAppPurchaseManager.getInstance().addParamForPurchase(inAppPurchaseData.productId, param);
			
			if (UserStorage.isAdmin()) {
				// Admin accounts skip billing: the bonus is granted directly, and only for a
				// product the manager recognizes as an in-app purchase.
				if(InAppPurchaseManager.getInstance().isInAppPurchase(inAppPurchaseData.productId)) {
					InAppPurchaseManager.getInstance().giveBonusFromInAppPurchase(inAppPurchaseData.productId);
				}
			} else {
				BillingManager.get().tryPurchaseInApp(inAppPurchaseData.productId, inAppPurchaseData.price);
			}
		}
	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) {
		if (eventType == GameEvents.Events.UPDATE_SECOND_TIMER){
			onTimerUpdate();
		}
	}
	
	private void onTimerUpdate() {
		// -1 means the manager had no start time stored, so the timer text and its container view
		// stay hidden.
		if ( eventStartTime == -1 ) {
			textTimer.setVisibility(View.GONE);
			findViewById(R.id.timer).setVisibility(View.GONE);
		} else {
			textTimer.setVisibility(View.VISIBLE);
			findViewById(R.id.timer).setVisibility(View.VISIBLE);
			
			try {
				long s = PayConvertInappManager.get().getEventTimeSecondsRemain(emData);
				// A negative remainder, as during the pause, is passed to getTimeLeft unchanged.
				textTimer.setText(" " + MiscFuncs.getTimeLeft(s));
				
				findViewById(R.id.timer_text_layout).invalidate();
			} catch (Exception ex) {
				ex.printStackTrace();
				
				// Any failure stops further ticks for this window, leaving the last text shown.
				GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
			}
			
		}
	}
}
