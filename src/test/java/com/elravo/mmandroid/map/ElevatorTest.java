package com.elravo.mmandroid.map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: the elevator takes the player to the yard from level 5, and back to the house. */
@RunWith(RobolectricTestRunner.class)
public class ElevatorTest extends MapScreenTest {

	@Test
	public void theYardOpensFromLevelFiveAndTheFirstFloorLeadsBack() throws Exception {
		startPastTutorial();

		click(R.id.elevator_button_main);
		click(R.id.elevator_button3);
		assertTrue(ShadowDialog.getLatestDialog() instanceof MessageBox);
		assertFalse(LiquidStorage.isOnOutdoorMap());
		ShadowDialog.getLatestDialog().dismiss();
		host.settle(300);

		UserStorage.setLevel(5);
		click(R.id.elevator_button3);
		assertTrue(LiquidStorage.isOnOutdoorMap());

		click(R.id.elevator_button_main);
		click(R.id.elevator_button1);
		assertTrue(LiquidStorage.isOnMap() && !LiquidStorage.isOnOutdoorMap());
	}

	private void click(int id) throws Exception {
		host.current.findViewById(id).performClick();
		host.settle(1000);
	}
}
