// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.util.modifier;

public class LoopModifier<T> extends BaseModifier<T> {

	public static final int LOOP_CONTINUOUS = -1;

	private final IModifier<T> mModifier;
	private final int mLoopCount;
	private int mLoop;
	private float mSecondsElapsed;
	private final ILoopModifierListener<T> mLoopModifierListener;

	public LoopModifier(final IModifier<T> pModifier, final int pLoopCount, final ILoopModifierListener<T> pLoopModifierListener, final IModifierListener<T> pModifierListener) {
		super(pModifierListener);
		this.mModifier = pModifier;
		this.mLoopCount = pLoopCount;
		this.mLoopModifierListener = pLoopModifierListener;
	}

	@Override
	public float getDuration() {
		return this.mLoopCount == LOOP_CONTINUOUS ? Float.POSITIVE_INFINITY : this.mModifier.getDuration() * this.mLoopCount;
	}

	@Override
	public float getSecondsElapsed() {
		return this.mSecondsElapsed;
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final T pItem) {
		if(this.mFinished) {
			return 0;
		}
		if(!this.mStarted) {
			this.mStarted = true;
			this.onModifierStarted(pItem);
			if(this.mLoopModifierListener != null) {
				this.mLoopModifierListener.onLoopStarted(this, this.mLoop, this.mLoopCount);
			}
		}
		float used = 0;
		while(!this.mFinished) {
			final float step = this.mModifier.onUpdate(pSecondsElapsed - used, pItem);
			used += step;
			if(!this.mModifier.isFinished()) {
				break;
			}
			if(this.mLoopModifierListener != null) {
				this.mLoopModifierListener.onLoopFinished(this, this.mLoop, this.mLoopCount);
			}
			this.mLoop++;
			if(this.mLoopCount != LOOP_CONTINUOUS && this.mLoop >= this.mLoopCount) {
				this.mFinished = true;
				this.onModifierFinished(pItem);
			} else {
				this.mModifier.reset();
				if(this.mLoopModifierListener != null) {
					this.mLoopModifierListener.onLoopStarted(this, this.mLoop, this.mLoopCount);
				}
				if(step <= 0 || used >= pSecondsElapsed) {
					break;
				}
			}
		}
		this.mSecondsElapsed += used;
		return used;
	}

	@Override
	public void reset() {
		this.mFinished = false;
		this.mStarted = false;
		this.mLoop = 0;
		this.mSecondsElapsed = 0;
		this.mModifier.reset();
	}

	public static interface ILoopModifierListener<T> {
		public void onLoopStarted(final LoopModifier<T> pLoopModifier, final int pLoop, final int pLoopCount);

		public void onLoopFinished(final LoopModifier<T> pLoopModifier, final int pLoop, final int pLoopCount);
	}
}
