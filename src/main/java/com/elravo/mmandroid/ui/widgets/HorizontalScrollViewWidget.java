/*
 * Adds one optional listener, set through setOnScrollListener, that receives a bare signal with no
 * coordinates; setting null removes it.
 */
package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that reports every change of its scroll position to a listener.
 */
public class HorizontalScrollViewWidget extends HorizontalScrollView {

	public interface OnScrollWidgetListener {
		void onScroll();
	}

	private OnScrollWidgetListener onScrollListener = null;

	public HorizontalScrollViewWidget(Context context) {
		super(context);
	}

	public HorizontalScrollViewWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollWidgetListener listener) {
		onScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Runs the base handling first, so by the time the listener fires, getScrollX already
		// returns the new position.
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null)
			onScrollListener.onScroll();
	}
}
