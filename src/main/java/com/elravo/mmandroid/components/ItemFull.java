/*
 * Inflates the item_full layout into a cell with a title, an optional icon, a price and a count
 * over a yellow or red background, and appends a LoaderImageView for the image into that
 * background layout. Drawables are found by name with getIdentifier in the app's own package. The
 * icon and price stay hidden until setIcon or setPrice is called.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;

public class ItemFull extends RelativeLayout {
	
	/**
	 * Background codes accepted by setBackground and the constructor; any other code is treated as
	 * red.
	 */
	public static final int BKG_YELLOW_CODE = 0;
	public static final int BKG_RED_CODE = 1;
	
	private Resources res;
	private String pack;
    private TextView label;
    private ImageView icon;
    private TextView price;
    private TextView count;
    private LinearLayout _bkg;

	public ItemFull(Context context, String image, String labelStr, int bkg) {
		super(context);
		
		pack = context.getPackageName();
		res = context.getResources();
        final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = mInflater.inflate(R.layout.item_full,null);
        addView(view);
        
        label = (TextView)findViewById(R.id.user_items2_item1_title);
        icon = (ImageView)findViewById(R.id.user_items2_item1_icon);
        price = (TextView)findViewById(R.id.user_items2_item1_price);
        count = (TextView)findViewById(R.id.user_items2_item1_count);
        _bkg = (LinearLayout)findViewById(R.id.user_items2_item1_bkg);
        
        label.setTypeface(MapActivity.fgMediumCond);
        price.setTypeface(MapActivity.fgMediumCond);
        count.setTypeface(MapActivity.fgMediumCond);
        
        setBackground(bkg);
        
        icon.setVisibility(View.GONE);
        price.setVisibility(View.GONE);
        
        // The title is black on yellow and red on any other background; the colour argument is a
        // colour resource id.
        setLabel(labelStr, bkg == BKG_YELLOW_CODE ? R.color.black : R.color.red);
        
        LoaderImageView imageView = new LoaderImageView(image);
        _bkg.addView(imageView);
	}

	/**
	 * A name lookup that fails gives id 0, and setBackgroundResource(0) removes the background.
	 */
	public void setBackground(int bkg) {
		_bkg.setBackgroundResource(bkg == BKG_YELLOW_CODE ?
				res.getIdentifier("room_window_item_bkg_yellow", "drawable", pack) :
				res.getIdentifier("room_window_item_bkg_red", "drawable", pack));
	}
	
	private void setLabel(String text, int color) {
		label.setTextColor(res.getColor(color));
		label.setText(text);
	}

	public void setPrice(int priceInt, int color) {
		price.setTextColor(res.getColor(color));
		price.setText(String.valueOf(priceInt));
		price.setVisibility(View.VISIBLE);
	}

	/**
	 * imagepath is a drawable name, not a file path; an unknown name resolves to 0 and clears the
	 * icon background.
	 */
	public void setIcon(String imagepath) {
		icon.setBackgroundResource(res.getIdentifier(imagepath, "drawable", pack));
		icon.setVisibility(View.VISIBLE);
	}

	/**
	 * A colour of 0 means the default black, and any other value is a colour resource id. A count
	 * of 3 shows "x3", while 0 or less makes the view invisible but keeps its space.
	 */
	public void setCount(int cnt, int color) {
		count.setTextColor(color == 0 ? res.getColor(R.color.black) : res.getColor(color));
		if (cnt > 0) {
			count.setText("x"+cnt);
		} else {
			count.setVisibility(View.INVISIBLE);
		}
		count.setTextSize(14);
	}

}
