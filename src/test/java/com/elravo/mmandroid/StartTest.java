/*
 * A Robolectric test that starts the game through Host and checks that it ends on the map screen,
 * with the level, money and energy texts matching UserStorage.
 */
package com.elravo.mmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.utils.MiscFuncs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		// Runs after each test, whether it passed or failed, so the game that was started is
		// stopped.
		host.stop();
	}

	@Test
	public void theLauncherReachesTheMapWithThePlayersLevelMoneyAndEnergy() throws Exception {
		Activity screen = host.start(8000);

		assertTrue(screen instanceof MapActivity);
		assertEquals(String.valueOf(UserStorage.getLevel()), text(screen, R.id.level));
		// The money text shows its digit groups separated, so the expected value goes through the
		// same MiscFuncs formatter.
		assertEquals(MiscFuncs.separateDigitGroups(String.valueOf(UserStorage.getMoney())), text(screen, R.id.money));
		assertEquals(UserStorage.getEnergy() + "/" + UserStorage.getEnergyMax(), text(screen, R.id.energy));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
