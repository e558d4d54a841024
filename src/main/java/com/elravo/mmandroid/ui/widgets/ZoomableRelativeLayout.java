package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative layout used as the root of scaled dialogs; the scaling itself is done by
 * MiscFuncs.scaleAll.
 */
public class ZoomableRelativeLayout extends RelativeLayout {

	public ZoomableRelativeLayout(Context context) {
		super(context);
	}

	public ZoomableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
