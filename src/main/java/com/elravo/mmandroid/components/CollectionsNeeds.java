/*
 * A row of four need slots for a collection set, filled from a list of SetNeedData. unpack walks
 * the list in order and fills one slot per need with its artikul icon and a have/needed count. It
 * then hides every slot past the last one filled. The "have" figure comes from the inventory,
 * except while another player's data is being viewed, when it is 0.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.SetNeedData;

import java.util.List;

public class CollectionsNeeds extends FrameLayout 
{
	public CollectionsNeeds(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		layoutInflater.inflate(R.layout.collection_needs, this);
	}

	public CollectionsNeeds(Context context) 
	{
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		layoutInflater.inflate(R.layout.collection_needs, this);
	}
	
	public void unpack(List<SetNeedData> data)
	{		
		// The layout has exactly four slots, and idx indexes this array directly, so the list is
		// expected to hold at most four needs.
		int[] needItemIds = {R.id.need_item1, R.id.need_item2, R.id.need_item3, R.id.need_item4};
		
		int idx = 0;
		
		for (SetNeedData d : data)
		{
			int artikulId = d.artikulId();
			
			CollectionsNeedItem colNeedItem = (CollectionsNeedItem)findViewById(needItemIds[idx]);
			// This is set again here because a previous unpack with a shorter list may have hidden
			// the slot.
			colNeedItem.setVisibility(View.VISIBLE);
			colNeedItem.setIcon(ArtikulStorage.getArtikul(artikulId).getFullFileName());
			// When another player is viewed, the count is forced to 0, so any need with a positive
			// required count shows as unmet (red).
			colNeedItem.setCount(LiquidStorage.isOtherPlayer() == true ? 0 : InventoryStorage.getItemCnt(artikulId), d.getArtikulCount());
			idx++;			
		}
		
		// Slots past the number filled are hidden. For example, two needs fill need_item1 and
		// need_item2, and the idx == 2 branch hides slots 3 and 4. An empty list hides all four,
		// and four needs hide none.
		if (idx == 0)
		{
			findViewById(R.id.need_item1).setVisibility(View.GONE);
			findViewById(R.id.need_item2).setVisibility(View.GONE);
			findViewById(R.id.need_item3).setVisibility(View.GONE);
			findViewById(R.id.need_item4).setVisibility(View.GONE);
		}
		else if (idx == 3)
		{
			findViewById(R.id.need_item4).setVisibility(View.GONE);			
		}
		else if (idx == 2)
		{
			findViewById(R.id.need_item3).setVisibility(View.GONE);
			findViewById(R.id.need_item4).setVisibility(View.GONE);			
		}
		else if (idx == 1)
		{
			findViewById(R.id.need_item2).setVisibility(View.GONE);
			findViewById(R.id.need_item3).setVisibility(View.GONE);
			findViewById(R.id.need_item4).setVisibility(View.GONE);			
		}
	}	
}
