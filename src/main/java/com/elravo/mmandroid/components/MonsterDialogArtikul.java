/*
 * A compact row view that shows an item amount, a "you have" or "you have no" label and,
 * optionally, a price with one currency icon. The constructors pass the dialog_monster_artikul
 * layout to the base FrameLayout. setupWidgets caches the child views, and every setter then uses
 * those cached fields. The two static factories call setters straight after construction, so they
 * rely on the base constructor having already filled those fields.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.ui.widgets.FrameLayout;

public class MonsterDialogArtikul extends FrameLayout {
	private TextView mYouHave;
	private ImageView mCoins;
	private ImageView mGems;
	private ImageView mSilver;
	private TextView mAmount;
	private TextView mPriceText;
	private View mPrice;

    public MonsterDialogArtikul(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.dialog_monster_artikul);
    }
    
    public MonsterDialogArtikul(Context context) {
        super(context, null, R.layout.dialog_monster_artikul);
    }

	@Override
	public void setupWidgets() {
		mYouHave = (TextView)findViewById(R.id.you_have);
		mCoins = (ImageView)findViewById(R.id.icon_coins);
		mGems = (ImageView)findViewById(R.id.icon_diamonds);
		mSilver = (ImageView)findViewById(R.id.icon_silver);
		mAmount = (TextView)findViewById(R.id.text_amount);
		mPrice = findViewById(R.id.price_panel);
		mPriceText = (TextView)findViewById(R.id.text_price);
	}
	
	@Override
	public void setupTypefaces() {
		Typeface medium = MapActivity.fgMediumCond;
		mYouHave.setTypeface(medium);
		mAmount.setTypeface(medium);
		mPriceText.setTypeface(medium);
	}
	
	public void setAmount(String text) {
		mAmount.setText(text);
	}
	
	public void setPriceVisibility(boolean isVisible) {
		// GONE rather than INVISIBLE, so a hidden price panel takes no space in the row.
		if(isVisible) mPrice.setVisibility(View.VISIBLE);
		else mPrice.setVisibility(View.GONE);
	}
	
	public void setPrice(int value) {
		mPriceText.setText(String.valueOf(value));
	}

	public void setYouHave(boolean youHave) {
		if(youHave) mYouHave.setText(Lang.text("mw.youGot"));
		else mYouHave.setText(Lang.text("mw.youHaveNo"));
	}
	
	/**
	 * The icon is looked up on each call rather than cached; callers load the item picture into
	 * the returned view.
	 */
	public ImageView getImageView() {
		return (ImageView)findViewById(R.id.artikul_icon);
	}
	
	public void setMoneyType(int moneyType) {
		// Hiding every icon first means at most one currency shows. An unmatched value such as 0
		// leaves all three hidden, and 2 shows only the diamonds icon.
		hideAllCoins();
		// 1 = coins, 2 = diamonds, 3 = silver
		switch(moneyType) {
			case 1:
				mCoins.setVisibility(View.VISIBLE);
				break;
			case 2:
				mGems.setVisibility(View.VISIBLE);
				break;
			case 3:
				mSilver.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	public void hideAllCoins() {
		mCoins.setVisibility(View.GONE);
		mGems.setVisibility(View.GONE);
		mSilver.setVisibility(View.GONE);
	}
	
	/**
	 * Sets no currency or price, so the icons and the price panel keep whatever visibility the
	 * layout gives them.
	 */
	public static MonsterDialogArtikul getYouHaveArtikul(Context context, String amount) {
		MonsterDialogArtikul a = new MonsterDialogArtikul(context);
		a.setYouHave(true);
		a.setAmount(amount);
		return a;
	}
	
	/**
	 * The caller chooses the currency and whether the price panel shows; the label always reads
	 * "you have no".
	 */
	public static MonsterDialogArtikul getYouDontHave(Context context, String amount, int moneyType, boolean priceVisibility) {
		MonsterDialogArtikul a = new MonsterDialogArtikul(context);
		a.setMoneyType(moneyType);
		a.setAmount(amount);
		a.setPriceVisibility(priceVisibility);
		a.setYouHave(false);
		return a;
	}
}
