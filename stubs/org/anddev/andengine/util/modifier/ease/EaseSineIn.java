// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.util.modifier.ease;

public class EaseSineIn implements IEaseFunction {

	private static EaseSineIn INSTANCE;

	private EaseSineIn() {
	}

	public static EaseSineIn getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new EaseSineIn();
		}
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		final float t = pSecondsElapsed / pDuration;
		return 1 - (float) Math.cos(t * Math.PI / 2);
	}
}
