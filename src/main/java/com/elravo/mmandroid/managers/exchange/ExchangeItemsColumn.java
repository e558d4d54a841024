/*
 * One column of the exchange window. It binds two item panels in columnView to two
 * ExchangeItemData entries and reports the user's choice to the ExchangeWindow. A click runs
 * selectPanel, which shows this panel's marker and passes this column and the chosen item to the
 * window. updateTime redraws both panels' cooldown or used-up overlay from the user's stored
 * exchange data. unselect, updateSelected, getCooldownTime and isChangeCountEnds read
 * selectedPanel and selectedItemData, so they require an earlier selectPanel call.
 */
package com.elravo.mmandroid.managers.exchange;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.LoaderImageView;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.utils.MiscFuncs;

public class ExchangeItemsColumn implements View.OnClickListener {

	private ExchangeWindow window;
	private View columnView;
	private ExchangeData.ExchangeItemData itemData1;
	private ExchangeData.ExchangeItemData itemData2;
	private ExchangeData.ExchangeItemData selectedItemData;

	private View panel1;
	private View panel2;
	
	private View selectedPanel;
	
	public ExchangeItemsColumn(ExchangeWindow window, View columnView, ExchangeData.ExchangeItemData data1, ExchangeData.ExchangeItemData data2) {
		this.window = window;
		this.columnView = columnView;
		this.itemData1 = data1;
		this.itemData2 = data2;
		panel1 = columnView.findViewById(R.id.item1);
		panel2 = columnView.findViewById(R.id.item2);
		fillPanel(panel1, data1);
		fillPanel(panel2, data2);
		panel1.setOnClickListener(this);
		panel2.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == panel1.getId()) {
			selectPanel(1);
		}
		if (v.getId() == panel2.getId()) {
			selectPanel(2);
		}
	}
	
	/**
	 * Calls window.unselect before marking this panel, then registers this column and the matching
	 * item with the window.
	 */
	public void selectPanel(int num) {
		window.unselect();
		selectedItemData = num==1 ? itemData1 : itemData2;
		selectedPanel = num==1 ? panel1 : panel2;
		selectedPanel.findViewById(R.id.exchange_item_select).setVisibility(View.VISIBLE);
		window.setSelectedColumn(this);
		if(num == 1)
			window.setSelectedExchangeData(itemData1);
		else
			window.setSelectedExchangeData(itemData2);
	}
	
	public void unselect() {
		selectedPanel.findViewById(R.id.exchange_item_select).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Refreshes only the first slot of the selected panel, as owned count over required count.
	 */
	public void updateSelected() {
		TextView text1 = (TextView)selectedPanel.findViewById(R.id.exchange_item_text1);
		int exist = InventoryStorage.getItemCnt(selectedItemData.value1);
		text1.setText(exist + "/" + selectedItemData.value3);		
	}
	
	private void fillPanel(View panel, ExchangeData.ExchangeItemData item) {
		// A null or disabled item hides its panel but keeps its space in the layout.
		if (item == null || !item.isEnabled()) {
			panel.setVisibility(View.INVISIBLE);
			return;
		}
		if (item.isTypeArtikul()) {
			int exist = InventoryStorage.getItemCnt(item.value1); 
			// The first slot shows owned over required, e.g. 7 owned with value3 10 shows "7/10";
			// the second slot shows the amount received, value4.
			initSlotWithArtikul(panel, R.id.exchange_item_image1, R.id.exchange_item_text1, item.value1, exist + "/" + item.value3);
			initSlotWithArtikul(panel, R.id.exchange_item_image2, R.id.exchange_item_text2, item.value2, "" + item.value4);
		} 
		if (item.isTypeGoldsForDiamonds()) {
			// For this type, value1 is shown with the gold icon and value2 with the diamond icon.
			initSlotWithMoney(panel, R.id.exchange_item_image1, R.id.exchange_item_text1, item.value1, 1);
			initSlotWithMoney(panel, R.id.exchange_item_image2, R.id.exchange_item_text2, item.value2, 2);
		} 
	}
	
	private void initSlotWithArtikul(View panel, int idImg, int idText, int artikulId, String text) {
		ImageView img = (ImageView)panel.findViewById(idImg);
		TextView textView = (TextView)panel.findViewById(idText);
		ArtikulData artikul = ArtikulStorage.getArtikul(artikulId);
		if (artikul != null) {
			LoaderImageView.LoaderImageViewToExist(img, artikul.getFullFileName());
			textView.setText(""+text);
		} else {
			// An unknown artikul id leaves the image untouched and shows the id in the text
			// instead.
			textView.setText("No id="+artikulId);
		}
	}
	
	private void initSlotWithMoney(View panel, int idImg, int idText, int count, int type) {
		ImageView img = (ImageView)panel.findViewById(idImg);
		TextView textView = (TextView)panel.findViewById(idText);
		if (type==1) {
			img.setImageResource(R.drawable.gold_icon);
		} 
		if (type==2) {
			img.setImageResource(R.drawable.diamond);
		}
		textView.setText("" + count);	
	}
	
	public void updateTime() {
		updateTime(panel1, itemData1);
		updateTime(panel2, itemData2);
	}
	
	/**
	 * Does nothing for a null item or a user with no stored record, so such panels keep whatever
	 * overlay they already had.
	 */
	private void updateTime(View panel, ExchangeData.ExchangeItemData itemData) {
		if (itemData==null) {
			return;
		}
		UserExchangeData uData = UserExchangeData.UserExchangeDataStorage.get().getUserExchangeData(itemData.id);
		if( uData == null )
		{
			return;
		}

		// For example, exchangeCnt 25 with countChange 25 gives 0, which shows the fixed disabled
		// message instead of a cooldown.
		int left_exchanges = itemData.exchangeCnt - uData.countChange;
		if( left_exchanges <= 0 )
		{
			View view = panel.findViewById(R.id.exchange_item_disable);
			view.setVisibility(View.VISIBLE);
			TextView textview = (TextView) panel.findViewById(R.id.exchange_info);
			textview.setVisibility(View.VISIBLE);
			String info = "\u041d\u0435\u0442 \u0431\u043e\u043b\u044c\u0448\u0435 \u043e\u0431\u043c\u0435\u043d\u043e\u0432";
			textview.setText(info);
		}
		else if( uData.timeChange > 0 )
		{
			long now = MiscFuncs.getSystemTime();
			// The cooldown ends timeWait after the last exchange, e.g. 1000 + 3600 = 4600; at now
			// 4000 the panel shows 600 left.
			long tEnd = uData.timeChange + itemData.timeWait;
			if( now >= tEnd )
			{
				showCooldown(panel, 0, left_exchanges);
				// Clearing and saving timeChange makes later ticks take the no-cooldown branch
				// instead of comparing times again.
				uData.timeChange = 0;
				UserExchangeData.UserExchangeDataStorage.get().save(uData);
			}
			else
			{
				showCooldown(panel, tEnd - now, left_exchanges);
			}
		}
		else
		{
			showCooldown(panel, 0, left_exchanges);
		}
	}
	
	private void showCooldown(View panel, long time, int left_exchanges) {
		View view = panel.findViewById(R.id.exchange_item_disable);
		TextView textview = (TextView) panel.findViewById(R.id.exchange_info);
		// Zero or less means no cooldown, so the overlay and its text are hidden.
		if (time <= 0) {
			view.setVisibility(View.INVISIBLE);
			textview.setVisibility(View.INVISIBLE);
			return;
		}
		view.setVisibility(View.VISIBLE);
		textview.setVisibility(View.VISIBLE);
		String timeCooldown = MiscFuncs.getTimeLeft(time).replace(" ", "") + "\n";
		String timeCooldownLeftExchanges = String.format(Lang.text("left_exchanges"), left_exchanges);
		String info = timeCooldown + timeCooldownLeftExchanges;
		textview.setText(info);
	}
	
	/**
	 * Returns null unless the selected panel's overlay is showing and its cooldown is still
	 * running. The overlay is also shown for a used-up item, which then yields null once
	 * timeChange is 0 or has passed.
	 */
	public String getCooldownTime() {
		if (selectedPanel.findViewById(R.id.exchange_item_disable).getVisibility()==View.VISIBLE) {
			UserExchangeData uData = UserExchangeData.UserExchangeDataStorage.get().getUserExchangeData(selectedItemData.id);
			if (uData != null) {
				if (uData.timeChange > 0) {
					long now = MiscFuncs.getSystemTime();
					long tEnd = uData.timeChange + selectedItemData.timeWait;
					if (now<tEnd) {
						long timeCooldown = tEnd - now;
						return MiscFuncs.getTimeLeft(timeCooldown).replace(" ", "");
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * A user with no stored record for the selected item counts as having exchanges left.
	 */
	public boolean isChangeCountEnds() {
		UserExchangeData uData = UserExchangeData.UserExchangeDataStorage.get().getUserExchangeData(selectedItemData.id);
		if (uData != null) {
			int left_exchanges = selectedItemData.exchangeCnt - uData.countChange;
			if( left_exchanges <= 0 )
				return true;
		}
		return false;
	}
}
