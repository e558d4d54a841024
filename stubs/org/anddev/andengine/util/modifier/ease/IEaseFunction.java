// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.util.modifier.ease;

public interface IEaseFunction {
	/** The eased fraction (0 to 1) of a span after pSecondsElapsed of pDuration seconds. */
	public float getPercentage(final float pSecondsElapsed, final float pDuration);
}
