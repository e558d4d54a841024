// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.engine.camera;

/** A bound camera that zooms about its centre: at zoom factor 2 it shows half the width and height. */
public class ZoomCamera extends BoundCamera {

	protected float mZoomFactor = 1;

	public ZoomCamera(final float pX, final float pY, final float pWidth, final float pHeight) {
		super(pX, pY, pWidth, pHeight);
	}

	public float getZoomFactor() {
		return this.mZoomFactor;
	}

	public void setZoomFactor(final float pZoomFactor) {
		this.mZoomFactor = pZoomFactor;
		this.ensureInBounds();
	}

	@Override
	public float getMinX() {
		return this.getCenterX() - this.getWidth() * 0.5f;
	}

	@Override
	public float getMaxX() {
		return this.getCenterX() + this.getWidth() * 0.5f;
	}

	@Override
	public float getMinY() {
		return this.getCenterY() - this.getHeight() * 0.5f;
	}

	@Override
	public float getMaxY() {
		return this.getCenterY() + this.getHeight() * 0.5f;
	}

	@Override
	public float getWidth() {
		return super.getWidth() / this.mZoomFactor;
	}

	@Override
	public float getHeight() {
		return super.getHeight() / this.mZoomFactor;
	}
}
