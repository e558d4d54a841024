// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.util.modifier.ease;

public class EaseCubicOut implements IEaseFunction {

	private static EaseCubicOut INSTANCE;

	private EaseCubicOut() {
	}

	public static EaseCubicOut getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new EaseCubicOut();
		}
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		final float t = pSecondsElapsed / pDuration;
		return 1 + (t - 1) * (t - 1) * (t - 1);
	}
}
