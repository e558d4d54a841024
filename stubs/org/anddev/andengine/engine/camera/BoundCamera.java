// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.engine.camera;

/** A camera kept inside bounds (when enabled); a view wider than the bounds is centred on them. */
public class BoundCamera extends Camera {

	/**
	 * Keeps the camera centre inside the bounds while they are enabled: setCenter, setBounds and
	 * setBoundsEnabled each clamp again through boundCenter, which centres an axis on the bounds
	 * when the view is at least as wide as them.
	 */
	protected boolean mBoundsEnabled;
	protected float mBoundsMinX;
	protected float mBoundsMaxX;
	protected float mBoundsMinY;
	protected float mBoundsMaxY;

	public BoundCamera(final float pX, final float pY, final float pWidth, final float pHeight) {
		super(pX, pY, pWidth, pHeight);
	}

	public BoundCamera(final float pX, final float pY, final float pWidth, final float pHeight, final float pBoundMinX, final float pBoundMaxX, final float pBoundMinY, final float pBoundMaxY) {
		super(pX, pY, pWidth, pHeight);
		this.setBounds(pBoundMinX, pBoundMaxX, pBoundMinY, pBoundMaxY);
		this.mBoundsEnabled = true;
	}

	public boolean isBoundsEnabled() {
		return this.mBoundsEnabled;
	}

	public void setBoundsEnabled(final boolean pBoundsEnabled) {
		this.mBoundsEnabled = pBoundsEnabled;
		this.ensureInBounds();
	}

	public void setBounds(final float pBoundMinX, final float pBoundMaxX, final float pBoundMinY, final float pBoundMaxY) {
		this.mBoundsMinX = pBoundMinX;
		this.mBoundsMaxX = pBoundMaxX;
		this.mBoundsMinY = pBoundMinY;
		this.mBoundsMaxY = pBoundMaxY;
		this.ensureInBounds();
	}

	public float getBoundsWidth() {
		return this.mBoundsMaxX - this.mBoundsMinX;
	}

	public float getBoundsHeight() {
		return this.mBoundsMaxY - this.mBoundsMinY;
	}

	@Override
	public void setCenter(final float pCenterX, final float pCenterY) {
		super.setCenter(pCenterX, pCenterY);
		this.ensureInBounds();
	}

	protected void ensureInBounds() {
		if(!this.mBoundsEnabled) {
			return;
		}
		super.setCenter(boundCenter(this.getCenterX(), this.getWidth(), this.mBoundsMinX, this.mBoundsMaxX), boundCenter(this.getCenterY(), this.getHeight(), this.mBoundsMinY, this.mBoundsMaxY));
	}

	private static float boundCenter(final float pCenter, final float pSize, final float pBoundMin, final float pBoundMax) {
		final float half = pSize * 0.5f;
		if(pSize >= pBoundMax - pBoundMin) {
			return (pBoundMin + pBoundMax) * 0.5f;
		} else if(pCenter - half < pBoundMin) {
			return pBoundMin + half;
		} else if(pCenter + half > pBoundMax) {
			return pBoundMax - half;
		}
		return pCenter;
	}
}
