/*
 * Checks that a player with too little energy cannot enter a room. The test sets energy to 4, taps
 * the living room and presses explore. The game must show a NeedEnergyStaminaWindow and keep the
 * player on the map, with the energy unchanged at 4.
 */
package com.elravo.mmandroid.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.NeedEnergyStaminaWindow;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Entering a room costs energy; without enough the player stays on the map. */
@RunWith(RobolectricTestRunner.class)
public class ExploreWithoutEnergyTest extends MapScreenTest {

	private static final int LIVING_ROOM = 1;

	@Test
	public void withTooLittleEnergyExploringAsksForEnergyAndStaysOnTheMap() throws Exception {
		startPastTutorial();
		// The same room's card asks for 5 energy in ExploreRoomTest, so 4 falls one short.
		UserStorage.setEnergy(4);

		tapRoom(LIVING_ROOM);
		ShadowDialog.getLatestDialog().findViewById(R.id.to_explore_bttn).performClick();
		host.settle(1000);

		assertTrue(ShadowDialog.getLatestDialog() instanceof NeedEnergyStaminaWindow);
		assertFalse(LiquidStorage.isOnRoom());
		assertEquals(4, UserStorage.getEnergy());
	}
}
