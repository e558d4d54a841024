/*
 * Provides a full-screen layout that is inflated from the tutorial layout and hosts one hint
 * arrow. initArrow creates the arrow on first use, aims it DOWN at the target, starts its
 * animation and sets its click listener. showArrow then toggles the arrow's display, so it needs
 * initArrow to have run first.
 */
package com.elravo.mmandroid.managers.questhint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.tutorial.TutorTargetView;
import com.elravo.mmandroid.components.tutorial.TutorialParams;
import com.elravo.mmandroid.data.LiquidStorage;

public class HintBackground extends RelativeLayout implements View.OnTouchListener
{
	private HintArrowAnimation arrow;

	public HintBackground(Context context)
	{
		super(context);

		LayoutInflater.from(context).inflate(R.layout.tutorial, this);

		 // Sized from the stored screen dimensions so it covers the whole screen.
		 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LiquidStorage.SCR_WIDTH, LiquidStorage.SCR_HEIGHT);
		 setLayoutParams(params);
	}

	public void initArrow(TutorTargetView target, OnClickListener arrowClickListener) {
		setVisibility(VISIBLE);
		// The arrow is created once and reused; later calls only re-aim it.
		if (arrow == null) {
			arrow = new HintArrowAnimation(getContext());
        	addView(arrow);
        }
		// Always uses DOWN, which places the arrow above the target.
		arrow.initArrow(target, TutorialParams.Arrow.DOWN);
		arrow.playAnimation();
		arrow.setOnClickListener(arrowClickListener);
    }

	public void initArrow(TutorTargetView target) {
		initArrow(target, null);
	}
	
	public void showArrow(boolean show) {
        arrow.setShow(show);
    }

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returning false means touches are never consumed here.
		return false;
	}
}
