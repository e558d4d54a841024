/*
 * Shows two custom scroll-bar images while a list is touched or flung and fades them out once it
 * has been idle for a while, passing each event on to an optional wrapped listener first. The
 * images are given directly or looked up in a dialog or view group. init must run before the list
 * goes idle, since it builds the fade animation. The isVisible flag is read by both the delayed
 * hide and the fade's end, so scrolling again cancels a pending hide.
 */
package com.elravo.mmandroid.components.scroll;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;

import com.elravo.mmandroid.R;

public class CommonScrollListener implements OnScrollListener 
{
	private Dialog dialog;
	private ViewGroup group;
	private ImageView[] commonScrollBarBkgs;
	private AlphaAnimation fadeOutAnimation;
	private OnScrollListener onScrollListener;
	private Handler handler;	
	/**
	 * This flag belongs to each listener, so a scroll in one list does not cancel a pending hide
	 * in another.
	 */
	private boolean isVisible;
	private boolean imgInited;
	private int scrollCount;	
	
	public CommonScrollListener(Dialog dialog) 
	{
		this.dialog = null;
		this.group = null;
		this.onScrollListener = null;
		// Posts to the Looper of the thread that creates the listener.
		this.handler = new Handler();
		this.imgInited = false;
		this.scrollCount = 0;
		this.dialog = dialog;
	}
	
	public CommonScrollListener(Dialog dialog, OnScrollListener onScrollListener)
	{
		this.dialog = null;
		this.group = null;
		this.onScrollListener = null;
		this.handler = new Handler();
		this.imgInited = false;
		this.scrollCount = 0;
		this.dialog = dialog;
		this.onScrollListener = onScrollListener;
	}
	
	/**
	 * Takes a Dialog or a ViewGroup; with any other object neither is set.
	 */
	public CommonScrollListener(Object object)
	{		
		this.dialog = null;
		this.group = null;
		this.onScrollListener = null;
		this.handler = new Handler();
		this.imgInited = false;
		this.scrollCount = 0;
		
		if (object instanceof Dialog)
		{
			dialog = (Dialog) object;			
		}
		
		if (object instanceof ViewGroup)
		{
			group = (ViewGroup) object;
		}
	}
	
	public CommonScrollListener(ImageView[] imgs)
	{
		this.dialog = null;
		this.group = null;
		this.onScrollListener = null;
		this.handler = new Handler();
		this.imgInited = false;
		this.scrollCount = 0;
		this.commonScrollBarBkgs = imgs;
		// The images are already known, so init skips the lookup.
		imgInited = true;
	}	
	
	public CommonScrollListener(ImageView[] imgs, OnScrollListener onScrollListener)
	{
		this.dialog = null;
		this.group = null;
		this.onScrollListener = null;
		this.handler = new Handler();
		this.imgInited = false;
		this.scrollCount = 0;
		this.commonScrollBarBkgs = imgs;
		this.onScrollListener = onScrollListener;
		imgInited = true;
	}	
	
	public void init() 
	{		
		if (!imgInited) 
			initViews();
	
		initAlphaAnimation();
	}
	
	private void initViews() 
	{
		commonScrollBarBkgs = new ImageView[2];
		
		if (dialog != null)
		{
			commonScrollBarBkgs[0] = (ImageView) dialog.findViewById(R.id.common_scroll_bar_top);
			commonScrollBarBkgs[1] = (ImageView) dialog.findViewById(R.id.common_scroll_bar_bottom);
		}		
		
		if (group != null)
		{
			commonScrollBarBkgs[0] = (ImageView) group.findViewById(R.id.common_scroll_bar_top);
			commonScrollBarBkgs[1] = (ImageView) group.findViewById(R.id.common_scroll_bar_bottom);
		}
	}
	
	private void initAlphaAnimation() 
	{
		// Fades from fully opaque to transparent over 300 ms.
		fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setDuration(300);		
	    fadeOutAnimation.setAnimationListener(new AnimationListener() {          

	        public void onAnimationEnd(Animation animation) { 
	        	// If scrolling restarted during the fade, isVisible is true again and the images
	        	// stay shown.
	        	if (!isVisible)
	        	{
	        		commonScrollBarBkgs[0].setVisibility(View.INVISIBLE);
	        		commonScrollBarBkgs[1].setVisibility(View.INVISIBLE);
	        	}
	        	// Clearing the animation either way returns the views to full opacity.
	        	commonScrollBarBkgs[0].clearAnimation();
	        	commonScrollBarBkgs[1].clearAnimation();
	        }            

	        public void onAnimationRepeat(Animation animation) {}

	        public void onAnimationStart(Animation animation) {}
	    }); 
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (onScrollListener != null)
		{
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
		
		switch (scrollState) 
		{ 
			case OnScrollListener.SCROLL_STATE_IDLE: 
					
				// Cleared before the delayed hide is posted, so a touch or fling in the next 400
				// ms sets it again and the hide is skipped.
				isVisible = false;
				handler.postDelayed(new Runnable() 
				{					
					@Override
					public void run()
					{						
						if (!isVisible)
							showCustomScroll(false);
					}

				}, 400);				
				
				break;
				
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: 			

				// Turns the list's own scroll bar back on, after onScroll turned it off.
				view.setScrollbarFadingEnabled(true);
				view.setVerticalScrollBarEnabled(true);

				showCustomScroll(true);				
				
				break;
				
			case OnScrollListener.SCROLL_STATE_FLING: 
				
				view.setScrollbarFadingEnabled(true);
				view.setVerticalScrollBarEnabled(true);

				showCustomScroll(true);				
				
				break; 
		} 
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{			
		// Only the first onScroll call turns off the list's own scroll bar and its fading; later
		// calls just pass through.
		if (scrollCount++ == 0)
		{
			view.setScrollbarFadingEnabled(false);
			view.setVerticalScrollBarEnabled(false);
		}
		
		if (onScrollListener != null)
		{
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
	
	private void showCustomScroll(boolean show)
	{
		// Only the images are skipped when the array is null; isVisible is still updated.
		if (commonScrollBarBkgs != null)
		{
			if (show)
			{		
				commonScrollBarBkgs[0].setVisibility(View.VISIBLE);
				commonScrollBarBkgs[1].setVisibility(View.VISIBLE);
			}
			else
			{
				commonScrollBarBkgs[0].startAnimation(fadeOutAnimation);
				commonScrollBarBkgs[1].startAnimation(fadeOutAnimation);
			}
		}
			
		isVisible = show;
	}	
}
