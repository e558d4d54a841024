// Stand-in for the AndEngine game engine (org.anddev.andengine): plain logic, no drawing.
package org.anddev.andengine.engine.camera;

/**
 * A zoom camera whose setCenter and setZoomFactor only set targets; each update moves the
 * centre at most pMaxVelocityX/Y units and the zoom at most pMaxZoomFactorChange per second
 * towards them. The *Direct setters jump at once.
 */
public class SmoothCamera extends ZoomCamera {

	/**
	 * Targets from setCenter and setZoomFactor are chased in onUpdate, where step moves each value
	 * by at most rate times elapsed seconds and snaps to the target when closer; for example,
	 * centre x 0, target 10, velocity 20 and 0.25 s give 5. Each move goes through the bounded
	 * super setters.
	 */
	private float mMaxVelocityX;
	private float mMaxVelocityY;
	private float mMaxZoomFactorChange;
	private float mTargetCenterX;
	private float mTargetCenterY;
	private float mTargetZoomFactor = 1;

	public SmoothCamera(final float pX, final float pY, final float pWidth, final float pHeight, final float pMaxVelocityX, final float pMaxVelocityY, final float pMaxZoomFactorChange) {
		super(pX, pY, pWidth, pHeight);
		this.mMaxVelocityX = pMaxVelocityX;
		this.mMaxVelocityY = pMaxVelocityY;
		this.mMaxZoomFactorChange = pMaxZoomFactorChange;
		this.mTargetCenterX = this.getCenterX();
		this.mTargetCenterY = this.getCenterY();
	}

	public void setMaxVelocity(final float pMaxVelocityX, final float pMaxVelocityY) {
		this.mMaxVelocityX = pMaxVelocityX;
		this.mMaxVelocityY = pMaxVelocityY;
	}

	public void setMaxZoomFactorChange(final float pMaxZoomFactorChange) {
		this.mMaxZoomFactorChange = pMaxZoomFactorChange;
	}

	public float getTargetZoomFactor() {
		return this.mTargetZoomFactor;
	}

	@Override
	public void setCenter(final float pCenterX, final float pCenterY) {
		this.mTargetCenterX = pCenterX;
		this.mTargetCenterY = pCenterY;
	}

	public void setCenterDirect(final float pCenterX, final float pCenterY) {
		super.setCenter(pCenterX, pCenterY);
		this.mTargetCenterX = pCenterX;
		this.mTargetCenterY = pCenterY;
	}

	@Override
	public void setZoomFactor(final float pZoomFactor) {
		this.mTargetZoomFactor = pZoomFactor;
	}

	public void setZoomFactorDirect(final float pZoomFactor) {
		super.setZoomFactor(pZoomFactor);
		this.mTargetZoomFactor = pZoomFactor;
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		super.onUpdate(pSecondsElapsed);
		final float centerX = this.getCenterX();
		final float centerY = this.getCenterY();
		if(centerX != this.mTargetCenterX || centerY != this.mTargetCenterY) {
			super.setCenter(step(centerX, this.mTargetCenterX, this.mMaxVelocityX * pSecondsElapsed), step(centerY, this.mTargetCenterY, this.mMaxVelocityY * pSecondsElapsed));
		}
		final float zoomFactor = this.getZoomFactor();
		if(zoomFactor != this.mTargetZoomFactor) {
			super.setZoomFactor(step(zoomFactor, this.mTargetZoomFactor, this.mMaxZoomFactorChange * pSecondsElapsed));
		}
	}

	private static float step(final float pCurrent, final float pTarget, final float pMaxStep) {
		final float delta = pTarget - pCurrent;
		if(Math.abs(delta) <= pMaxStep) {
			return pTarget;
		}
		return pCurrent + Math.signum(delta) * pMaxStep;
	}
}
