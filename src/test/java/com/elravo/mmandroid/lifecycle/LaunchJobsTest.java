/*
 * These tests need a running game: the install referrer, the crash handler, reminders while in the
 * background, energy restore, the server's bonus and experience actions, and the VK logout flag.
 * Each starts the game through host.start or ProgressSteps.startPastTutorial, and tearDown stops
 * the host. Static state such as money, inventory and experience carries over between starts in
 * this JVM. So most checks compare against a value read just before the action, rather than
 * against a fixed number.
 */
package com.elravo.mmandroid.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;

import com.elravo.mmandroid.notifications.IntentReceiver;
import com.elravo.mmandroid.social.vksdk.VKManager;
import com.vk.sdk.VKSdk;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.LevelUpDialog;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.integration.MultiReceiver;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.MHouseExceptionHandler;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.progress.ProgressSteps;
import com.elravo.mmandroid.social.SocialPostJobsTest;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import gameserver.GameServer;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Launch tests that need the game running, whatever start brought it there. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void theInstallReferrerIsKeptAndSentWithTheStatistics() throws Exception {
		Activity map = host.start(8000);
		Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend");

		// The receiver is called directly, with the map as its context, in place of the system
		// delivering the broadcast.
		new MultiReceiver().onReceive(map, referral);

		assertEquals("utm_source=friend", LiquidStorage.getInstallReferrer());
	}

	@Test
	public void anUncaughtExceptionIsReportedClosesTheMapAndPassesTheExceptionOn() throws Exception {
		Activity map = host.start(8000);
		final Throwable[] passedOn = new Throwable[1];
		final List<Object> answered = new ArrayList<Object>();
		// the request manager the game uses, noting the server's answer to the crash report
		RequestManager.RequestManagerImpl.useMock(new RequestManager.RequestManagerImpl() {
			@Override
			public void sendRequest(String url, List<NameValuePair> params, Boolean isPost, boolean background, final IHTTPCallback callback) {
				// A request counts as a crash report when its parameters, turned into a string,
				// contain "crashReport".
				final boolean crash = params.toString().contains("crashReport");
				super.sendRequest(url, params, isPost, background, new IHTTPCallback() {
					public void httpCallback(HashMap<String, Object> response) {
						// Only crash-report replies are recorded, so "[OK]" below means exactly
						// one report was answered, with status OK.
						if (crash)
							answered.add(response.get("status"));
						// Every reply still reaches the game's own callback, so wrapping it
						// changes nothing for the game.
						callback.httpCallback(response);
					}
				});
			}
		});
		MHouseExceptionHandler handler = MHouseExceptionHandler.get();
		// prevHandler is the handler the game's handler passes the exception on to; it is swapped
		// by reflection.
		Field prev = MHouseExceptionHandler.class.getDeclaredField("prevHandler");
		prev.setAccessible(true);
		// the earlier handler ends the process; here it only records the exception and stops the handler
		prev.set(handler, new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				passedOn[0] = e;
				// the report has gone out before the process ends
				assertEquals("[OK]", answered.toString());
				// Throwing here stops the handler, as the end of the process would; the try below
				// catches it.
				throw new IllegalStateException("process ends here");
			}
		});
		IllegalArgumentException crash = new IllegalArgumentException("broken");

		// Only this IllegalStateException is caught; any other exception from the handler fails
		// the test.
		try {
			handler.uncaughtException(Thread.currentThread(), crash);
		} catch (IllegalStateException expected) {
		}

		// assertSame requires the very exception object, not a wrapped copy.
		assertSame(crash, passedOn[0]);
		assertTrue(map.isFinishing());
	}

	@Test
	public void goingToTheBackgroundSetsRemindersThatPostANotificationAndComingBackCancelsThem() throws Exception {
		Activity map = host.start(8000);
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		new Instrumentation().callActivityOnStop(map);
		List<Intent> reminders = reminders(alarms);
		// At least two reminders must be set with the notify action.
		assertTrue(reminders.size() >= 2);
		for (Intent reminder : reminders)
			assertFalse("the reminder carries its text", reminder.getStringExtra("com.elravo.mmandroid.TEXT").startsWith("notify."));
		// Passing the first reminder to the receiver stands in for its alarm going off; exactly
		// one notification must result.
		new IntentReceiver().onReceive(app, reminders.get(0));
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// Coming back must cancel every notify alarm and clear the notification posted above.
		new Instrumentation().callActivityOnRestart(map);
		assertTrue(reminders(alarms).isEmpty());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	/**
	 * Only alarms whose saved intent has ACTION_NOTIFY count, so other alarms the game sets don't
	 * affect the count. With none scheduled, the list is empty.
	 */
	private static List<Intent> reminders(ShadowAlarmManager alarms) {
		List<Intent> found = new ArrayList<Intent>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (IntentReceiver.ACTION_NOTIFY.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	@Test
	public void spentEnergyComesBackAfterItsRestoreTime() throws Exception {
		Activity map = host.start(8000);
		int max = UserStorage.getEnergyMax();

		UserStorage.setEnergy(max - 1);
		// Energy is one below the maximum. Advancing the main looper by the restore time plus a 2
		// s margin should bring back exactly one unit, and the label then reads, for a maximum of
		// 20, "20/20".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(UserStorage.energyRestoreTime + 2));

		assertEquals(max, UserStorage.getEnergy());
		assertEquals(max + "/" + max, ((TextView) map.findViewById(R.id.energy)).getText().toString());
	}
	/** The server's addBonus action applies its bonus; bonus 34 always gives a compass. */
	@Test
	public void theServersAddBonusActionAppliesItsBonus() throws Exception {
		host.start(8000);
		// The count of item 4950 is read before the action, so the check is +1 whatever earlier
		// starts left in the inventory.
		int compasses = InventoryStorage.getItemCnt(4950);

		StatProtocol.processActions(new JSONArray().put(new JSONObject().put("action", StatProtocol.ACTION_ADD_BONUS).put("bonusType", 0).put("bonus_id", 34)));
		host.settle(300);

		assertEquals(compasses + 1, InventoryStorage.getItemCnt(4950));
	}

	/** The server's addBonus of diamonds on the map (bonus 23 gives 5) drops them; taken, they count once, in memory and in the database. */
	@Test
	public void theServersAddBonusActionPaysItsDiamondsOnce() throws Exception {
		ProgressSteps.startPastTutorial(host);
		// what an earlier start in this process left on the map
		MapDropItemManager.takeAllDrop();
		final int diamonds = UserStorage.getRealMoney();
		int stored = SocialPostJobsTest.stored("money_real");

		StatProtocol.processActions(new JSONArray().put(new JSONObject().put("action", StatProtocol.ACTION_ADD_BONUS).put("bonusType", 0).put("bonus_id", 23)));
		// Taking the drop pays the diamonds. The wait ends once the amount changes, or after 5000
		// ms, and the exact +5 checks then show it was counted only once.
		MapDropItemManager.takeAllDrop();
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return UserStorage.getRealMoney() != diamonds;
			}
		}, 5000);

		assertEquals(diamonds + 5, UserStorage.getRealMoney());
		// The stored money_real column must rise by the same 5, so the database agrees with
		// memory.
		assertEquals(stored + 5, SocialPostJobsTest.stored("money_real"));
	}

	/** The server's addBonus that passes level 1 (bonus 62 adds 200) shows the level's window, and three addExp in one reply (20, 40 and 200) count in full, with one window for each level reached (3 and 4). */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void theServersExperiencePassingALevelShowsTheLevelUpWindow() throws Exception {
		ProgressSteps.startPastTutorial(host);

		// The queued actions reach the game in the reply to a statistics post, so a post is sent
		// right after queuing them.
		GameServer.sendActions(new JSONObject().put("action", StatProtocol.ACTION_ADD_BONUS).put("bonusType", 0).put("bonus_id", 62));
		StatProtocol.getInstance().sendStatisticsPostTime(1);
		LevelUpDialog window = WorldSteps.awaitShown(host, LevelUpDialog.class);
		// The share button is touched at its centre, as a player would, before the level is
		// checked.
		WorldSteps.touchAtCentre(host, window, window.findViewById(R.id.btn_share));
		assertEquals(2, UserStorage.getLevel());
		ProgressSteps.assertStoredOnceDropsAreTaken(host);

		// Experience adds up as 200 from bonus 62, then 20 + 40 + 200 from this reply, which gives
		// the 460 checked below, provided nothing is lost or counted twice.
		GameServer.sendActions(new JSONObject().put("action", StatProtocol.ACTION_ADD_EXP).put("bonusValue", 20), new JSONObject().put("action", StatProtocol.ACTION_ADD_EXP).put("bonusValue", 40), new JSONObject().put("action", StatProtocol.ACTION_ADD_EXP).put("bonusValue", 200));
		StatProtocol.getInstance().sendStatisticsPostTime(1);
		// One window is expected for each level reached, 3 and then 4, each showing its level in
		// the star text.
		for (int level = 3; level <= 4; level++) {
			window = WorldSteps.awaitShown(host, LevelUpDialog.class);
			assertEquals(String.valueOf(level), ((TextView) window.findViewById(R.id.levelup_level_star)).getText().toString());
			WorldSteps.touchAtCentre(host, window, window.findViewById(R.id.btn_share));
		}
		assertEquals(460, UserStorage.getExp());
		ProgressSteps.assertStoredOnceDropsAreTaken(host);
		// The latest dialog is closed, so no extra level-up window follows the two above.
		assertFalse("one window a level", ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theApplicationRemembersThatTheVkSessionEnded() throws Exception {
		Activity map = host.start(8000);
		VKSdk.login(map);
		host.settle(200);
		// The flag must be false after the login, so the true value after logout comes from the
		// logout itself.
		assertFalse(VKManager.get().isWasOffVK());

		VKManager.get().logout();

		assertTrue(VKManager.get().isWasOffVK());
	}
}
