/*
 * A RelativeLayout that inflates the exchange panel item layout into itself, so every instance
 * carries the same child views; both constructors set it up the same way through init.
 */
package com.elravo.mmandroid.managers.exchange;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.MiniShopItemData;

public class ExchangeItem extends RelativeLayout {

	private Context mContext;
	
	private ImageView mItemArticulImg;
	private TextView mItemAmount;
	
	public ExchangeItem(Context context, MiniShopItemData data) {
		super(context);
		init(context);
	}


	public ExchangeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}


	public void init(Context context)
	{
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly to this view.
        mInflater.inflate(R.layout.exchange_panel_item, this);
	
        mContext = context;
        
	}
	
}
