/*
 * Sends scene touch events either to a pinch-zoom detector or to a scroll detector and moves the
 * SmoothCamera to match. Zoom is held between the factor seen at the first init and 1.5 times
 * that. While zooming back out, the camera centre slides from where the pinch began toward the
 * centre recorded at init. Scrolling moves the centre by finger distance divided by zoom and is
 * ignored during the tutorial, and init must be called before processScrollAndZoom.
 */
package com.elravo.mmandroid.game;

import android.graphics.PointF;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.components.tutorial.TutorialManager;

import org.anddev.andengine.engine.camera.SmoothCamera;
import org.anddev.andengine.extension.input.touch.controller.MultiTouch;
import org.anddev.andengine.extension.input.touch.detector.PinchZoomDetector;
import org.anddev.andengine.extension.input.touch.exception.MultiTouchException;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.input.touch.detector.ScrollDetector;
import org.anddev.andengine.input.touch.detector.SurfaceScrollDetector;

/**
 * 
 * Класс для включения приближения карты
 *
 */
public class BaseGamePinchZoomManager  implements ScrollDetector.IScrollDetectorListener, PinchZoomDetector.IPinchZoomDetectorListener {
	
	private SmoothCamera mCamera;
	private SurfaceScrollDetector mScrollDetector = null;
	private PinchZoomDetector mPinchZoomDetector = null;
	/**
	 * Camera zoom when the current pinch began.
	 */
	private float mStartPinchZoomCameraZoomFactor = 0.0f;
	/**
	 * Lowest allowed zoom, captured only on the first init and kept by later ones.
	 */
	private float mPinchZoomStartCameraZoomFactor = 0.0f;
	/**
	 * Recomputed on every init as 1.5 times the lowest zoom, for example 1.0 gives 1.5.
	 */
	private float mPinchZoomMaxCameraZoomFactor = 0.0f;
	/**
	 * Camera centre at init, reached again when zoom returns to its lowest value.
	 */
	private PointF startPosCamera = new PointF(); //начальные стартовые координаты камеры
	/**
	 * Camera centre when the current pinch began.
	 */
	private PointF startPinchPosCamera = new PointF(); 
	
	
	public void init(SmoothCamera camera) {
		mCamera = camera;
		
		startPosCamera.x = camera.getCenterX();
		startPosCamera.y = camera.getCenterY();
		
		if(mPinchZoomStartCameraZoomFactor == 0.0f)
			mPinchZoomStartCameraZoomFactor = mCamera.getZoomFactor();
		
		mPinchZoomMaxCameraZoomFactor = mPinchZoomStartCameraZoomFactor * 1.5f;
		
		
		mScrollDetector = new SurfaceScrollDetector(this);
		// Without multi-touch, or when the detector cannot be created, the detector stays null and
		// only scrolling works.
		if(MultiTouch.isSupportedByAndroidVersion()) {
			try {
				mPinchZoomDetector = new PinchZoomDetector(this);
			} catch (final MultiTouchException e) {
				mPinchZoomDetector = null;
			}
		} else {
			mPinchZoomDetector = null;
		}
		
	}
	
	public void processScrollAndZoom(TouchEvent pSceneTouchEvent) {
		if(mPinchZoomDetector != null){				
			// Only events with more than one pointer reach the pinch detector.
			if(pSceneTouchEvent.getMotionEvent().getPointerCount() > 1)
				mPinchZoomDetector.onTouchEvent(pSceneTouchEvent);
			
			if(mPinchZoomDetector.isZooming()) {
				// Scrolling stays off after a pinch until the next ACTION_DOWN, so a finger still
				// down when the pinch ends does not move the camera.
				mScrollDetector.setEnabled(false);
			} else {				
				if(pSceneTouchEvent.isActionDown()) {
					mScrollDetector.setEnabled(true);
				}
				mScrollDetector.onTouchEvent(pSceneTouchEvent);
			}
		} else {
			mScrollDetector.setEnabled(true);
			mScrollDetector.onTouchEvent(pSceneTouchEvent);
		}	
	}
	
