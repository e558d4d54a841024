/*
 * Routes scene touches through a gesture detector and turns the taps it confirms into ordinary
 * scene touch events. Touches the detector does not consume go straight to Scene's normal
 * handling. Confirmed taps need the camera, which is only captured in doDraw. So taps that arrive
 * before the first frame is drawn are not delivered. Callers can attach a double-tap listener to
 * the same detector.
 */
package com.elravo.mmandroid.andengine.extension;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;

/**
 * Scene that routes touches through a gesture detector and delivers confirmed single taps as scene touch events.
 */
public class GestureScene extends Scene {
	/**
	 * Null until the first doDraw call. onSingleTapConfirmed depends on it to map surface
	 * coordinates to scene coordinates.
	 */
	private Camera mCamera;
	private GestureDetector gestureDetector;
	private View mRenderSurfaceView;

	public GestureScene( Context context, View renderSurfaceView) {
		super();
		gestureDetector = new GestureDetector(context, new GestureListener());
		// With long press turned off, holding a finger down is not reported as a long-press
		// gesture.
		gestureDetector.setIsLongpressEnabled(false);
		
		mRenderSurfaceView = renderSurfaceView;
	}

	@SuppressWarnings("unused")
	private boolean onSceneTouchEventUnchecked( final TouchEvent pSceneTouchEvent) {
		return super.onSceneTouchEvent(pSceneTouchEvent);
	}

	@Override
	public boolean onSceneTouchEvent( final TouchEvent pSceneTouchEvent) {
		

		if( !gestureDetector.onTouchEvent( pSceneTouchEvent.getMotionEvent()))
		{
			// events not consumed by the gesture detector go to the scene as usual
			onSceneTouchEventUnchecked(pSceneTouchEvent);
		}
		// Always claims the touch, whether or not the detector handled it.
		return true;
	}

	public void setOnDoubleTapListener( GestureDetector.OnDoubleTapListener onDoubleTapListener )
	{
		gestureDetector.setOnDoubleTapListener( onDoubleTapListener );
	}

	/**
	 * Returning true from onSingleTapUp reports the tap's release as handled. onSingleTapConfirmed
	 * then delivers the tap to the scene itself.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp( MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) 
		{
			boolean result = false;
			
			if( mCamera != null)
			{
				// Forced to ACTION_UP so the scene sees the confirmed tap as a release.
				e.setAction(MotionEvent.ACTION_UP);
				TouchEvent touchEvent = TouchEvent.obtain(e.getX(), e.getY(), e.getAction(), 0, e);
				
				// Turns the surface pixel position into scene coordinates using the render view's
				// current size.
				mCamera.convertSurfaceToSceneTouchEvent(touchEvent, mRenderSurfaceView.getWidth(), mRenderSurfaceView.getHeight());
				onSceneTouchEventUnchecked(touchEvent);
				result=true;
			}
			
			return result;
		}
	}

	@Override
	protected void doDraw(GL10 pGL, Camera pCamera) {

		super.doDraw(pGL, pCamera);
		// Set after drawing, so the first confirmed tap can only be handled once a frame has been
		// drawn.
		mCamera = pCamera;
	}
}
