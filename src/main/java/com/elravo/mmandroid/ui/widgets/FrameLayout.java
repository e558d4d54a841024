/*
 * Abstract frame layout that, given a resource other than -1, inflates it into itself during
 * construction. It then calls the setupWidgets and setupTypefaces hooks that subclasses override.
 */
package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public abstract class FrameLayout extends android.widget.FrameLayout implements TypefacedLayout, WidgetContainer {

	protected LayoutInflater inflater;
	protected View view;

	private Context mContext;

	public FrameLayout(Context context, AttributeSet attrs, int resource) {
		super(context, attrs);
		mContext = context;
		initUI(resource);
	}

	public FrameLayout(Context context, int resource) {
		super(context);
		mContext = context;
		initUI(resource);
	}

	@Override
	public void initUI(int resource) {
		if (resource != -1) {
			// With attachToRoot true, inflate returns this layout rather than the inflated root,
			// so view is this.
			view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resource, this, true);
			setupWidgets();
			setupTypefaces();
		}
	}

	@Override
	public void setupWidgets() {
	}

	@Override
	public void setupTypefaces() {
	}
}
