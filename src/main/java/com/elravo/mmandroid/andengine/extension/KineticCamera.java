/*
 * Adds inertial drift to the smooth camera. setImpulse stores a remaining distance on each axis
 * and derives a speed for each axis from the direction. Each onUpdate, unless scrolling is set,
 * moves the center by the remaining distance and then shrinks that distance toward zero.
 * setScrolling(true) suspends the drift.
 */
package com.elravo.mmandroid.andengine.extension;

import org.anddev.andengine.engine.camera.SmoothCamera;

public class KineticCamera extends SmoothCamera {
	
	public static final float ZOOM_FACTOR_MAP_MIN = 1f;
	public static final float ZOOM_FACTOR_MAP_MAX = 2f;
	
	public static final float ZOOM_FACTOR_ROOM_MIN = 1f;
	public static final float ZOOM_FACTOR_ROOM_MAX = 2.5f;

	/**
	 * volatile makes a write from one thread visible to the update loop running on another.
	 */
	private volatile boolean isScrolling;
	
	private float velocityX, velocityY;
	private static float EPS = 0.01f;
	public float distanceX = 0, distanceY = 0;

	public KineticCamera(final float pX, final float pY, final float pWidth, final float pHeight,
			final float pMaxVelocityX, final float pMaxVelocityY, final float pMaxZoomFactorChange) {
		super(pX, pY, pWidth, pHeight, pMaxVelocityX, pMaxVelocityY, pMaxZoomFactorChange);
	}
	
	public void setScrolling(final boolean pScrolling) {
		isScrolling = pScrolling;
	}
	
	public void setImpulse(float pX, float pY) {
		this.distanceX = pX;
		this.distanceY = pY;
		
		// A total speed of 17 is split by the direction's unit vector. For example, impulse (30,
		// 40) has length 50, which gives velocityX 10.2 and velocityY 13.6.
		float coeff = (float) Math.sqrt(pX * pX + pY * pY);
		this.velocityX = Math.abs(pX / coeff) * 17;
		this.velocityY = Math.abs(pY / coeff) * 17;
		
	}
	
	@Override
	public void onUpdate (float pSecondsElapsed) {
		super.onUpdate(pSecondsElapsed);
		if (!isScrolling) {
			int koeffX = 0, koeffY = 0;
			if (Math.abs(distanceX) > EPS) {
				koeffX = (int)Math.signum(distanceX);
				if (distanceX > 0) distanceX -= velocityX * pSecondsElapsed;
				else distanceX += velocityX * pSecondsElapsed;
				// If the step overshoots past zero, the sign flips, so the distance is clamped to
				// 0 instead of reversing direction.
				if (koeffX != (int)Math.signum(distanceX)) distanceX = 0;
			}
			if (Math.abs(distanceY) > EPS) {
				koeffY = (int)Math.signum(distanceY);
				if (distanceY > 0) distanceY -= velocityY * pSecondsElapsed;
				else distanceY += velocityY * pSecondsElapsed;
				if (koeffY != (int)Math.signum(distanceY)) distanceY = 0;
			}
			// The center moves by the whole remaining distance on every frame, so the drift slows
			// as that distance shrinks.
			super.setCenter(getCenterX() + distanceX, getCenterY() + distanceY);
		}
	}

	
}
