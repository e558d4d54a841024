/*
 * Engine subclass that caps the update rate by sleeping out the rest of each frame. The cap
 * defaults to 25,000,000 ns per frame, i.e. 40 frames per second, and setPreferredFPS changes it.
 */
package com.elravo.mmandroid;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.options.EngineOptions;

public class VariableFPSEngine extends Engine {

	// ===========================================================
	// Fields
	// ===========================================================

	private long mPreferredFrameLengthNanoseconds = 25000000;

	// ===========================================================
	// Constructors
	// ===========================================================

	public VariableFPSEngine(final EngineOptions pEngineOptions) {
		super(pEngineOptions);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public void setPreferredFPS(final int pFramesPerSecond) {
		
		runOnUpdateThread(new Runnable() {
			
			@Override
			public void run() {
				// For example, 30 fps gives 33,333,333 ns; the change runs on the update thread,
				// so onUpdate sees it between frames.
				VariableFPSEngine.this.mPreferredFrameLengthNanoseconds = 1000000000L / pFramesPerSecond;
			}
		});		
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onUpdate(final long pNanosecondsElapsed) throws InterruptedException {
		
		final long preferredFrameLengthNanoseconds = this.mPreferredFrameLengthNanoseconds;
		// A positive delta means the frame finished early.
		final long deltaFrameLengthNanoseconds = preferredFrameLengthNanoseconds - pNanosecondsElapsed;		

		if(deltaFrameLengthNanoseconds <= 0) {
			super.onUpdate(pNanosecondsElapsed);
		} else {
			// Truncated to whole milliseconds, so 15,600,000 ns sleeps 15 ms; game time then
			// advances by the full preferred length, e.g. 10 ms elapsed at 25 ms preferred passes
			// 25,000,000 ns.
			final int sleepTimeMilliseconds = (int)(deltaFrameLengthNanoseconds / 1000000);
			Thread.sleep(sleepTimeMilliseconds);
			super.onUpdate(pNanosecondsElapsed + deltaFrameLengthNanoseconds);
		}				
	}

}
