// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.extension.input.touch.controller;

import android.os.Build;

public class MultiTouch {

	/** Multi-touch events exist from Android 2.0 (API 5) on. */
	public static boolean isSupportedByAndroidVersion() {
		return Build.VERSION.SDK_INT >= 5;
	}
}
