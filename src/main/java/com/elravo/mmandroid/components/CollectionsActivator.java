/*
 * Wraps a charge button, a lever and a click button into one control. The control can count down
 * an expiry time, show it as text, and play a lever animation before notifying a collections
 * window. The click listener and clickability are routed to the inner click button rather than to
 * this layout.
 */
package com.elravo.mmandroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.utils.StrFuncs;

public class CollectionsActivator extends FrameLayout {

	private ChargeButton mChargeButton;
	private ChargeLever mLeverButton;
	private Button chargeOnclickBttn;
	private AnimationSet mAnimation;
	/**
	 * Mirrors the last setNeedPrereq value. setEnabledActivator resets it to false without passing
	 * that to the child views.
	 */
	public boolean isNeedPrereq = false;

	public CollectionsActivator(Context context) {
		super(context);
		init(context);
	}

	public CollectionsActivator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.collections_activator, this);
		mLeverButton = (ChargeLever) findViewById(R.id.lever_button);
		mChargeButton = (ChargeButton) findViewById(R.id.charge_bttn);
		mChargeButton.setTypeface(MapActivity.fgMediumCond);
		chargeOnclickBttn = (Button) findViewById(R.id.charge_onclick_bttn);
		// The col_lever resource must have a set at its root, otherwise this cast throws.
		mAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.col_lever);
	}

	public void setNeedPrereq(boolean need) {
		mChargeButton.setNeedPrereq(need);
		mLeverButton.setNeedPrereq(need);
		isNeedPrereq = need;
	}

	/**
	 * Remaining time, reduced by one on each update() call; 0 means there is no countdown.
	 */
	public long timeExpire = 0;

	public void setTimeExpire(long timeExpire) {
		this.timeExpire = timeExpire;		
	}
	
	public long getTimeExpire() {
		return timeExpire;
	}

	/**
	 * Steps the countdown by one and returns true only on the call that reaches 0. For example, 2
	 * sets the text for 1 and returns false; the next call returns true and leaves the text
	 * unchanged; later calls return false. A negative value clamps to 0 and reports expiry at
	 * once.
	 */
	public boolean update() {
		boolean expired = false;
		if (timeExpire != 0) {
			timeExpire = Math.max(0, timeExpire - 1);
			if (timeExpire == 0)
				expired = true;
			else
				setText(StrFuncs.getTimeWithDaysString(timeExpire));
		}
		return expired;
	}

	public void setEnabledActivator(boolean enabled) {
		chargeOnclickBttn.setEnabled(enabled);
		mChargeButton.setEnabled(enabled);
		mLeverButton.setEnabledLever(enabled);
		isNeedPrereq = false;
	}

	public void setText(String text) {
		mChargeButton.setText(text);
	}
	

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		chargeOnclickBttn.setOnClickListener(listener);
	}

	/**
	 * Replaces any earlier listener on the shared animation. When the lever animation ends, the
	 * callback is notified and the click button becomes clickable again.
	 */
	public void playAnimation(final CollectionsWindow.NotifyCallback callback) {
		mAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				callback.notifyDataset();
				setClickable(true);
			}
		});
		mLeverButton.startAnimationLever(mAnimation);
	}

	@Override
	public void setClickable(boolean isClickable) {
		chargeOnclickBttn.setClickable(isClickable);
	}
}
