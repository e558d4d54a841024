/*
 * Sets the elevator's charge skill to 9 and energy to 70, then checks that Back closes its charge
 * window. It then charges once more and checks the energy spent, the elevator item granted and the
 * elevator's controller gone from the map.
 */
package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.EventElevatorNeedEnergyWindow;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElevatorJobsTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The last charge of the elevator spends its energy, grants the elevator and takes the tower off the map. */
	@Test
	public void theTenthChargeGrantsTheElevator() throws Exception {
		WorldSteps.startPastTheTutorial(host);
		// A skill value of 9 makes the next charge the tenth and last.
		UserSkillData.UserSkillStorage.get().saveSkill("elevatorenergy", 9);
		UserStorage.setEnergyMax(70);
		UserStorage.setEnergy(70);

		// the device's Back key closes the charge window
		WorldSteps.tap(host, "elevator");
		EventElevatorNeedEnergyWindow window = WorldSteps.shown(EventElevatorNeedEnergyWindow.class);
		// The Back key only closes the window: nothing is charged before the second tap.
		WorldSteps.back(host, window);
		assertFalse(window.isShowing());

		WorldSteps.tap(host, "elevator");
		window = WorldSteps.shown(EventElevatorNeedEnergyWindow.class);
		assertTrue("the elevator opens its charge window", window != null);
		// Here buy_close pays the charge rather than only closing the window, as the asserts below
		// show.
		window.findViewById(R.id.buy_close).performClick();
		host.settle(500);

		assertFalse(window.isShowing());
		// The last charge spends 60 energy: 70 − 60 = 10.
		assertEquals(10, UserStorage.getEnergy());
		assertEquals(1, Artifact.artifact_count(790, true, 3));
		// Once the tower is taken off the map, no controller answers to "elevator" and the lookup
		// returns null.
		assertEquals(null, MapArtefactData.MapArtefactStorage.getControllerByCode("elevator"));
	}
}
