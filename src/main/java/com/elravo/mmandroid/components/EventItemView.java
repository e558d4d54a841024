/*
 * A frame view that inflates a given layout into itself and, once given an artikul, opens the item
 * info dialog when its item_bkg view is tapped.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.HashMap;

public class EventItemView extends FrameLayout implements View.OnClickListener 
{
	private ArtikulData artikul;
	private boolean noneDescription = true;
	private boolean onlyInfo = false;

	/**
	 * id is a layout resource inflated with this view as root, using the current activity as
	 * context.
	 */
	public EventItemView(int id) 
	{
		super(LiquidStorage.getCurrentActivity());	
		LayoutInflater inflater = (LayoutInflater) LiquidStorage.getCurrentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(id, this);
	}

	/**
	 * The click listener is attached here, so taps do nothing until an artikul is set.
	 */
	public void setArtikulData(ArtikulData artikul) 
	{
		this.artikul = artikul;
		findViewById(R.id.item_bkg).setOnClickListener(this);
	}

	public void setNoneDescription(boolean noneDescription) 
	{
		this.noneDescription = noneDescription;
	}

	public void setOnlyInfoState(boolean onlyInfo) 
	{
		this.onlyInfo = onlyInfo;
	}

	@Override
	public void onClick(View v) 
	{
		// Passes the artikul, the owned item when the player has one, a null listener,
		// goto_collection true and the onlyInfo flag to the item info dialog.
		if(artikul != null) 
		{
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("artikul", artikul);
			InventoryData item = InventoryStorage.getItem(artikul.id);							
			if(item != null)
			{
				params.put("item", item);
			}

			params.put("listener", null);

			params.put("goto_collection", true);
			params.put("only_info", onlyInfo);

			DialogManager.getInstance().showDialog(DialogManager.DIALOG_ITEM_INFO, params, DialogManager.ShowPolicy.getDefaultTouchPolicy());
		}	
	}
	
	/**
	 * Copies the tag onto the ask buttons when the inflated layout has them, so those buttons
	 * carry the same object as this view.
	 */
	@Override
	public void setTag(Object object) 
	{
		super.setTag(object);
		View button;
		if((button = findViewById(R.id.ask_buy_button_top)) != null) 
		{
			button.setTag(object);
		}
		if((button = findViewById(R.id.ask_button)) != null) 
		{
			button.setTag(object);
		}		
	}
}
