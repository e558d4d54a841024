/*
 * Discount badge that shows an old price and a new price under a localized title. init inflates
 * the layout, fills the title from Lang and caches the four price views. Each setter then writes
 * both numbers and puts the same currency icon beside each. Only the new price gets the custom
 * typeface, and only the real-currency setter gives it a text style.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;

public class StorePriceTagDiscount extends FrameLayout {

	private ImageView mOldMoneyIcon;
	private ImageView mNewMoneyIcon;
	private TextView mOldPriceText;
	private TextView mNewPriceText;
	private Context mContext;
	private TextView mTitleText;

	public StorePriceTagDiscount(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StorePriceTagDiscount(Context context) {
		this(context, null);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.store_price_discount_tag, this);
		mContext = context;
		mTitleText = (TextView) findViewById(R.id.text_title);
		mTitleText.setText(Lang.text("discount.title"));
		mOldPriceText = (TextView) findViewById(R.id.old_price);
		mOldMoneyIcon = (ImageView) findViewById(R.id.old_money_icon);
		mNewPriceText = (TextView) findViewById(R.id.new_price);
		mNewMoneyIcon = (ImageView) findViewById(R.id.new_money_icon);
		// In the layout editor preview the method returns here. This skips only the typeface read
		// from MapActivity's static field; the title was already set above.
		if (isInEditMode()) {
			return;
		}
		mNewPriceText.setTypeface(MapActivity.fgDemiCond);
	}

	public void setPriceReal(int oldPrice, int price) {
		mOldPriceText.setText(String.valueOf(oldPrice));
		mNewPriceText.setText(String.valueOf(price));
		mOldMoneyIcon.setImageResource(R.drawable.icon_diamonds_inv);
		mNewMoneyIcon.setImageResource(R.drawable.icon_diamonds_inv);
		mNewPriceText.setTextAppearance(mContext, R.style.StorePriceTextReal);
	}

	/**
	 * Unlike setPriceReal, this method and setPriceSilver leave the new price's text appearance
	 * unchanged, so a style applied by an earlier real-currency call stays in place.
	 */
	public void setPriceGame(int oldPrice, int price) {
		mOldPriceText.setText(String.valueOf(oldPrice));
		mNewPriceText.setText(String.valueOf(price));
		mOldMoneyIcon.setImageResource(R.drawable.icon_coins);
		mNewMoneyIcon.setImageResource(R.drawable.icon_coins);
	}
	
	public void setPriceSilver(int oldPrice, int price) {
		mOldPriceText.setText(String.valueOf(oldPrice));
		mNewPriceText.setText(String.valueOf(price));
		mOldMoneyIcon.setImageResource(R.drawable.icon_coins_cellar);
		mNewMoneyIcon.setImageResource(R.drawable.icon_coins_cellar);
	}
}
