/*
 * Schedules and cancels the game's local reminder notifications through AlarmManager alarms that
 * broadcast to IntentReceiver. enable builds up to three reminders from the player's state, and
 * disable removes posted notifications and pending alarms. Reminder text rotates through message
 * variants that are tracked in user settings and advance every 14 days. The shared instance also
 * keeps the push apid and reports it to the server when it changes.
 */
package com.elravo.mmandroid.notifications;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

public class MHNotificationManager {
	public static final String TAG = "Notifications";
	/**
	 * Created lazily by get() and shared for the rest of the process.
	 */
	private static MHNotificationManager _instance = null;
		
	/**
	 * Set through setContext or filled in by cancelAll. addNotification does not use it and takes
	 * the application context each time.
	 */
	private Context context;
	
	private String apid = null;

	public static MHNotificationManager get() {
		if (_instance == null)
			_instance = new MHNotificationManager();
		return _instance;
	}

	/**
	 * Notification ids double as alarm keys. MAX_ID is an exclusive bound for the cancelAll loop,
	 * so ids 1 to 3 are covered.
	 */
	public static final int NID_TUTOR_DAILY_GIFTS = 1;
	public static final int NID_3DAYS = 2;
	public static final int NID_ENERGY = 3;
	public static final int MAX_ID = 4;
	
	public void init(Application app) {
	}

	private Random rnd = new Random();

	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setApid(String apid) {
		this.apid = apid;
	}
	
	public String apid() {
		return apid;
	}
		
	/**
	 * With no apid in memory, the one saved under uas_apid is adopted. When they differ, the new
	 * one is sent with NetworkProtocol.getApid and saved only on an OK status, so a failed call
	 * keeps the old value and the next check tries again.
	 */
	public void checkApid() {
		final String oldapid = UserSettingsData.UserSettingsStorage.get().getSetting("uas_apid");
		if (apid == null) {
			apid = oldapid;
		} else if (!apid.equals(oldapid)) {
			Log.i("Notification", "APID changed to " + apid);
			NetworkProtocol.getApid(apid, new IHTTPCallback() {
				@Override
				public void httpCallback(HashMap<String, Object> request) {
					if (request.get("status").equals("OK"))
						UserSettingsData.UserSettingsStorage.get().setSetting("uas_apid", apid);
				}				
			});
		}
	}
	
