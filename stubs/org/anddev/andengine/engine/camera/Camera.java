// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.engine.camera;

import org.anddev.andengine.engine.camera.hud.HUD;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.input.touch.TouchEvent;

/** The part of the scene that the surface shows: from (minX, minY) to (maxX, maxY). */
public class Camera implements IUpdateHandler {

	protected float mMinX;
	protected float mMaxX;
	protected float mMinY;
	protected float mMaxY;

	private int mSurfaceX;
	private int mSurfaceY;
	private int mSurfaceWidth;
	private int mSurfaceHeight;

	protected HUD mHUD;

	public Camera(final float pX, final float pY, final float pWidth, final float pHeight) {
		this.mMinX = pX;
		this.mMaxX = pX + pWidth;
		this.mMinY = pY;
		this.mMaxY = pY + pHeight;
	}

	public float getMinX() {
		return this.mMinX;
	}

	public float getMaxX() {
		return this.mMaxX;
	}

	public float getMinY() {
		return this.mMinY;
	}

	public float getMaxY() {
		return this.mMaxY;
	}

	public float getWidth() {
		return this.mMaxX - this.mMinX;
	}

	public float getHeight() {
		return this.mMaxY - this.mMinY;
	}

	public float getWidthRaw() {
		return this.mMaxX - this.mMinX;
	}

	public float getHeightRaw() {
		return this.mMaxY - this.mMinY;
	}

	/** Keeps minX and sets maxX to minX + pWidth. */
	public void setWidth(final float pWidth) {
		this.mMaxX = this.mMinX + pWidth;
	}

	/** Keeps minY and sets maxY to minY + pHeight. */
	public void setHeight(final float pHeight) {
		this.mMaxY = this.mMinY + pHeight;
	}

	public float getCenterX() {
		return (this.mMinX + this.mMaxX) * 0.5f;
	}

	public float getCenterY() {
		return (this.mMinY + this.mMaxY) * 0.5f;
	}

	public void setCenter(final float pCenterX, final float pCenterY) {
		final float dX = pCenterX - this.getCenterX();
		final float dY = pCenterY - this.getCenterY();
		this.mMinX += dX;
		this.mMaxX += dX;
		this.mMinY += dY;
		this.mMaxY += dY;
	}

	public void offsetCenter(final float pX, final float pY) {
		this.setCenter(this.getCenterX() + pX, this.getCenterY() + pY);
	}

	public HUD getHUD() {
		return this.mHUD;
	}

	public void setHUD(final HUD pHUD) {
		this.mHUD = pHUD;
	}

	public boolean hasHUD() {
		return this.mHUD != null;
	}

	public int getSurfaceX() {
		return this.mSurfaceX;
	}

	public int getSurfaceY() {
		return this.mSurfaceY;
	}

	public int getSurfaceWidth() {
		return this.mSurfaceWidth;
	}

	public int getSurfaceHeight() {
		return this.mSurfaceHeight;
	}

	public void setSurfaceSize(final int pSurfaceX, final int pSurfaceY, final int pSurfaceWidth, final int pSurfaceHeight) {
		this.mSurfaceX = pSurfaceX;
		this.mSurfaceY = pSurfaceY;
		this.mSurfaceWidth = pSurfaceWidth;
		this.mSurfaceHeight = pSurfaceHeight;
	}

	/** Turns a touch in surface pixels into scene coordinates. */
	public void convertSurfaceToSceneTouchEvent(final TouchEvent pSurfaceTouchEvent, final int pSurfaceWidth, final int pSurfaceHeight) {
		final float relativeX = pSurfaceWidth > 0 ? pSurfaceTouchEvent.getX() / pSurfaceWidth : 0;
		final float relativeY = pSurfaceHeight > 0 ? pSurfaceTouchEvent.getY() / pSurfaceHeight : 0;
		pSurfaceTouchEvent.set(this.getMinX() + relativeX * this.getWidth(), this.getMinY() + relativeY * this.getHeight());
	}

	/** Turns a touch in surface pixels into the HUD's coordinates (the camera's, unzoomed). */
	public void convertSurfaceToHUDTouchEvent(final TouchEvent pSurfaceTouchEvent, final int pSurfaceWidth, final int pSurfaceHeight) {
		final float relativeX = pSurfaceWidth > 0 ? pSurfaceTouchEvent.getX() / pSurfaceWidth : 0;
		final float relativeY = pSurfaceHeight > 0 ? pSurfaceTouchEvent.getY() / pSurfaceHeight : 0;
		pSurfaceTouchEvent.set(relativeX * this.getWidthRaw(), relativeY * this.getHeightRaw());
	}

	/**
	 * Updates only the HUD; AndEngine's camera also moves to follow a chase entity, which this
	 * stub does not have.
	 */
	@Override
	public void onUpdate(final float pSecondsElapsed) {
		if(this.mHUD != null) {
			this.mHUD.onUpdate(pSecondsElapsed);
		}
	}

	@Override
	public void reset() {
	}
}
