/*
 * Checks that the daily push names the friend who woke the player. The test starts the game, then
 * has a friend on another device register, apply the player's referral code and wake the player,
 * using StatisticsTimerTest.befriend. It pauses and stops the map, and rewrites PlayTimeStore's
 * shared preferences so the last session seems to have ended three days and a minute ago. It then
 * finds the alarm scheduled for PushReceiver and sends that alarm's intent as an ordered
 * broadcast. The result receiver records how many notifications exist at the moment the broadcast
 * is handled. The test needs exactly one notification by then, and its subject view must contain
 * the friend's nick.
 */
package com.elravo.mmandroid.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elravo.mmandroid.R;

import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.integration.PlayTimeStore;
import com.elravo.mmandroid.integration.push.PushReceiver;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** The daily wake-up push, after a friend woke the player up (the first start in this JVM). */
@RunWith(RobolectricTestRunner.class)
public class WakeUpPushTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void aPlayerAwayForThreeDaysIsToldOfTheFriendWhoWokeThemUp() throws Exception {
		Activity map = host.start(8000);
		// The id is copied into a final local so that the anonymous request, which befriend sends
		// while the friend's device id is in place, still targets this player.
		final int player = UserStorage.socialInfoId;
		StatisticsTimerTest.befriend(host, "Bob", new StatisticsTimerTest.Request() {
			public void send(IHTTPCallback answer) {
				NetworkProtocol.wakeUpFriend(player, answer);
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		// Pause and stop go through Instrumentation so the activity's own lifecycle callbacks run,
		// as when the player leaves the game.
		new Instrumentation().callActivityOnPause(map);
		new Instrumentation().callActivityOnStop(map);
		// three days pass
		long stop = System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS - DateUtils.MINUTE_IN_MILLIS;
		// Setting start_time an hour before stop_time makes the last session an hour long, and
		// commit writes synchronously, so the broadcast below already sees both values.
		app.getSharedPreferences(PlayTimeStore.class.getName(), Context.MODE_PRIVATE).edit()
				.putLong("start_time", stop - DateUtils.HOUR_IN_MILLIS).putLong("stop_time", stop).commit();

		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The value -1 marks the result receiver as not yet run; any count it stores is 0 or more,
		// which ends the wait below.
		final int[] shownWhenHandled = {-1};
		// the alarm's broadcast; its result receiver runs once the broadcast is handled, when the process may be ended
		app.sendOrderedBroadcast(dailyAlarm(app), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shownWhenHandled[0] = shadowOf(notifications).getAllNotifications().size();
			}
		}, null, Activity.RESULT_OK, null, null);
		// The ordered broadcast is delivered through the looper rather than inside
		// sendOrderedBroadcast, so the host is settled for up to 10000 ms until the result
		// receiver has run.
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return shownWhenHandled[0] >= 0;
			}
		}, 10000);

		// This checks the count taken inside the result receiver, so the notification must already
		// be posted when the broadcast is handled, not only later.
		assertEquals("notifications shown when the broadcast is handled", 1, shownWhenHandled[0]);
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());
		// The notification's RemoteViews are applied into a throwaway FrameLayout parent so that
		// the text it would show can be read.
		View view = shown.get(0).contentView.apply(app, new FrameLayout(app));
		assertTrue("the notification names the friend", ((TextView) view.findViewById(R.id.subject)).getText().toString().contains("Bob"));
	}

	/**
	 * Scans every scheduled alarm for the one whose saved PendingIntent names PushReceiver by
	 * class. Implicit intents, whose component is null, are skipped, and the first match is
	 * returned.
	 */
	private static Intent dailyAlarm(Application app) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PushReceiver.class.getName())) {
				return intent;
			}
		}
		throw new AssertionError("no daily alarm");
	}
}
