// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.util.modifier;

public class SequenceModifier<T> extends BaseModifier<T> {

	private final IModifier<T>[] mSubModifiers;
	private int mCurrentSubModifierIndex;
	private float mSecondsElapsed;
	private final float mDuration;

	public SequenceModifier(final IModifierListener<T> pModifierListener, final IModifier<T>[] pModifiers) throws IllegalArgumentException {
		super(pModifierListener);
		if(pModifiers.length == 0) {
			throw new IllegalArgumentException("pModifiers must not be empty!");
		}
		this.mSubModifiers = pModifiers;
		float duration = 0;
		for(final IModifier<T> modifier : pModifiers) {
			duration += modifier.getDuration();
		}
		this.mDuration = duration;
	}

	@Override
	public float getDuration() {
		return this.mDuration;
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
		}
		float used = 0;
		while(!this.mFinished) {
			final IModifier<T> modifier = this.mSubModifiers[this.mCurrentSubModifierIndex];
			used += modifier.onUpdate(pSecondsElapsed - used, pItem);
			if(!modifier.isFinished()) {
				break;
			}
			this.mCurrentSubModifierIndex++;
			if(this.mCurrentSubModifierIndex >= this.mSubModifiers.length) {
				this.mFinished = true;
				this.mSecondsElapsed += used;
				this.onModifierFinished(pItem);
				return used;
			}
		}
		this.mSecondsElapsed += used;
		return used;
	}

	@Override
	public void reset() {
		this.mFinished = false;
		this.mStarted = false;
		this.mSecondsElapsed = 0;
		this.mCurrentSubModifierIndex = 0;
		for(final IModifier<T> modifier : this.mSubModifiers) {
			modifier.reset();
		}
	}
}
