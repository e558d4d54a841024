package com.elravo.mmandroid.components.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root frame of a dialog layout that the tutorial overlay of a step is added to.
 */
public class FrameLayoutTutorial extends FrameLayout {

	public FrameLayoutTutorial(Context context) {
		super(context);
	}

	public FrameLayoutTutorial(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
