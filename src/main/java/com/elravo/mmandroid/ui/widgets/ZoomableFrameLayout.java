package com.elravo.mmandroid.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout used as the root of scaled panels and dialogs; the scaling itself is done by
 * MiscFuncs.scaleAll.
 */
public class ZoomableFrameLayout extends FrameLayout {

	public ZoomableFrameLayout(Context context) {
		super(context);
	}

	public ZoomableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
