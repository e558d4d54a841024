/*
 * Keeps a single lazily created helper that, on its first init, stores the activity and creates an
 * empty FrameLayout to hold a banner.
 */
package com.elravo.mmandroid.integration.ads;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class FlurryAd
{
	private static final String ADSPACE = "MysteryManorAndroid_Spot1";
	
	private static FlurryAd instance = null;
	private Activity ctx;
	
	private FrameLayout mBanner = null;
	
	private FlurryAd()
	{
		
	}
	
	public static FlurryAd getInstance()
	{
		if (instance == null)		
			instance = new FlurryAd();		
		return instance;
	}
	
	public void init(Activity context)
	{
		// Later init calls are ignored and keep the first activity.
		if (mBanner == null)
		{
			ctx = context;
			

			mBanner = new FrameLayout(ctx);


			Log.d("Flurry|init", "FlurryAd inited");
			
		} 
	}
}
