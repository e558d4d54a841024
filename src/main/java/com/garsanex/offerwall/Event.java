/*
 * Queues analytics events as a JSON array stored in the "OfferWallEvents" preferences under
 * "EventsList" and sends them to the server as an "items" query parameter. The static context must
 * be set through setContext before AddEvent or a successful send, since both read preferences
 * through it. Each constructor schedules a task that fires once after 15 seconds, sends the static
 * events array, then cancels its timer. AddEvent reloads the stored list, appends one event, saves
 * it and sends the whole list at once on a new thread.
 */
package com.garsanex.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Event {
	private static Context context;
	private Timer timer = null;
	/**
	 * Static, so every Event instance and timer task share and replace the same array.
	 */
	private static JSONArray events = new JSONArray();
	
	public Event(Context context, String app_ID, String secret_Key, String guID) {
		if(timer == null) {
			timer = new Timer();
			timer.schedule(new SendEventTimerTask(), 15000, 10 * 60 * 1000);
		}
	}

	public Event(String ev) throws JSONException {
		// Seeds the shared array with the stored list so the delayed timer task sends it.
		events = new JSONArray(ev);
		if(timer == null) {
			timer = new Timer();
			timer.schedule(new SendEventTimerTask(), 15000, 10 * 60 * 1000);
		}
	}
	
	private class SendEventTimerTask extends TimerTask
	{
		public void run() {
			try {
				sendEvents(events);
			} catch (JSONException e) {
			}
			// Cancelling both task and timer after the first run means the 10 minute period never
			// fires again.
			this.cancel();
			timer.cancel();
		}
	}

	private void sendEvents(final JSONArray ev) throws JSONException  {
		if(ev == null || ev.length() == 0) return;
		// The exact string sent is kept so the stored list can be compared after the reply.
		final String items = ev.toString();

		Thread l = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					String eventURLParams = RequestParams.getURLParams();
					eventURLParams += "&action=events&items=" + items;
					
					Log.i("OFFER", "URLParams: " + eventURLParams);
					String response = URLConnect.connectToURLGet("http://service.example/di.php?", eventURLParams,
							15000, 30000);

					// A reply containing "hash" means the server accepted the stored events
					if (response != null && response.contains("hash")) {
						SharedPreferences settings = context.getSharedPreferences("OfferWallEvents", 0);
						// Clears only when the stored list still equals what was sent, so events
						// added during the request stay stored.
						if (settings.getString("EventsList", "").equals(items)) {
							SharedPreferences.Editor editor = settings.edit(); 
							// clear removes every key in this preferences file, not just
							// "EventsList".
							editor.clear();
							editor.commit();
						}
					}
				} catch (Exception e) {
					Log.e("OFFEREvents", "Sending events failed");
				}
			}
		});
		l.start();
	}
	
	public void AddEvent(String action, Hashtable<String, String> params) throws JSONException
	{
		JSONObject obj = new JSONObject();
		
		// A null context here throws NullPointerException, which AddEvent does not catch.
		SharedPreferences settings = context.getSharedPreferences("OfferWallEvents", 0);
		String eventsList = settings.getString("EventsList", "");
		if(eventsList.equals("")) {
			events = new JSONArray();
		} else {
			try {
				// A malformed stored list is dropped and replaced by an empty array.
				events = new JSONArray(eventsList);
			} catch (JSONException e) {
				events = new JSONArray();
			}
		}

		obj.put("eventId", action);
		if(params != null) {
			Iterator it = params.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry me  = (Map.Entry)it.next();
				// Params are written after "eventId", so a param with that key overwrites the
				// action.
				obj.put((String)me.getKey(), (String)me.getValue());
			}
		}
		events.put(obj);
		
		SharedPreferences.Editor editor = settings.edit(); 
		editor.putString("EventsList", events.toString());
		editor.commit();
		
		try {
			// Sends the full stored list, including earlier unsent events, not just the new one.
			this.sendEvents(events);
		} catch (JSONException e) {
		}
	}

	public static void setContext(Context cont) {
		context = cont;
	}
}
