/*
 * Sends a one-time HTTP GET to a fixed tracking URL and records in private shared preferences that
 * it succeeded, so later calls do nothing. checkGiGamLink reads the stored status on the calling
 * thread. Only while that status is absent does it call pullLink, which runs the request on a new
 * background thread and writes the status once the request returns without an exception.
 */
package com.elravo.mmandroid.integration.gigam;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;

import com.elravo.mmandroid.data.LiquidStorage;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GiGamManager {
	
	public static final String GIGAM_URL = "http://install-tracker.example/install.php?android-9";
	private static final String SHARED = "gigam";
	private static final String KEY = "status";
	public static final String TAG = "gigam";
	
	/**
	 * Any non-null stored value counts as done. A failed request stores nothing, so the next call
	 * tries again.
	 */
	public static void checkGiGamLink(){
		SharedPreferences pref = LiquidStorage.getMapActivity().getSharedPreferences(SHARED, Context.MODE_PRIVATE);
    	String status_gigam = pref.getString(KEY, null);
    	
    	if(status_gigam == null){
    		GiGamManager.pullLink(GIGAM_URL, pref);
    	}else{
    		Log.d(TAG, "GiGamManager|checkGiGamLink() already pull!");
    	}
	}
	
	private static void pullLink(final String url, final SharedPreferences shared){
		Thread thr = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpClient httpclient = null;
				
				// Below API level 18 the Android client is used, otherwise the Apache default
				// client. Either one is shut down in the finally block.
				if(Build.VERSION.SDK_INT < 18){
					httpclient = AndroidHttpClient.newInstance(null);
				}else{
					httpclient = new DefaultHttpClient();
				}
				HttpGet httpget = new HttpGet(url);
				try {
					try {
						httpclient.execute(httpget);
						
						Log.d(TAG, "GiGamManager|checkGiGamLink() pull link: " + GIGAM_URL);
						
						// commit writes synchronously, which only blocks this background thread.
						SharedPreferences.Editor editor = shared.edit();
						editor.putString(KEY, "ok");
						editor.commit();
						Log.d(TAG, "GiGamManager|checkGiGamLink() commit to shared OK");
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						Log.e(TAG, "GiGamManager|checkGiGamLink() can't pull link");
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(TAG, "GiGamManager|checkGiGamLink() can't pull link");
					}
				}finally{
					// Releases the client's connections whether the request succeeded or threw.
					httpclient.getConnectionManager().shutdown();
				}
			}
		});
		thr.start();
	}
}
