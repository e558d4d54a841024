/*
 * Holds one process-wide GameHelper for Play Games sign-in and relays its sign-in results to a
 * replaceable listener. init creates the helper for the given activity and must run before the
 * other instance methods, since each of them uses that helper.
 */
package com.elravo.mmandroid.integration.gpgs;

import android.app.Activity;

import com.google.android.gms.games.Games;

public class GPGSManager {
	private static final boolean mDebugLog = true;
	
	private static GPGSManager instance = null;
	private GameHelper.GameHelperListener listener;
	private Activity context;
	private GameHelper mHelper;
	
	public static GPGSManager get(){
		if(instance == null) 
			instance = new GPGSManager();
		return instance;
	}
	
	private GPGSManager(){
		
	}
	
	public void init(Activity ctx){
		context = ctx;
		mHelper = new GameHelper(context, GameHelper.CLIENT_GAMES);
		mHelper.enableDebugLog(mDebugLog);
		// Reads the listener field when the callback fires, so a listener set with setListener
		// after init still gets the result. With no listener set, the result is dropped.
		GameHelper.GameHelperListener sign_listener = new GameHelper.GameHelperListener() {
			
			@Override
			public void onSignInSucceeded() {
				if(listener != null) listener.onSignInSucceeded();
			}
			
			@Override
			public void onSignInFailed() {
				if(listener != null) listener.onSignInFailed();
			}
		};
		mHelper.setup(sign_listener);
	}
	
	public void setListener(GameHelper.GameHelperListener listener) {
		this.listener = listener;
	}

	public void beginUserInitiatedSignIn(){
		mHelper.beginUserInitiatedSignIn();
	}
	
	public GameHelper getHelper(){
		return mHelper;
	}
	
	public boolean isSignedIn(){
		return mHelper.isSignedIn();
	}
	
	/**
	 * Opens the achievements screen for the helper's API client from the activity passed to init,
	 * with request code 11.
	 */
	public void showAchievments(){
		context.startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()),
                11);	
	}
	
	
}
