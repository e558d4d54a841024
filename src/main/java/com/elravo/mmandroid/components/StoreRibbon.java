/*
 * Rotated ribbon showing what an item requires. Each setter passes text and one of three drawables
 * to setView, which wraps the text in a big HTML span, sets the background and resets the margins.
 * The Facebook variant then shrinks the text and shifts it right.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;

public class StoreRibbon extends RotatedLayout {

	private TextView mRibbonText;

	public StoreRibbon(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StoreRibbon(Context context) {
		this(context, null);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.store_ribbon, this);
		mRibbonText = (TextView) findViewById(R.id.text_ribbon);
		mRibbonText.setTypeface(MapActivity.fgDemiCond);
	}

	public void setFriendsRequired(String x) {
		setView(x, R.drawable.lenta_002);
	}

	public void setLevelRequired(String x) {
		setView(x, R.drawable.lenta_001);
	}

	public void setQuestRequired(String x) {
		setView(x, R.drawable.lenta_001);
	}

	public void setItemRequired(String x) {
		setView(x, R.drawable.lenta_002);
	}

	/**
	 * These changes must come after setView, which resets the left margin to 0. setView never
	 * restores the text size, so the 14 raw pixels remain on later calls.
	 */
	public void setFbRequired(String x) {
		setView(x, R.drawable.lenta_003);
		mRibbonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14);		
		setRibbonParams(true);
	}

	public void setView(String x, int res) {
		// The text is spliced into markup, so any HTML inside x is parsed rather than shown
		// literally.
		mRibbonText.setText(Html.fromHtml("<big>" + x + "  </big>"));
		this.setBackgroundResource(res);
		setRibbonParams(false);
	}
	
	private void setRibbonParams(boolean isFB) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mRibbonText.getLayoutParams();
		params.setMargins(isFB?10:0, -5, 0, 0);
		mRibbonText.setLayoutParams(params);
	}
}
