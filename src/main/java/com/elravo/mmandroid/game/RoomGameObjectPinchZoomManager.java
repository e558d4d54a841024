/*
 * Lets the player scroll and pinch-zoom a room camera, with touch events going first to a pinch
 * detector and, when no pinch is in progress, to a scroll detector that calls back onScroll. init
 * must run first, because it records the camera's starting center and zoom, which bound every
 * later zoom and give the center the view slides back to. A pinch records the zoom and center at
 * its start. Each zoom step clamps the new factor and then recenters the camera part way between
 * those two recorded centers.
 */
package com.elravo.mmandroid.game;

import android.graphics.PointF;

import com.elravo.mmandroid.components.roomui.RoomContainer;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.ui.widgets.InstrumentAction;

import org.anddev.andengine.engine.camera.SmoothCamera;
import org.anddev.andengine.extension.input.touch.controller.MultiTouch;
import org.anddev.andengine.extension.input.touch.detector.PinchZoomDetector;
import org.anddev.andengine.extension.input.touch.exception.MultiTouchException;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.input.touch.detector.ScrollDetector;
import org.anddev.andengine.input.touch.detector.SurfaceScrollDetector;

/**
 * Pinch zoom and scroll manager for rooms of a House
 *
 */
public class RoomGameObjectPinchZoomManager implements ScrollDetector.IScrollDetectorListener, PinchZoomDetector.IPinchZoomDetectorListener {
	
	private SmoothCamera mCamera;

	private SurfaceScrollDetector mScrollDetector = null;
	private PinchZoomDetector mPinchZoomDetector = null;
	
	/**
	 * Camera zoom captured in onPinchZoomStarted; each pinch scale multiplies this value.
	 */
	private float mStartPinchZoomCameraZoomFactor = 0;
	/**
	 * Camera zoom at init: the lowest zoom a pinch can reach, and the zoom at which the view is
	 * fully back at startPosCamera.
	 */
	private float mPinchZoomStartCameraZoomFactor = 0;
	private float mPinchZoomMaxCameraZoomFactor = 0;
	
	/**
	 * Camera center recorded at init, restored by setCenterSmooth and setCenterDirect.
	 */
	private PointF startPosCamera = new PointF();
	private PointF startPinchPosCamera = new PointF();
	
	public void init(SmoothCamera camera) {

		// With the setting off, mCamera stays null and processScrollAndZoom ignores every event.
		if (SettingStorage.isMultiTouch) {
			mCamera = camera;

			startPosCamera.x = mCamera.getCenterX();
			startPosCamera.y = mCamera.getCenterY();
			
			mPinchZoomStartCameraZoomFactor = mCamera.getZoomFactor();
			mPinchZoomMaxCameraZoomFactor = mPinchZoomStartCameraZoomFactor * 2;

			this.mScrollDetector = new SurfaceScrollDetector(this);

			// Without a pinch detector, processScrollAndZoom sends every event to the scroll
			// detector alone.
			if(MultiTouch.isSupportedByAndroidVersion()) {
				try {
					this.mPinchZoomDetector = new PinchZoomDetector(this);
				} catch (final MultiTouchException e) {
					this.mPinchZoomDetector = null;
				}
			} else {
				this.mPinchZoomDetector = null;
			}

		}
	}

	/**
	 * Any exception from the camera call is swallowed, so this returns quietly.
	 */
	public void setCenterSmooth() {
		try {
			mCamera.setCenter(startPosCamera.x, startPosCamera.y);
		} catch (Exception x) {
		}
	}

	public void setCenterDirect() {
		try {
			mCamera.setCenterDirect(startPosCamera.x, startPosCamera.y);
		} catch (Exception x) {
		}

	}

	

	
	public void processScrollAndZoom(TouchEvent pSceneTouchEvent) {

		if (SettingStorage.isMultiTouch) {
			if(this.mPinchZoomDetector != null) {
				this.mPinchZoomDetector.onTouchEvent(pSceneTouchEvent);

				// Scrolling stays off for the rest of a gesture once a pinch starts, and comes
				// back only on a new ACTION_DOWN.
				if(this.mPinchZoomDetector.isZooming()) {
					this.mScrollDetector.setEnabled(false);
				} else {
					if(pSceneTouchEvent.isActionDown()) {
						this.mScrollDetector.setEnabled(true);
					}
					this.mScrollDetector.onTouchEvent(pSceneTouchEvent);
				}
			} else {
				this.mScrollDetector.onTouchEvent(pSceneTouchEvent);
			}
		}

	}

