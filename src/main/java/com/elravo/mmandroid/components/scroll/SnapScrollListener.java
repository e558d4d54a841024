package com.elravo.mmandroid.components.scroll;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * Passes scroll events on to another listener and, when the list stops, scrolls it so that the
 * row nearest to the top edge is shown whole.
 */
public class SnapScrollListener implements OnScrollListener {

	private static final int SNAP_DURATION = 200;

	private OnScrollListener onScrollListener;

	public SnapScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (onScrollListener != null)
			onScrollListener.onScrollStateChanged(view, scrollState);

		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && view.getChildCount() > 0) {
			View first = view.getChildAt(0);
			int top = first.getTop() - view.getPaddingTop();
			// A row cut by the top edge is pulled back in when less than half of it is hidden;
			// otherwise the list moves on to the next row. After the snap the row sits at the
			// edge, so the idle state that follows does nothing.
			if (top < 0) {
				int distance = -top < first.getHeight() / 2 ? top : first.getHeight() + top;
				view.smoothScrollBy(distance, SNAP_DURATION);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (onScrollListener != null)
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}
}
