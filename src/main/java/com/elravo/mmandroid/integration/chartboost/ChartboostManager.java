/*
 * A lazily created singleton whose only job is to hand out the SDK's shared Chartboost object; it
 * keeps no state of its own.
 */
package com.elravo.mmandroid.integration.chartboost;

import com.chartboost.sdk.Chartboost;

public class ChartboostManager {
	private static ChartboostManager instance = null;

	public static ChartboostManager getInstance() {
		if (instance == null) {
			instance = new ChartboostManager();
		}
		return instance;
	}

	public Chartboost getChartboost() {
		return Chartboost.sharedChartboost();
	}
}
