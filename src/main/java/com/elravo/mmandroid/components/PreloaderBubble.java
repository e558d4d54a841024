/*
 * Shows a preloader dialog with three spinning images that swallows keys and touches until it is
 * hidden. One static instance is kept. showBubble dismisses any current preloader and, when asked
 * to show, builds a new one, registers a layer with DialogManager, shows it under the given policy
 * and starts the animations. hideBubble posts the hide to the UI thread of the current activity.
 */
package com.elravo.mmandroid.components;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.managers.DialogManager;

public class PreloaderBubble extends AlertDialog implements View.OnTouchListener {

	/**
	 * The preloader shown at present, or null; only showBubble assigns it.
	 */
	public static PreloaderBubble preloader = null; 
	private View layout = null;
	private ImageView arrow = null;
	private RotateAnimation rotateArrowAnimation = null;
	
	private ImageView bubbles = null;
	private RotateAnimation rotateBubblesAnimation = null;
	
	private ImageView black = null;
	private RotateAnimation rotateBlackAnimation = null;
		
	public PreloaderBubble(Context context) {
		super(context);

		setCancelable(false);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.preloader_bubble, null);
		setContentView(layout);
		
		arrow = (ImageView)layout.findViewById(R.id.preloader_arrow);
		bubbles = (ImageView)layout.findViewById(R.id.preloader_bubbles);
		black = (ImageView)layout.findViewById(R.id.preloader_hm);
		findViewById(R.id.preloader_layout).setOnTouchListener(this);
	}
	
	/**
	 * Left empty, so AlertDialog's own onCreate is not called and the layout set in the
	 * constructor stays as the content.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming every key, back included, together with setCancelable(false), keeps the user
		// from closing the preloader.
		return true;
	}
	
	
	public static void showBubble(Boolean isShow)
	{
		showBubble(isShow, DialogManager.ShowPolicy.OVER);
	}

	public static void hideBubble()
	{
		LiquidStorage.getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {
				PreloaderBubble.showBubble(false);
			}});		
	}
	
	public static void showBubble(Boolean isShow, DialogManager.ShowPolicy policy)
	{
		// Hiding with no preloader does nothing. Showing always builds a new dialog, after hiding
		// any preloader already shown.
		if (preloader != null)
		{
			preloader.startAnimations(false);
			preloader.dismiss();
			preloader = null;
		}
		if (isShow)
		{
			preloader = new PreloaderBubble(LiquidStorage.getCurrentActivity());
			DialogManager.getInstance().addNewLayer(PreloaderBubble.class.getName());
			DialogManager.getInstance().showDialog(preloader, policy);
			preloader.startAnimations(isShow);
		}
	}
	
	protected void startAnimations(Boolean isStart)
	{
		if (isStart)
		{
			// Each animation spins 100 full turns (36000 degrees) and repeats forever. The arrow
			// and dark image take 250000 ms, 2.5 s per turn, and the bubbles take 400000 ms, 4 s
			// per turn. The arrow turns around 70% of its width at its bottom edge, the dark image
			// around the middle of its left edge, and the bubbles around their centre.
			rotateArrowAnimation = new RotateAnimation(0f, 360f * 100, Animation.RELATIVE_TO_SELF, 0.7f, Animation.RELATIVE_TO_SELF, 1f);
			rotateArrowAnimation.setDuration(500 * 500);
			rotateArrowAnimation.setRepeatCount(Animation.INFINITE);
			arrow.startAnimation(rotateArrowAnimation);
			
			rotateBlackAnimation = new RotateAnimation(0f, 360f * 100, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateBlackAnimation.setDuration(500 * 500);
			rotateBlackAnimation.setRepeatCount(Animation.INFINITE);
			black.startAnimation(rotateBlackAnimation);
			
			rotateBubblesAnimation =  new RotateAnimation(0f, 360f * 100, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateBubblesAnimation.setDuration(800 * 500);
			rotateBubblesAnimation.setRepeatCount(Animation.INFINITE);
			bubbles.startAnimation(rotateBubblesAnimation);
		}
		else
		{
			// Views are touched only on the main thread, so a call from another thread is posted
			// to the map activity's UI thread.
			if(Looper.getMainLooper() == Looper.myLooper())
			{
				arrow.clearAnimation();
				bubbles.clearAnimation();
				black.clearAnimation();
			}
			else
			{
				LiquidStorage.getMapActivity().runOnUiThread( new Runnable() {
					
					@Override
					public void run() {
						arrow.clearAnimation();
						bubbles.clearAnimation();
						black.clearAnimation();
					}
				});
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch on the preloader layout, so no touch on it is handled further.
		return true;
	}
	
	
}
