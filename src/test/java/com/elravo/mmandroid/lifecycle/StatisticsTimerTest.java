package com.elravo.mmandroid.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.net.DeviceUuidFactory;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.testutil.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.UUID;

/** The statistics timer's request, answered with the actions the server kept for the player. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTimerTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void theTimersStatisticsRequestIsAnsweredWithTheGemsAFriendsReferralEarned() throws Exception {
		host.start(8000);
		int gems = storedGems();

		// a friend on another device starts the game and enters the player's code
		befriend(host, "Bob", null);
		// one cycle of the statistics timer
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
		host.settle(1000);

		assertTrue(storedGems() > gems);
	}

	interface Request {
		void send(IHTTPCallback answer);
	}

	/**
	 * A friend starts the game on another device (the game's own client, with that device's id), registers, enters
	 * the player's referral code and then sends the given request.
	 */
	static void befriend(Host host, final String nick, Request then) throws Exception {
		final String code = ((JSONObject) call(host, new Request() {
			public void send(IHTTPCallback answer) {
				NetworkProtocol.getReferralCode(answer);
			}
		}).get("response")).getString("code");
		Field udid = DeviceUuidFactory.class.getDeclaredField("uuid");
		udid.setAccessible(true);
		Object own = udid.get(null);
		udid.set(null, UUID.randomUUID());
		try {
			call(host, new Request() {
				public void send(IHTTPCallback answer) {
					NetworkProtocol.register(nick, nick, "0", 1, answer);
				}
			});
			assertEquals("OK", call(host, new Request() {
				public void send(IHTTPCallback answer) {
					NetworkProtocol.applyReferralCode(code, false, answer);
				}
			}).get("status"));
			if (then != null)
				assertEquals("OK", call(host, then).get("status"));
		} finally {
			udid.set(null, own);
		}
	}

	/** Sends a request of the game's client and runs the game until its answer is in. */
	static HashMap<String, Object> call(Host host, Request request) throws Exception {
		final HashMap<String, Object> answer = new HashMap<String, Object>();
		request.send(new IHTTPCallback() {
			@Override
			public void httpCallback(HashMap<String, Object> response) {
				synchronized (answer) {
					answer.putAll(response);
				}
			}
		});
		for (int i = 0; i < 100; i++) {
			synchronized (answer) {
				if (!answer.isEmpty())
					return answer;
			}
			host.settle(50);
		}
		throw new AssertionError("no answer");
	}

	private static int storedGems() {
		Cursor c = DataBaseHelper_v2.userDatabase().getReadableDatabase().rawQuery("SELECT money_real FROM " + User.TABLE_USERS, null);
		try {
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		} finally {
			c.close();
			DataBaseHelper_v2.closeUserDb();
		}
	}
}
