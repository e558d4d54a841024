/*
 * Opens an offer wall through Tapjoy or Fyber, depending on AdManager's TapJoy flag, and may
 * restart the app when it resumes. showOfferWall records the time it opened and then sets
 * AdManager.needStatRequestOnResume. checkRestartOnResume relaunches the app and exits the process
 * if more than 60 units have passed since that time.
 */
package com.elravo.mmandroid.integration.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.tapjoy.TapjoyConnect;

public class SponsorpayAdManager
{
	private static SponsorpayAdManager instance = null;
	
	/**
	 * The request code passed to startActivityForResult so the offer-wall result can be told apart
	 * from others.
	 */
	private static final int OFFERWALL_REQUEST_CODE = 8795;
	
	/**
	 * Zero means no offer wall has been opened yet; it is never reset, so every later resume
	 * compares against the last opening.
	 */
	private long timeResume = 0;
	
	
	private SponsorpayAdManager()
	{
	}
	
	public static SponsorpayAdManager getInstance()
	{
		if (instance == null)				
			instance = new SponsorpayAdManager();		
		return instance;
	}
	
	
	public void showOfferWall()
	{
		try
		{
			timeResume = MiscFuncs.getSystemTime();
			

			if (AdManager.getInstance().isCanShowTapJoy())
				TapjoyConnect.getTapjoyConnectInstance().showOffers();
			else
			{
				final RequestCallback requestCallback = new RequestCallback() {
					@Override
					public void onRequestError(RequestError requestError) {
						Log.d("SponsorPay", "Something went wrong with the request: " + requestError.getDescription());
					}

					@Override
					public void onAdAvailable(Intent intent) {
						Log.d("SponsorPay", "Offers are available");
						LiquidStorage.getMapActivity().startActivityForResult(intent, OFFERWALL_REQUEST_CODE);
					}

					@Override
					public void onAdNotAvailable(AdFormat adFormat) {
						Log.d("SponsorPay", "No ad available");
					}
				};

				// The request runs asynchronously; only onAdAvailable opens the wall, while errors
				// and a missing ad are just logged.
				OfferWallRequester.create(requestCallback).closeOnRedirect(false).request(LiquidStorage.getMapActivity());
			}
			
			
			// This is skipped if the activity could not be found, because the exception jumps
			// straight to the catch block.
			AdManager.getInstance().needStatRequestOnResume = true;
		}
		catch (ActivityNotFoundException ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	
	public boolean checkRestartOnResume()
	{
		boolean res = false;
		if (timeResume != 0)
		{
			long now = MiscFuncs.getSystemTime();
			long timeOut = now - timeResume;
			
			Log.d("SponsorPay", "timeOut=" + timeOut);
			
			// Example: opened at 500 and resumed at 561 gives 61 > 60, so the app restarts;
			// resuming at 560 gives no restart.
			if (timeOut > 60)
			{
				res = true;
				Context context = LiquidStorage.getCurrentActivity();
			    
				Intent i = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
				// CLEAR_TOP with NEW_TASK starts the launch activity from a fresh task before the
				// current process exits.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
				System.exit(1);
			}
		}
		
		return res;
	}	
}
