/*
 * Public entry point holding one instance made by prepare, which passes the context to Event and
 * RequestParams and, when sendingEvents is true, loads any stored events into a static Event whose
 * timer resends them. getOfferList passes the secret key to OfferList. sendEvent creates the Event
 * on first use and adds the event. The helper methods send fixed eventId codes through sendEvent.
 */
package com.garsanex.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Hashtable;

import org.json.JSONException;

public final class OfferManager {
	private static OfferManager offerManagerInstance = null;
	/**
	 * Static, so it outlives any OfferManager and is shared by all of them.
	 */
	private static Event events = null;
	private String guid = "";
	Context context;
	private String appID;
	private String secretKey;
	private OfferList offerList = null;

	private OfferManager(Context context, String app_ID, String secret_Key, String guID, boolean sendingEvents) throws JSONException {
		this.context = context;
		Event.setContext(context);
		appID = app_ID;
		secretKey = secret_Key;
		guid = guID;
		offerList = new OfferList();
		
		RequestParams.prepare(context, app_ID, secret_Key, guID);
		
		if(sendingEvents) {
			SharedPreferences settings = context.getSharedPreferences("OfferWallEvents", 0);
			String eventsList = settings.getString("EventsList", "");
			// Only loads when no Event exists yet and the stored list is non-empty.
			if(OfferManager.events == null && !eventsList.equals("")) {
				try {
					OfferManager.events = new Event(eventsList);
				} catch (JSONException e) {
					OfferManager.events = null;
					Log.e("EVENT", "Stored events list is invalid");
				}
			}
		}
	}
	
	public static OfferManager getOfferManagerInstance()
	{
		// Returns null until prepare succeeds, or after its constructor throws JSONException.
		return offerManagerInstance;
	}
	
	public static void prepare(Context context, String app_ID, String secret_Key, boolean sendingEvents)
	{
		// An empty guid leaves the guid parameter out of every request.
		prepare(context, app_ID, secret_Key, "", sendingEvents);
	}
	
	public static void prepare(Context context, String app_ID, String secret_Key, String guID, boolean sendingEvents)
	{
		try {
			offerManagerInstance = new OfferManager(context, app_ID, secret_Key, guID, sendingEvents);
		} catch (JSONException e) {
			offerManagerInstance = null;
			e.printStackTrace();
		}
	}
	
	public void getOfferList(OfferListNotifier objOfferListNotifier)
	{
		offerList.getOfferList(objOfferListNotifier, null, secretKey);
	}
	
	public void getOfferList(Hashtable<String, String> params, OfferListNotifier objOfferListNotifier)
	{
		offerList.getOfferList(objOfferListNotifier, params, secretKey);
	}
	
	public void sendEvent(String action, Hashtable<String, String> params) 
	{
		if(events == null) {
			// Created here even when prepare was called with sendingEvents false.
			events = new Event(context, appID, secretKey, guid);
		}
		
		try {
			events.AddEvent(action, params);
		} catch (JSONException e) {
			Log.e("EVENT", "Bad params");
		}		
	}
	
	public void sendEventLevelUp(Integer level)
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		// The level is sent as its decimal string, e.g. 7 becomes "7".
		params.put("level", level.toString());

		sendEvent("0", params);
	}
	
	public void sendEventEffective()
	{
		sendEvent("10", null);
	}
	
	public void sendEventTutorialPassed()
	{
		sendEvent("1", null);
	}
	
	public void sendEventPayment(Double sum)
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		// Double.toString gives e.g. "9.99" for 9.99 and "10.0" for 10.
		params.put("summa", sum.toString());

		sendEvent("2", params);		
	}	
}
