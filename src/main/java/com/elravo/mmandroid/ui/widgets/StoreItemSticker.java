/*
 * Price sticker for a store item. Its state picks the layout, the background drawable for diamond
 * or coin prices, and the text size. create stores the state, amount and currency, optionally
 * re-inflates that state's layout into this view, and then fills in the amount text, currency icon
 * and background.
 */
package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.RotatedLayout;
import com.elravo.mmandroid.data.LiquidStorage;

public class StoreItemSticker extends android.widget.FrameLayout{
	/**
	 * Each state holds a layout id, a diamond background, a coin background and the amount text
	 * size in pixels; NEW carries zeros for all four.
	 */
	public enum StickerState {
		NEW(0, 0, 0, 0),
		HOT(R.layout.store_item_sticker_hot, R.drawable.sticker_hot, R.drawable.sticker_hot, 30),
		HIT(R.layout.store_item_sticker_hit, R.drawable.sticker_hit_diamond, R.drawable.sticker_hit_coins, 28),
		BEST(R.layout.store_item_sticker_best, R.drawable.sticker_best_diamond, R.drawable.sticker_best_coins, 22),
		FRIEND(R.layout.store_item_sticker_friend, R.drawable.sticker_friend, R.drawable.sticker_friend, 18);
		
		public int layoutID;
		public int drawDiamond;
		public int drawCoins;
		public int textSize;
		
		private StickerState(int _layoutID, int _drawDiamond, int _drawCoins, int _textSize) {
			layoutID = _layoutID;
			drawDiamond = _drawDiamond;
			drawCoins = _drawCoins;
			textSize = _textSize;
		}
	};
	
	private StickerState state;
	private int amount;
	private boolean gems;
	
	private RotatedLayout rotated;
	private TextView amountText;
	private View icon;
	private View bkg;
	
	private boolean inflated = false;
	
	public StoreItemSticker(Context context) {
		super(context);
	}
	public StoreItemSticker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * With reinflate false, the views from the last inflate are reused, so the first call must
	 * pass true. Changing state with false keeps the old layout but applies the new drawables and
	 * text size.
	 */
	public void create(StickerState _state, int _amount, boolean _gems, boolean reinflate) {
		state = _state;
		amount = _amount;
		gems = _gems;
		
		if(reinflate) inflate(state.layoutID);
		
		init();
		
	}
	/**
	 * Clears earlier children before inflating into this view, then caches the views that init
	 * reads; a layout may have no icon view.
	 */
	private void inflate(int layoutID) {
		removeAllViews();
		LayoutInflater.from(LiquidStorage.getMapActivity()).inflate(layoutID, this);
		rotated = (RotatedLayout) findViewById(R.id.sticker_rotated);
		amountText = (TextView) findViewById(R.id.sticker_amount);
		icon = findViewById(R.id.sticker_icon);
		bkg = findViewById(R.id.sticker_bkg);
		inflated = true;
	}
	/**
	 * gems selects the diamond or coin drawables; for example HIT with gems true gets
	 * sticker_hit_diamond and the diamond icon.
	 */
	private void init() {
		amountText.setTypeface(MapActivity.fgDemiCond);
		amountText.setText(Integer.toString(amount));
		amountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, state.textSize);
		if(icon != null) {
			icon.setBackgroundResource((gems ? R.drawable.icon_diamonds : R.drawable.icon_coins));
		}
		bkg.setBackgroundResource((gems ? state.drawDiamond : state.drawCoins));
	}

}
