package com.elravo.mmandroid.integration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.devtodev.core.DevToDev;
import com.elravo.gistat2.GIStat;
import com.elravo.mmandroid.integration.offerwall.OfferNotifier;
import com.elravo.mmandroid.social.SocialNetPost;
import com.flurry.android.FlurryAgent;
import com.garsanex.offerwall.OfferManager;

/**
 * One instance per tracked activity; getInstance gives the last one created. The game session
 * starts with the activity's creation; after that the activity stops and starts it around its
 * pauses, except while it only switches to another screen of the game. Each tracked event goes to
 * its service.
 */
public class Analytics {
	private static final int GISTAT_APP_KEY = 0;
	private static final String GISTAT_SECRET_KEY = "YOUR_GISTAT_SECRET_KEY";
	private static final String OFFERWALL_APP_ID = "YOUR_OFFERWALL_APP_ID";
	private static final String OFFERWALL_SECRET_KEY = "YOUR_OFFERWALL_SECRET_KEY";

	private static final String PREFS_NAME = "analytics";
	private static final String SESSION_COUNT = "session_count";
	private static final String AUTHORIZED = "authorized_";

	private static Analytics instance = null;

	private Activity activity;
	private boolean gameActive = false;

	public Analytics(Activity activity) {
		this.activity = activity;
		instance = this;
	}

	public static Analytics getInstance() {
		return instance;
	}

	private SharedPreferences getPrefs() {
		return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Every creation of the tracked activity counts as one session of the game.
	 */
	public void onCreate() {
		Context context = activity.getApplicationContext();
		GIStat.init(context, GISTAT_APP_KEY, GISTAT_SECRET_KEY);
		OfferManager.prepare(context, OFFERWALL_APP_ID, OFFERWALL_SECRET_KEY, true);
		OfferManager offerManager = OfferManager.getOfferManagerInstance();
		if (offerManager != null) {
			offerManager.getOfferList(new OfferNotifier(activity, getPrefs()));
		}
		getPrefs().edit().putInt(SESSION_COUNT, sessionCount() + 1).commit();
		startSession();
	}

	public void onStart() {
		PlayTimeStore.setStartTime(activity);
		DevToDev.startSession();
	}

	public void onStop() {
		PlayTimeStore.setStopTime(activity);
		DevToDev.endSession();
	}

	public void onResume() {
		gameActive = true;
	}

	public void onPause() {
		gameActive = false;
	}

	public void onDestroy() {
	}

	public void startSession() {
		GIStat.resume();
	}

	public void stopSession() {
		GIStat.suspend();
	}

	public int sessionCount() {
		return getPrefs().getInt(SESSION_COUNT, 0);
	}

	public boolean isGameActive() {
		return gameActive;
	}

	public boolean isActivePlayer() {
		return gameActive;
	}

	/**
	 * Returns whether this network was authorized before, and remembers that it is now, so only the
	 * first call for a network returns false.
	 */
	public boolean alreadyAuthorized(SocialNetPost.SocialType type) {
		SharedPreferences prefs = getPrefs();
		boolean authorized = prefs.getBoolean(AUTHORIZED + type.name(), false);
		if (!authorized) {
			prefs.edit().putBoolean(AUTHORIZED + type.name(), true).commit();
		}
		return authorized;
	}

	/**
	 * GIStat takes real payments ("money_payment" with the order id and the currency bought,
	 * "money_payment_gj" with the transaction and product ids) and the flow of game money
	 * ("money_flow": a positive value is earned, a negative one spent). The offer wall takes
	 * payments in cents.
	 */
	public void trackEvent(AnalyticsType type, String event, String param1, String param2, int value) {
		Log.d("Analytics", type + " " + event + " " + param1 + " " + param2 + " " + value);
		switch (type) {
		case GISTAT:
			if (GIStatConstants.REAL_PAYMENT.equals(event)) {
				GIStat.realPayment(value, param2, param1, 0, "google");
			} else if (GIStatConstants.REAL_PAYMENT_GJ.equals(event)) {
				GIStat.realPayment(value, GIStatConstants.CURRENCY_GJ, param1, 1, param2);
			} else if (GIStatConstants.MONEY_FLOW.equals(event)) {
				if (value > 0) {
					GIStat.inFlowGameCurrency(param1, value);
				} else if (value < 0) {
					GIStat.outFlowGameCurrency(param1, -value);
				}
			}
			break;
		case OFFERWALL:
			OfferManager offerManager = OfferManager.getOfferManagerInstance();
			if (offerManager != null && "payment".equals(event)) {
				offerManager.sendEventPayment(value / 100.0);
			}
			break;
		case FLURRY:
			FlurryAgent.logEvent(event);
			break;
		case GOOGLE:
			break;
		}
	}
}
