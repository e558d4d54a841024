package com.elravo.mmandroid.andengine.extension;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Android's gesture detector whose double-tap listener only hears double taps: confirmed single
 * taps keep going to the gesture listener given at construction.
 */
public class GestureDetector extends android.view.GestureDetector {

	public interface OnDoubleTapListener {
		boolean onDoubleTap(MotionEvent e);

		boolean onDoubleTapEvent(MotionEvent e);
	}

	private final SimpleOnGestureListener mListener;

	public GestureDetector(Context context, SimpleOnGestureListener listener) {
		super(context, listener);
		mListener = listener;
	}

	public void setOnDoubleTapListener(final OnDoubleTapListener onDoubleTapListener) {
		super.setOnDoubleTapListener(new android.view.GestureDetector.OnDoubleTapListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return mListener.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return onDoubleTapListener.onDoubleTap(e);
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return onDoubleTapListener.onDoubleTapEvent(e);
			}
		});
	}
}
