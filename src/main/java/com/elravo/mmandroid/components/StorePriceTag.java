/*
 * Store price badge that inflates a fixed layout and then restyles itself for one of three
 * currencies. Each setter changes the background, the number, the text style and the currency icon
 * together, so the badge shows whatever the last call chose. The setters can run in any order, but
 * construction must finish first because it looks up the child views they use.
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

public class StorePriceTag extends FrameLayout {

	private ImageView mMoneyIcon;
	private TextView mAmountText;
	/**
	 * Kept only so the price setters can pass a context to setTextAppearance.
	 */
	private Context mContext;

	public StorePriceTag(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StorePriceTag(Context context) {
		this(context, null);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.store_price_tag, this);
		mContext = context;
		mAmountText = (TextView) findViewById(R.id.price);
		mAmountText.setTypeface(MapActivity.fgDemiCond);
		mMoneyIcon = (ImageView) findViewById(R.id.money_icon);
	}

	public void setPriceReal(int price) {
		this.setBackgroundResource(R.drawable.birka_orange);
		mAmountText.setText(String.valueOf(price));
		// The style is applied again on every call, so any attribute it defines replaces the value
		// set in init or by an earlier currency.
		mAmountText.setTextAppearance(mContext, R.style.StorePriceTextReal);
		mMoneyIcon.setImageResource(R.drawable.icon_diamonds_inv);
	}

	public void setPriceGame(int price) {
		this.setBackgroundResource(R.drawable.birka_yellow);
		mAmountText.setText(String.valueOf(price));
		mAmountText.setTextAppearance(mContext, R.style.StorePriceTextGame);
		mMoneyIcon.setImageResource(R.drawable.icon_coins);
	}
	
	public void setPriceSilver(int price) {
		this.setBackgroundResource(R.drawable.birka_silver);
		mAmountText.setText(String.valueOf(price));
		mAmountText.setTextAppearance(mContext, R.style.StorePriceTextSilver);
		mMoneyIcon.setImageResource(R.drawable.icon_coins_cellar);
	}
}