	/**
	 * Zooming out slides the center from where the pinch began toward the start center, with
	 * coefficient (current - pinchStart) / (base - pinchStart). For example, with base 1,
	 * pinchStart 1.6 and current 1.3, the coefficient is 0.5 and the center lands halfway.
	 */
	public void setMoveCameraZoom() {

		float cameraCurrentZoomFactor = mCamera.getZoomFactor();

		// Zooming in leaves the center alone; the equality case skips the divide by zero when the
		// pinch began at the base zoom.
		if ((cameraCurrentZoomFactor > mStartPinchZoomCameraZoomFactor) || (
				(mStartPinchZoomCameraZoomFactor == cameraCurrentZoomFactor) && 
				(mStartPinchZoomCameraZoomFactor == mPinchZoomStartCameraZoomFactor)
				))
			return;

	
		//zoom	
		float coeffShiftPos = (cameraCurrentZoomFactor - mStartPinchZoomCameraZoomFactor) / 
				(mPinchZoomStartCameraZoomFactor - mStartPinchZoomCameraZoomFactor);

		mCamera.setCenterDirect(
				startPinchPosCamera.x + (startPosCamera.x - startPinchPosCamera.x) * coeffShiftPos, 
				startPinchPosCamera.y + (startPosCamera.y - startPinchPosCamera.y) * coeffShiftPos);
	 

	}
	
	@Override
	public void onScroll(ScrollDetector pScollDetector, TouchEvent pTouchEvent, float pDistanceX, float pDistanceY) 
	{
		
		float zoomFactor = this.mCamera.getZoomFactor(); 

		// The camera moves opposite to the finger, and in the plain mode this is divided by zoom:
		// a 10-unit drag at zoom 2 shifts the center by -5.
		float shiftX = -pDistanceX;
		float shiftY = -pDistanceY;

		if (!RoomContainer.nightMode && !RoomContainer.isSignsMode) {
			shiftX /= zoomFactor;
			shiftY /= zoomFactor;
		}
		
		// Java's && binds tighter than ||, so the direction flips in signs mode, or in night mode
		// when usingNow lacks 5657.
		if (RoomContainer.nightMode && 
				!(InstrumentAction.usingNow.contains(5657)) 
				|| 
				RoomContainer.isSignsMode) {
			shiftX = -shiftX;
			shiftY = -shiftY;
		}
		mCamera.setCenter(mCamera.getCenterX() + shiftX, mCamera.getCenterY() + shiftY);

	}

	public void onPinchZoomStarted(PinchZoomDetector pPinchZoomDetector,
			TouchEvent pTouchEvent) {

		// keep values
		mStartPinchZoomCameraZoomFactor = mCamera.getZoomFactor();
		startPinchPosCamera.x = mCamera.getCenterX();
		startPinchPosCamera.y = mCamera.getCenterY();	

	}

	public void onPinchZoom(PinchZoomDetector pPinchZoomDetector,
			TouchEvent pTouchEvent, float pZoomFactor) {

		// Result is pinchStart * scale kept within [base, 2 * base]; with base 1, pinchStart 1.5
		// and scale 2, the result is 2.
		this.mCamera.setZoomFactorDirect(Math.min(this.mPinchZoomMaxCameraZoomFactor, 
				Math.max(this.mPinchZoomStartCameraZoomFactor, this.mStartPinchZoomCameraZoomFactor * pZoomFactor)));

		setMoveCameraZoom();
	}

	public void onPinchZoomFinished(PinchZoomDetector pPinchZoomDetector,
			TouchEvent pTouchEvent, float pZoomFactor) {	

		this.mCamera.setZoomFactorDirect(Math.min(this.mPinchZoomMaxCameraZoomFactor, 
				Math.max(this.mPinchZoomStartCameraZoomFactor, this.mStartPinchZoomCameraZoomFactor * pZoomFactor)));

		setMoveCameraZoom();
	}



}
