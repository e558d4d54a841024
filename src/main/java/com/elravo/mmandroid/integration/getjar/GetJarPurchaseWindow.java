/*
 * Shows a congratulation dialog after a GetJar purchase, with the granted amount and a gem or coin
 * icon taken from the GetJarPageType passed under the purchase key. The constructor scales the
 * layout, reads that key, fills the text and then applies an extra-high-density layout tweak. Only
 * the close button reacts to clicks.
 */
package com.elravo.mmandroid.integration.getjar;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravo.fzmobile.R;
import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.components.BaseWindow;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.integration.getjar.GetJarPageProducer.GetJarPageType;
import com.elravo.mmandroid.managers.MobileWindowManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;

public final class GetJarPurchaseWindow extends BaseWindow {

	private Button closeBtn;
	private TextView congratText, descrText, countText;
	private View currencyImg;
	private GetJarPageType purch;

	public GetJarPurchaseWindow(Context context, HashMap<String, Object> params) {
		super(context, R.layout.wnd_get_jar_purchase, false);
		MiscFuncs.scaleAll(view);
		// A null map or a missing key leaves purch null; a value of any other type under the key
		// would throw ClassCastException.
		if (params != null && params.containsKey("purchase"))
			purch = (GetJarPageType) params.get("purchase");
		setupText();
		setXHDPI();
	}

	/**
	 * Without a purchase, the count text and the icon keep whatever the layout defines; with
	 * GEMS_2 the window shows 45 with the big gem icon.
	 */
	private void setupText() {
		congratText.setText(Lang.text("achiev.congrats"));
		descrText.setText(Lang.text("offer_reward_pane"));
		if (purch != null) {
			countText.setText(Integer.toString(purch.count));
			if (purch.gems)
				currencyImg.setBackgroundResource(R.drawable.icon_gem_big);
			else
				currencyImg.setBackgroundResource(R.drawable.icon_coin_big);
		}
	}

	public void setupWidgets() {
		congratText = (TextView) findViewById(R.id.congratulations_text);
		descrText = (TextView) findViewById(R.id.descr_text);
		countText = (TextView) findViewById(R.id.count_text);
		currencyImg = findViewById(R.id.currency_img);
		closeBtn = (Button) findViewById(R.id.close_btn);
		closeBtn.setOnClickListener(this);
	}

	public void setupTypefaces() {
		congratText.setTypeface(MapActivity.fgDemiCond);
		descrText.setTypeface(MapActivity.fgDemiCond);
		countText.setTypeface(MapActivity.fgDemiCond);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.close_btn:
			cancel();
			break;
		}
	}
	
	/**
	 * On extra-high-density screens the middle view's top margin shrinks by 21 pixels, moving it
	 * up. The cast requires middle to sit inside a RelativeLayout, and setting the params again
	 * makes the change take effect. Each call shifts it by another 21 pixels.
	 */
	public void setXHDPI(){
		if (MobileWindowManager.isXHDPIScreen()) {
			View middle = view.findViewById(R.id.middle);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) middle.getLayoutParams();
			params.topMargin += -21;
			middle.setLayoutParams(params);
		}
	}
}
