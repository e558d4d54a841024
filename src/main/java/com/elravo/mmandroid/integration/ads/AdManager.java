/*
 * Turns a server bitmask into per-network ad flags and shows a single Chartboost interstitial
 * after the player has been in the game long enough. parseAdvert must run before init, because
 * init does nothing unless the Chartboost bit was set. init caches an interstitial, records
 * startTime and subscribes to the second timer and to dialog show and hide events. Each tick past
 * startTime + TIME_BEFORE_AD calls showAdsWindow. If the interstitial is blocked, that call pushes
 * startTime forward by 10. Once it is shown, showed stays true and the listeners are removed, so
 * it appears at most once per instance.
 */
package com.elravo.mmandroid.integration.ads;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.elravo.mmandroid.components.PreloaderBubble;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.integration.chartboost.ChartboostManager;
import com.elravo.mmandroid.utils.MiscFuncs;





public class AdManager implements IGameEvent
{
	private static final String TAG = "AdManager";
	
	/**
	 * The delay after init, in MiscFuncs.getSystemTime units, before the first attempt to show the
	 * interstitial.
	 */
	private static final long TIME_BEFORE_AD = 300;
	
	private static AdManager instance = null;	
	/**
	 * Set to true by SponsorpayAdManager after it opens an offer wall.
	 */
	public boolean needStatRequestOnResume = false;
	/**
	 * The net count of DIALOG_SHOW minus DIALOG_HIDE events; a value above zero blocks the
	 * interstitial.
	 */
	private int blocked = 0;
	private long startTime = 0;
	
	private boolean canShowAdColony = false;
	private boolean canShowSponsorPay = false;
	private boolean canShowTapJoy = false;
	private boolean canShowChartboostBanner = false;
	
	private boolean inited = false;	
	private boolean showed = false;	
	
	private AdManager()
	{
	}
	
	public static AdManager getInstance()
	{
		if (instance == null)		
			instance = new AdManager();		
		return instance;
	}

	
	/**
	 * Flags are only ever turned on, except that bit 8 clears SponsorPay. For example, 10 (2|8)
	 * enables AdColony and TapJoy, while 12 (4|8) first enables SponsorPay and then replaces it
	 * with TapJoy.
	 */
	public void parseAdvert(int advert)
	{
		if ((advert & 1) != 0)
		{
 			canShowChartboostBanner = true;
 			Log.d("AdManager|parseAdvert", "canShowChartboostBanner=true");
		}	
		
		if ((advert & 2) != 0)		
		{
			canShowAdColony = true;
			Log.d("AdManager|parseAdvert", "canShowAdColony=true");
		}
		
		if ((advert & 4) != 0)
		{
			canShowSponsorPay = true;		
			Log.d("AdManager|parseAdvert", "canShowSponsorPay=true");
		}
		
		if ((advert & 8) != 0)
		{
			canShowSponsorPay = false;		
			canShowTapJoy = true;
			Log.d("AdManager|parseAdvert", "canShowTapJoy=true");
		}
		
	}
	
	public boolean isCanShowAdColony()
	{
		return canShowAdColony;
	}
	
	public boolean isCanShowSponsorPay()
	{
		return canShowSponsorPay;
	}
	
	public boolean isCanShowTapJoy()
	{
		return canShowTapJoy;
	}	
	
	public boolean isCanShowCharboostBanner()
	{
		return canShowChartboostBanner;
	}
	
	public void init()
	{
		Log.d("AdManager", "init inited=" + inited + " canShowChartboostBanner=" + canShowChartboostBanner);
		// inited stops a second call from caching again or adding duplicate listeners.
		if (!inited && canShowChartboostBanner)
		{	
			// A failure while caching is only printed, so init still subscribes and can try to
			// show the ad later.
			try {
				ChartboostManager.getInstance().getChartboost().cacheInterstitial();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			inited = true;			
			startTime = MiscFuncs.getSystemTime();
			GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
			GameEvents.addListener(GameEvents.Events.DIALOG_SHOW, this);
			GameEvents.addListener(GameEvents.Events.DIALOG_HIDE, this);
		}
		
	}
	
	private void removeListeners()
	{
		GameEvents.removeListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
		GameEvents.removeListener(GameEvents.Events.DIALOG_SHOW, this);
		GameEvents.removeListener(GameEvents.Events.DIALOG_HIDE, this);
	}
	
	@Override
	public void onGameEvent(GameEvents.Events eventType)
	{
		if (eventType == GameEvents.Events.UPDATE_SECOND_TIMER)
		{
			// The counter keeps dialog shows minus hides across ticks; a tick only raises it back
			// to zero if it went below zero.
			if (blocked < 0)
				blocked = 0;
			Log.d("AdManager", "MiscFuncs.getSystemTime()=" + MiscFuncs.getSystemTime() + " startTime=" + startTime + " TIME_BEFORE_AD=" + TIME_BEFORE_AD);
			// Example: startTime 1000 first tries after time 1300; each blocked try adds 10, so
			// the next try needs a time above 1310.
			if ((MiscFuncs.getSystemTime() > startTime + TIME_BEFORE_AD))
				showAdsWindow();
		}
		else if (eventType == GameEvents.Events.DIALOG_SHOW)
			blocked++;
		else if (eventType == GameEvents.Events.DIALOG_HIDE)
			blocked--;
	}
	
	public void showAdsWindow()
	{
		Log.d("AdManager", "showAdsWindow");
		if (!showed)
		{
			// The ad is shown only with no open dialog, on the map, with no preloader and outside
			// the tutorial.
			boolean canShowAd = blocked<=0 && LiquidStorage.isOnMap() && PreloaderBubble.preloader == null && !TutorialManager.getInstance().inTutorial();
			Log.d("AdManager", "canShowAd=" + canShowAd);
			if (canShowAd)
			{
				// Setting showed and unsubscribing before the call ensures later ticks cannot show
				// the ad again.
				showed = true;
				removeListeners();
				ChartboostManager.getInstance().getChartboost().showInterstitial();
				FlurryAgent.logEvent("MysteryManorAndroid_Banner_view");
			}
			else
				startTime+=10;
		}
	}
 
}
