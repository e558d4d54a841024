/*
 * Shows a bonus-pack offer dialog built from an event message. The message names an in-app
 * product, and that product's bonus lists the artefact items shown in a row, followed by
 * description text, a buy button priced from the product, and a countdown. The constructor fills
 * the content once, takes the event start time from BonusPackEventsManager, and subscribes to the
 * per-second timer event that drives the countdown. Pressing buy registers purchase parameters and
 * starts billing. Cancelling unsubscribes, releases the item listeners and removes the event id
 * from the shared list of windows being shown.
 */
package com.elravo.mmandroid.managers.bonuspack;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.api3.BillingManager;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseData;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.EventMessageWindowArtculItem;
import com.elravo.mmandroid.components.EventMessageWindowItem;
import com.elravo.mmandroid.components.EventMessageWindowSimpleItem;
import com.elravo.mmandroid.components.EventMessageWindowSkeleton;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.dataex.BonusData;
import com.elravo.mmandroid.dataex.BonusItemData;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class EventMessageBonusPackWindow extends  EventMessageWindowSkeleton  implements DialogInterface.OnCancelListener,IGameEvent
{
	/**
	 * Shared by all instances; onClose resets it to false.
	 */
	public static boolean alreadyShownDialog = false;
	
	/**
	 * Read once at construction, so a start time the manager saves later is not seen here; -1
	 * hides the countdown.
	 */
	private long eventStartTime = -1;
	private InAppPurchaseData inAppPurchaseData = null;
	
	public EventMessageBonusPackWindow(Context context, EventMessageData newEMData) 
	{
		super(context,newEMData);
		_eMData = newEMData;
		
		eventStartTime = BonusPackEventsManager.get().getEventTimeStart();
		
		constructWindowClip();
		fillWindowContent();
		
		setOnCancelListener(this);
		// Registered last, so the timer listener is added only after the content and start time
		// are set.
		GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
	}
	
	@Override
	protected void prepareWindowClip()
	{
		((FrameLayout) findViewById(R.id.slot_big)).setVisibility(View.GONE);
		setProgressBar(0);
	}
	
	private void onClose()
	{
		// remove listeners
		GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
		EventMessageBonusPackWindow.alreadyShownDialog = false;
		
		for(EventMessageWindowItem tmpEMWItem : this._myItems)
		{
			if(tmpEMWItem instanceof EventMessageWindowArtculItem)
			{
				((EventMessageWindowArtculItem)tmpEMWItem).removeListener();
			}
		}
		
		if(_eMData != null)
		{
			// The list holds ids; removal goes by the index that indexOf finds, and only when the
			// id is present.
			if(EventMessageWindow.alreadyShowingWindows.contains(_eMData.id))
				EventMessageWindow.alreadyShowingWindows.remove(EventMessageWindow.alreadyShowingWindows.indexOf(_eMData.id));
		}
		
		_myItems = null;
		_myItems = new ArrayList<EventMessageWindowItem>();
		_eMData = null;
	}
	
	private void fillWindowContent()
	{
		String fullString = Lang.text(_eMData.message).replace("\n", "").replace("*nobuyallbutton*", "");
		
		// Expected layout: text before the first separator is ignored, part 1 names the in-app
		// product, and part 2 is the description. With fewer than two separators, the read of part
		// 2 throws.
		String[] stringParts = fullString.split("#items#");
		
		
		//чищу текст
		currentText.setText("");
		String innapNameString = stringParts[1];
		inAppPurchaseData = InAppPurchaseData.InAppPurchaseStorage.getInstance().getInApp(innapNameString);
		if(inAppPurchaseData == null)
		{
			// The early returns leave only this message showing, with no items, description or buy
			// button.
			currentText.setText("Not found " + innapNameString);
			return;
		}
				
		BonusData bonusData = BonusData.BonusStorage.get().getData(inAppPurchaseData.bonusId);
		if(bonusData == null)
		{
			currentText.setText("Not found bonus with id=" + inAppPurchaseData.bonusId);
			return;
		}
		
		Collection<BonusItemData> bonusElements = Bonus.bonus_item_list(bonusData.id);
		// View ids 2 and 3 tie the relative layout together. The item row sits below the existing
		// currentText, then a new currentText sits below the row, so the order of these two blocks
		// must be kept.
		int id = 2;
		addArticulItemsBlock(id++, bonusElements);
		addTextBlock(stringParts[2], id++);
		// The button label is the price with a dollar sign appended; for example, 4.99 becomes
		// 4.99$.
		_actionButton = prepareButton(R.id.buy_button, inAppPurchaseData.price + "$");
		
		showActionHideClose();
		this.findViewById(R.id.buy_button).setOnClickListener(this);
	}
	
	private void addTextBlock(String text, int id)
	{
        currentText = new TextView(getContext());
        currentText.setTypeface(MapActivity.fgMediumCond);
        currentText.setTextSize(TypedValue.COMPLEX_UNIT_PX,18f);
        currentText.setLineSpacing(0, 0.9f);
        currentText.setTextColor(Color.BLACK);
        currentText.setText(text.replaceAll("\n",""));
        currentText.setId(id);
        currentText.setGravity(Gravity.CENTER_HORIZONTAL);
		
        // Fixed 515-pixel width, with the height following the text.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(515,RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW,curRow.getId());
        
		content_layout.addView(currentText, lp);
	}
	
	private void addArticulItemsBlock(int id, Collection<BonusItemData> bonusElements)
	{
		curRow = new LinearLayout(getContext());
		curRow.setId(id);
		curRow.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// The row is 100 px tall and each item gets 70 px; countOfItem counts every bonus element,
		// including the ones that are not artefacts and are skipped below.
		int rowSize = 100;
		int actualItemsSize = 70;
		int countOfItem = bonusElements.size();
		
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(515,rowSize);
        lp.addRule(RelativeLayout.BELOW,currentText.getId());
        
		content_layout.addView(curRow, lp);
		
		Iterator<BonusItemData> iter = bonusElements.iterator();
		int i = 0;
		while (iter.hasNext())
		{
			BonusItemData bonusElement = iter.next();
			// Only artefact entries get a cell, and i advances only for them, so the placed items
			// take consecutive positions.
			if(bonusElement.isArtefact())
			{
				int artculId = bonusElement.intField();
				
				EventMessageWindowItem curEMWArtcul = null;
				curEMWArtcul = new EventMessageWindowSimpleItem(getContext(),artculId);	// simple item
				addOneItem(curEMWArtcul,i++,countOfItem,rowSize,actualItemsSize);
			}
			
		}
		
		
		
		
	}

	
	@Override
	public void onClick(View v) 
	{
		super.onClick(v);
		
		switch (v.getId())
		{
			case R.id.buy_button:
				 // The purchase starts before the dialog closes; dismiss does not go through
				 // onCancel.
				 onPurchase();
				 dismiss();
				
			break;
			
		}
		
	}
	
	protected void onPurchase()
	{
		if (inAppPurchaseData != null)
		{
			InAppPurchaseManager.InAppParam inAppParam = new InAppPurchaseManager.InAppParam(InAppPurchaseManager.InAppPurchaseType.BONUS_PACK, 0, 0);
			// Parameters are registered under the product id before billing starts, so they are
			// already in place when the purchase is handled.
			InAppPurchaseManager.getInstance().addParamForPurchase(inAppPurchaseData.productId, inAppParam);
			BillingManager.get().tryPurchaseInApp(inAppPurchaseData.productId, inAppPurchaseData.price);
		}
		

	}

	@Override
	public void onGameEvent(GameEvents.Events eventType) 
	{
		if( eventType == GameEvents.Events.UPDATE_SECOND_TIMER ) 
		{
			this.onTimerUpdate();	
		}
	}
	
	private void onTimerUpdate()
	{
		if (eventStartTime == -1)
		{
			findViewById(R.id.action_timer).setVisibility(View.GONE);
			return;
		}
		
		findViewById(R.id.action_timer).setVisibility(View.VISIBLE);
		
		try
		{
			// Remaining time is start plus show time minus now; for example, 1000 + 3600 - 2000 =
			// 2600, which getTimeLeft then formats.
			long secondsRemain = eventStartTime + _eMData.eventShowTime - MiscFuncs.getSystemTime();
			setTextToTextView(R.id.action_timer, " "+MiscFuncs.getTimeLeft(secondsRemain), false);
		}
		catch(Exception ex)
		{
			// Any failure blanks the label and unsubscribes, so the countdown stops for good
			// instead of failing every second.
			ex.printStackTrace();
			setTextToTextView(R.id.action_timer, " ", false);
			GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
		}
		
	}
	
	public void onCancel(DialogInterface dialog)
	{
		onClose();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Also releases the shown id on stop, which covers closes that do not pass through
		// onCancel.
		if(EventMessageWindow.alreadyShowingWindows.contains(_eMData.id))
			EventMessageWindow.alreadyShowingWindows.remove(EventMessageWindow.alreadyShowingWindows.indexOf(_eMData.id));
	}

}