	/**
	 * Returns early when zoom has grown past the pinch start, or when the pinch began at the
	 * lowest zoom and has not changed, which keeps the divisor from being zero. Otherwise coeff
	 * runs from 0 at the pinch start zoom to 1 at the lowest zoom. For example, with start 1.4,
	 * lowest 1.0 and current 1.2, coeff is 0.5 and the centre lands halfway between the pinch
	 * start centre and the init centre.
	 */
	public void setMoveCameraZoom() {
		float cameraCurrentZoomFactor = mCamera.getZoomFactor();
		
		if((cameraCurrentZoomFactor > mStartPinchZoomCameraZoomFactor) || (mStartPinchZoomCameraZoomFactor == cameraCurrentZoomFactor && mStartPinchZoomCameraZoomFactor == mPinchZoomStartCameraZoomFactor)) {
			return;
		}

		// коэф. смещения камеры
		float coeffShiftPos = (cameraCurrentZoomFactor - mStartPinchZoomCameraZoomFactor) / (mPinchZoomStartCameraZoomFactor - mStartPinchZoomCameraZoomFactor);
		// меняем текущие координаты камеры в соответствии с коэф. смещения камеры
		MapActivity.mCamera.setCenterDirect(startPinchPosCamera.x + (startPosCamera.x-startPinchPosCamera.x) * coeffShiftPos, 
				startPinchPosCamera.y + (startPosCamera.y - startPinchPosCamera.y) * coeffShiftPos);
	}
	
	// ==========================================================
	// Methods from SuperClass/Interfaces
	// ==========================================================

	@Override
	public void onPinchZoomStarted(PinchZoomDetector pPinchZoomDetector, TouchEvent pSceneTouchEvent) {
		mStartPinchZoomCameraZoomFactor = mCamera.getZoomFactor();
		startPinchPosCamera.x = mCamera.getCenterX();
		startPinchPosCamera.y = mCamera.getCenterY();
	}

	@Override
	public void onPinchZoom(PinchZoomDetector pPinchZoomDetector, TouchEvent pTouchEvent, float pZoomFactor) {
		// The pinch scale is applied to the zoom at pinch start and clamped to the allowed range;
		// for example 1.2 times 2 gives 2.4, clamped to 1.5.
		mCamera.setZoomFactorDirect(Math.min(mPinchZoomMaxCameraZoomFactor, 
				Math.max(mPinchZoomStartCameraZoomFactor, mStartPinchZoomCameraZoomFactor * pZoomFactor)));
		setMoveCameraZoom();
	}

	@Override
	public void onPinchZoomFinished(PinchZoomDetector pPinchZoomDetector, TouchEvent pTouchEvent, float pZoomFactor) {
		// The final factor gets the same clamp and centre update as during the pinch.
		mCamera.setZoomFactorDirect(Math.min(mPinchZoomMaxCameraZoomFactor, 
				Math.max(mPinchZoomStartCameraZoomFactor, mStartPinchZoomCameraZoomFactor * pZoomFactor)));
		setMoveCameraZoom();
	}

	@Override
    public void onScroll(final ScrollDetector pScollDetector, final TouchEvent pTouchEvent, final float pDistanceX, final float pDistanceY) {
		// Scroll gestures do nothing while the tutorial is running.
		if (!TutorialManager.getInstance().inTutorial()) {
			final float zoomFactor = mCamera.getZoomFactor();
			final float minX = mCamera.getMinX();
			final float maxX = mCamera.getMaxX();
			final float minY = mCamera.getMinY();
			final float maxY = mCamera.getMaxY();
			// Negated so the map follows the finger, and divided by zoom so at zoom 2 a 100 pixel
			// drag moves the centre 50 units.
			float x = -pDistanceX;
			float y = -pDistanceY;
	
			x /= zoomFactor;
			y /= zoomFactor;
			
			this.mCamera.setCenterDirect(this.mCamera.getCenterX() + x, this.mCamera.getCenterY() + y);
		}
    }


}
