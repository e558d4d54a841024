// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.util.modifier;

public abstract class BaseSingleValueChangeModifier<T> extends BaseDurationModifier<T> {

	private final float mValueChangePerSecond;

	public BaseSingleValueChangeModifier(final float pDuration, final float pValueChange, final IModifierListener<T> pModifierListener) {
		super(pDuration, pModifierListener);
		// A duration of zero or less gives a rate of 0 in this stub, so onChangeValue only ever
		// gets 0. AndEngine divides pValueChange by pDuration without that check.
		this.mValueChangePerSecond = pDuration <= 0 ? 0 : pValueChange / pDuration;
	}

	@Override
	protected void onManagedInitialize(final T pItem) {
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed, final T pItem) {
		this.onChangeValue(pItem, this.mValueChangePerSecond * pSecondsElapsed);
	}

	protected abstract void onChangeValue(final T pItem, final float pValueChange);
}
