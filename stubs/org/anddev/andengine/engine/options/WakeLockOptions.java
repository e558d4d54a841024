// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.engine.options;

public enum WakeLockOptions {
	SCREEN_BRIGHT,
	SCREEN_DIM,
	SCREEN_ON,
	DONT_ACQUIRE;
}
