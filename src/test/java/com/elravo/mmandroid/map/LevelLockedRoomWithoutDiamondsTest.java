/*
 * Checks that a player short of diamonds cannot open the bedroom. Confirming the purchase from the
 * room's card brings up the bank window instead, and storage still holds no room record for the
 * bedroom.
 */
package com.elravo.mmandroid.map;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.NeedMoneyWindow;
import com.elravo.mmandroid.data.RoomDataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Without the price in diamonds the room stays locked. */
@RunWith(RobolectricTestRunner.class)
public class LevelLockedRoomWithoutDiamondsTest extends MapScreenTest {

	private static final int BEDROOM = 2;

	@Test
	public void withTooFewDiamondsTheLevelLockedRoomStaysLockedAndTheBankIsOffered() throws Exception {
		startPastTutorial();

		tapRoom(BEDROOM);
		ShadowDialog.getLatestDialog().findViewById(R.id.room_needs_button).performClick();
		// The settle lets the next window open before the latest dialog is read again.
		host.settle(500);
		ShadowDialog.getLatestDialog().findViewById(R.id.bttn_blue).performClick();
		host.settle(500);

		assertTrue(ShadowDialog.getLatestDialog() instanceof NeedMoneyWindow);
		// A null record means the bedroom was never opened for the user.
		assertNull(RoomDataStorage.getUserRoom(BEDROOM));
	}
}