	/**
	 * When fromNow is true, when is a delay in seconds. Otherwise it is an absolute MiscFuncs
	 * time, so when 5000 at now 4000 gives a delay of 1000.
	 */
	private void addNotification(int id, String alert, String text, long when, boolean fromNow) {
		Context context = LiquidStorage.getActivity().getApplicationContext();
		Intent intent = new Intent(context, IntentReceiver.class);
		intent.setAction(IntentReceiver.ACTION_NOTIFY);
		// The id:N data makes intents with different ids distinct for PendingIntent matching, so
		// each id keeps its own alarm even though all use request code 0. FLAG_UPDATE_CURRENT
		// refreshes the extras of an existing one.
		intent.setData(Uri.parse("id:"+String.valueOf(id)));
		String pack = "com.elravo.mmandroid.";
		intent.putExtra(pack + "ALERT", alert);
		intent.putExtra(pack + "TEXT", text);
		intent.putExtra(pack + "TITLE", Lang.text("map.house"));
		intent.putExtra(pack + "ID", id);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND,(int)(fromNow ? when : when-MiscFuncs.getSystemTime()));

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Setting an alarm for a matching PendingIntent replaces the earlier alarm, so
		// rescheduling an id moves its reminder.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);		
	}
	
	public void disable() {
		cancelAll();
		Log.d(TAG, "disabled");
	}
	
	public void enable() {
		addNotifications();
		Log.d(TAG, "enabled");
	}
	
	public void cancelAll() {
		// Falls back to the current activity's application context when none was set.
		if (context == null)
			context = LiquidStorage.getActivity().getApplicationContext();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Rebuilds each intent with the same action, component and id:N data that addNotification
		// uses, so the PendingIntent matches and am.cancel removes that id's alarm.
		for (int i = NID_TUTOR_DAILY_GIFTS; i < MAX_ID; i++) {
			Intent intent = new Intent(context, IntentReceiver.class);
			intent.setAction(IntentReceiver.ACTION_NOTIFY);
			intent.setData(Uri.parse("id:"+String.valueOf(i)));
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
			am.cancel(sender);
		}
		Log.d(TAG, "alarms cancelled");		
	}
	
	public final static int RANDOM_NOTIFICATIONS_COUNT = 5;  // number of message variants
	
	
	/**
	 * idOfNotify cycles through 0 to 4. Variant 0 picks one of notify.<type>.1 to .5 at random,
	 * and any other variant N uses notify.<type>.1.weekN.
	 */
	private void addRandomNotification(int id, String type, long when, boolean fromNow) {
		
		String alert = Lang.text("notify." + type + ".alert");
		String msg;		
		
		
	    int idOfNotify = 0;

		String dateOfLastNotifyChange = UserSettingsData.UserSettingsStorage.get().getSetting("lastChangeNotify");
		
		// On the first call the rotation starts at variant 0 from the current time.
		if(dateOfLastNotifyChange == null){
			UserSettingsData.UserSettingsStorage.get().setSetting("lastChangeNotify", Long.toString(MiscFuncs.getSystemTime()));
			UserSettingsData.UserSettingsStorage.get().setSetting("idOfLastNotify", "0");
		}
		else{
			try{
				idOfNotify = Integer.parseInt(UserSettingsData.UserSettingsStorage.get().getSetting("idOfLastNotify"));
			}catch(NumberFormatException e) {
				Log.e(TAG, "addRandomNotification|NumberFormatException");
				// A stored variant that is not a number aborts without scheduling anything.
				return;
			}
		
			// The elapsed MiscFuncs time is divided by 24*60*60. Above 14 the variant advances, so
			// variant 4 wraps to 0, and the start time resets.
			if( ((MiscFuncs.getSystemTime() - Long.parseLong(dateOfLastNotifyChange))/(24*60*60))>14){ //need to switch to next week?
				idOfNotify++;
				idOfNotify %= RANDOM_NOTIFICATIONS_COUNT;
				UserSettingsData.UserSettingsStorage.get().setSetting("idOfLastNotify", Integer.toString(idOfNotify));
				UserSettingsData.UserSettingsStorage.get().setSetting("lastChangeNotify", Long.toString(MiscFuncs.getSystemTime()));
			}
		}
		
		if(idOfNotify == 0)
			msg = Lang.text(String.format("notify.%s.%d", type, rnd.nextInt(RANDOM_NOTIFICATIONS_COUNT)+1));
		else
			msg = Lang.text(String.format("notify.%s.%d.week%d", type, 1, idOfNotify));
		

		addNotification(id, alert, msg, when, fromNow);		
	}
	

	
	private void addNotifications() {		
		// loginTime is the last visit's offset from the start of its day. Adding it to the start
		// of tomorrow schedules the reminder at the same clock time tomorrow, so a visit at 20:00
		// gives 20:00 the next day.
		long loginTime = UserStorage.lastVisit - MiscFuncs.startTimeOfDay(UserStorage.lastVisit);
		long tomorrow = MiscFuncs.startTimeOfDay() + 24*60*60; // message time next day
		ArrayList<String> daily = new ArrayList<String>();
		// Players whose tutorial status is 0 or more get only the tutor reminder. Others get
		// gifts, plus daily from DAILY_BONUS_LEVEL up, and one of these is picked at random.
		if (UserStorage.getTutorialStatus() >= 0)
			daily.add("tutor");
		else {
			daily.add("gifts");
			if (UserStorage.getLevel() >= SettingStorage.DAILY_BONUS_LEVEL)
				daily.add("daily");
		}
		addRandomNotification(NID_TUTOR_DAILY_GIFTS, daily.get(rnd.nextInt(daily.size())), tomorrow + loginTime, false);
		addRandomNotification(NID_3DAYS, "3days", 3*24*60*60, true);
		// Missing energy points times energyRestoreTime gives the delay until full, so 3 missing
		// at 300 each gives 900. At full energy this step schedules no energy reminder.
		long energyTime = UserStorage.getEnergyMax() - UserStorage.getEnergy();
		if (energyTime > 0) {
			energyTime *= UserStorage.energyRestoreTime;
			addRandomNotification(NID_ENERGY, "energy", energyTime, true);
		}
	}

}
