/*
 * Counts a clock turned back between two starts and clears that count through a server action. The
 * test starts past the tutorial, then stamps the last visit an hour ahead of the clock, both in
 * the settings storage and in the user row. It then ends the process and starts a fresh Host, so
 * the new start meets a stamp later than its clock. A two-bit counter packed into the settings
 * flags must then be above zero, and feeding a reset action through StatProtocol.processActions
 * must bring it back to zero.
 */
package com.elravo.mmandroid.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;

import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.social.GiftsJobsTest;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.utils.MiscFuncs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A clock turned back between two starts is counted and told to the player, and the server's resetTimeCheat clears the count. */
@RunWith(RobolectricTestRunner.class)
public class TimeCheatTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void aClockTurnedBackIsCountedAndToldAtTheNextStartUntilTheServerResetsIt() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		assertEquals(0, timeCheats());
		// the last visit was stamped an hour ahead of the clock the next start finds
		long ahead = MiscFuncs.getSystemTime() + 3600;
		// The same stamp goes to the settings storage and to the user row, so the restart finds it
		// ahead of the clock whichever of the two it reads.
		UserSettingsData.UserSettingsStorage.get().setLastVisit(ahead);
		ContentValues visit = new ContentValues();
		visit.put("last_visit", ahead);
		User.user_save(visit);

		// The map's decor view is detached before the process ends, so the next Host starts
		// without the old window still attached.
		map.getWindowManager().removeViewImmediate(map.getWindow().getDecorView());
		RestoreSaveTest.endProcess();
		Host next = new Host();
		next.start(8000);
		assertTrue(timeCheats() > 0);
		assertTrue(next.describe(), next.describe().contains("The clock on your device was turned back"));

		StatProtocol.processActions(new JSONArray().put(new JSONObject().put("action", StatProtocol.ACTION_RESET_TIME_CHEAT)));
		assertEquals(0, timeCheats());
	}

	private static int timeCheats() {
		// The count sits in bits 6 and 7 of the flags, so it ranges 0..3; for example, flags 192
		// gives 3, and flags 64 gives 1.
		return (UserSettingsData.UserSettingsStorage.get().flags() >> 6) & 3;
	}
}
