/*
 * Base class for slots in event message windows. The object is a View but is not placed in a
 * layout itself; what appears on screen is myClip, an inflated slot layout that the window adds to
 * its rows. initClip must run before the other helpers, because they all look up children of
 * myClip. The need and done defaults of 1 and 0 are overridden by slots that track progress.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;

public class EventMessageWindowItem extends View {

	/**
	 * Stays null until initClip runs.
	 */
	View myClip = null;

	public EventMessageWindowItem(Context context) {
		super(context);
	}

	public int getNeedValue() {
		return 1;
	}

	public int getDoneValue() {
		return 0;
	}

	/**
	 * The name "GraphActionItemSlotcopy" selects the copy slot layout; any other name selects the
	 * global one. The layout is inflated without a parent, so it has no layout params until the
	 * window's addOneItem sets them.
	 */
	protected void initClip(String clipName, String iconName) {
		LayoutInflater in = (LayoutInflater) LiquidStorage.getCurrentActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		if (clipName.equals("GraphActionItemSlotcopy")) {
			myClip = in.inflate(R.layout.action_item_slot_copy, null);
		} else {
			myClip = in.inflate(R.layout.action_item_slot_global, null);
		}

		ImageView iv = ((ImageView)myClip.findViewById(R.id.pic));
		iv.setImageBitmap(ImagePreloader.getInstance().get(iconName));
	}

	/**
	 * The typeface is applied immediately. The text is posted to the view's message queue, so it
	 * appears after work already queued on the UI thread.
	 */
	protected void updateIconText(final String newText) {
		final TextView num = (TextView) myClip.findViewById(R.id.num);
		num.setTypeface(MapActivity.fgDemiCond);
		num.post(new Runnable() {
			@Override
			public void run() {
				num.setText(newText);
			}
		});
	}

	/**
	 * ask and buy: the top button shows "buy" on red and the lower button shows "ask", with the
	 * listener on the lower layout. ask only: the top button shows "ask" on green, the listener
	 * goes on the top layout and the lower one is hidden. buy only: the top button shows "buy" on
	 * red, the lower one is hidden and no listener is attached. Neither: both layouts are hidden.
	 */
	protected void updateButtons(boolean askFunc, boolean buyfunc, View.OnClickListener ask_listener) {

		if (askFunc) {
			if (buyfunc) {
				myClip.findViewById(R.id.ask_buy_button_top_bkg).setBackgroundResource(R.drawable.sm_buttons_r_n);
				updateButton(R.id.ask_buy_button_top,R.id.ask_buy_button_top_layout, Lang.text("btn.buy"));
				updateButton(R.id.ask_button,R.id.ask_button_layout, Lang.text("btn.ask"));
				((FrameLayout)myClip.findViewById(R.id.ask_button_layout)).setOnClickListener(ask_listener);
			} else {
				myClip.findViewById(R.id.ask_buy_button_top_bkg).setBackgroundResource(R.drawable.sm_buttons_g_n);
				updateButton(R.id.ask_buy_button_top,R.id.ask_buy_button_top_layout, Lang.text("btn.ask"));
				updateButton(R.id.ask_button,R.id.ask_button_layout, null);
				((FrameLayout)myClip.findViewById(R.id.ask_buy_button_top_layout)).setOnClickListener(ask_listener);
			}
		} else if (buyfunc) {

			myClip.findViewById(R.id.ask_buy_button_top_bkg).setBackgroundResource(R.drawable.sm_buttons_r_n);
			updateButton(R.id.ask_buy_button_top,R.id.ask_buy_button_top_layout, Lang.text("btn.buy"));
			updateButton(R.id.ask_button,R.id.ask_button_layout, null);

		} else {

			updateButton(R.id.ask_buy_button_top,R.id.ask_buy_button_top_layout, null);
			updateButton(R.id.ask_button,R.id.ask_button_layout, null);

		}

	}

	/**
	 * An id of 0 skips the call. A null text hides the parent layout. A non-null text shows and
	 * fills the button but does not make its parent layout visible again if an earlier call hid
	 * it.
	 */
	protected void updateButton(int btnClipId, int btnClipParentlayoutId, String btnText) {
		if (btnClipId != 0) {
			if (btnText != null) {
				((Button)myClip.findViewById(btnClipId)).setVisibility(View.VISIBLE);
				((Button)myClip.findViewById(btnClipId)).setTypeface(MapActivity.fgDemiCond);
				((Button)myClip.findViewById(btnClipId)).setText(btnText);
			} else {
				((FrameLayout)myClip.findViewById(btnClipParentlayoutId)).setVisibility(View.GONE);
			}
		}
	}
}
