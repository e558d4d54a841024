// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.util.modifier;

public interface IModifier<T> {

	public void reset();

	public boolean isFinished();

	public boolean isRemoveWhenFinished();

	public void setRemoveWhenFinished(final boolean pRemoveWhenFinished);

	public float getDuration();

	public float getSecondsElapsed();

	/** Advances the modifier on pItem and returns the seconds it used of pSecondsElapsed. */
	public float onUpdate(final float pSecondsElapsed, final T pItem);

	public void addModifierListener(final IModifierListener<T> pModifierListener);

	public boolean removeModifierListener(final IModifierListener<T> pModifierListener);

	public static interface IModifierListener<T> {
		public void onModifierStarted(final IModifier<T> pModifier, final T pItem);

		public void onModifierFinished(final IModifier<T> pModifier, final T pItem);
	}

	public static class DeepCopyNotSupportedException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
}
