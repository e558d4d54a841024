/*
 * Tracks a pointer's last stored position and decides whether a new position counts as a real
 * move, meaning it differs on either axis by more than EPS. Callers store a start point with
 * updateCurrentParams, then pass later positions to checkRealyMove, which sets isMoving and moves
 * the stored point only once the threshold is passed. Raw floats, AndEngine TouchEvent and Android
 * MotionEvent are handled alike.
 */
package com.elravo.mmandroid.managers;

import android.view.MotionEvent;

import com.elravo.mmandroid.net.SystemStatisticManager;

import org.anddev.andengine.input.touch.TouchEvent;

public class ClickManager {

	/**
	 * 15 when the device model name matches MODEL_DEVICE.MODEL_KINDLE_FIRE, otherwise 5.
	 */
	public final static float EPS_NOMINAL=(SystemStatisticManager.getModelDeviceName().equals(SystemStatisticManager.MODEL_DEVICE.MODEL_KINDLE_FIRE.modelName)?15:5);
	/**
	 * Static and mutable, so a change applies to every instance; EPS_NOMINAL keeps the default.
	 */
	public static float EPS=EPS_NOMINAL;
	
	public float curX=0;
	public float curY=0;
	public boolean isMoving=false;
	
	public boolean isRealyMoveByX(final float pX)
	{
		// Strictly greater: with EPS 5 a shift of exactly 5 is not a move, 5.1 is.
		return Math.abs(curX-pX)>EPS;
	}
	public boolean isRealyMoveByY(final float pY)
	{
		return Math.abs(curY-pY)>EPS;
	}
	
	public boolean isRealyMove(final float pX,final float pY)
	{
		return isRealyMoveByX(pX) || isRealyMoveByY(pY);
	}
	
	public boolean isRealyMove(final TouchEvent touchEvent)
	{
		return isRealyMoveByX(touchEvent.getX()) || isRealyMoveByY(touchEvent.getY());
	}
	
	public boolean isRealyMove(final MotionEvent motionEvent)
	{
		return isRealyMoveByX(motionEvent.getX()) || isRealyMoveByY(motionEvent.getY());
	}
	
	public void checkRealyMove(final float pX,final float pY)
	{
		// Below the threshold nothing changes, so small steps keep being measured against the
		// original point and can add up to a move.
		if(isRealyMove(pX, pY))
		{
			isMoving=true;
			updateCurrentParams(pX, pY, true);
		}
	}
	
	public void checkRealyMove(final TouchEvent touchEvent)
	{
		if(isRealyMove(touchEvent))
		{
			isMoving=true;
			updateCurrentParams(touchEvent, true);
		}
	}
	
	public void checkRealyMove(final MotionEvent motionEvent)
	{
		if(isRealyMove(motionEvent))
		{
			isMoving=true;
			updateCurrentParams(motionEvent, true);
		}
	}
	
	/**
	 * updateCurrentParams.
	 * @param pX X of screen.
	 * @param pY Y of screen.
	 * @param isMovingNow true, if mouse is moving.
	 */
	public void updateCurrentParams(final float pX,final float pY,final boolean isMovingNow)
	{
		curX=pX;
		curY=pY;
		isMoving=isMovingNow;
	}
	
	public void updateCurrentParams(final TouchEvent touchEvent,final boolean isMovingNow)
	{
		curX=touchEvent.getX();
		curY=touchEvent.getY();
		isMoving=isMovingNow;
	}
	
	public void updateCurrentParams(final MotionEvent motionEvent,final boolean isMovingNow)
	{
		curX=motionEvent.getX();
		curY=motionEvent.getY();
		isMoving=isMovingNow;
	}
	
	
}
