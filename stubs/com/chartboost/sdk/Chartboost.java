// Stands in for the Chartboost ads SDK: it never has an interstitial, so caching finds none and showing shows nothing.
package com.chartboost.sdk;

import android.util.Log;

public class Chartboost {
	private static Chartboost instance = null;

	public static synchronized Chartboost sharedChartboost() {
		if (instance == null) {
			instance = new Chartboost();
		}
		return instance;
	}

	public void cacheInterstitial() {
		Log.d("Chartboost", "cacheInterstitial: no ad available");
	}

	public void showInterstitial() {
		Log.d("Chartboost", "showInterstitial: no ad available");
	}
}
