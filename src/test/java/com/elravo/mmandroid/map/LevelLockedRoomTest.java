/*
 * Checks level-locked rooms. Past the tutorial with the kitchen opened and 10 diamonds credited as
 * a payment, the bedroom's level-locked card must open a confirm window priced at 10. Confirming
 * there opens the bedroom for real. At level 10, the bathroom's card is a plain unlock window, and
 * its unlock button opens the room. After a restart the bedroom must still be open for real and
 * the bathroom must not be. Both the stored diamonds and the map's crystals counter must read 0,
 * so the 10 were spent.
 */
package com.elravo.mmandroid.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.UnlockLevelRoomWindow;
import com.elravo.mmandroid.components.UnlockRoomConfirmWindow;
import com.elravo.mmandroid.components.UnlockRoomWindow;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.room.RoomPlayTest;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A level-locked room's card, opening the room early for diamonds, and at its level from its card, after other rooms were opened. */
@RunWith(RobolectricTestRunner.class)
public class LevelLockedRoomTest extends MapScreenTest {

	private static final int BEDROOM = 2;
	private static final int BATHROOM = 3;

	// the kitchen's and the bedroom's records come first, under the row ids 2 and 3, the bedroom's and the bathroom's room ids
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void aLevelLockedRoomOpensEarlyForItsPriceInDiamonds() throws Exception {
		startPastTutorial();
		openTheKitchen();
		// 10 diamonds, the bedroom's open price, credited as a payment is
		User.user_make_payment(2, 10);
		UserStorage.addRealMoney(10);

		tapRoom(BEDROOM);
		final Dialog card = ShadowDialog.getLatestDialog();
		assertTrue(card instanceof UnlockLevelRoomWindow);
		assertEquals("Bedroom", text(card, R.id.room_title));
		// A touch at the button's centre goes through the card window's touch handling rather than
		// performClick.
		WorldSteps.touchAtCentre(host, card, card.findViewById(R.id.room_needs_button));
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof UnlockRoomConfirmWindow);
		assertEquals("10", text(confirm, R.id.price));
		WorldSteps.touchAtCentre(host, confirm, confirm.findViewById(R.id.bttn_blue));
		// Waits up to 5000 ms for the card to close after confirming; the open-for-real check
		// follows only after that.
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return !card.isShowing();
			}
		}, 5000);
		assertFalse(card.isShowing());
		assertTrue(RoomDataStorage.getUserRoom(BEDROOM).openForReal);

		// At level 10 the bathroom's card must be the plain unlock window, as the assertion below
		// checks.
		UserStorage.setLevel(10);
		tapRoom(BATHROOM);
		Dialog bathroom = ShadowDialog.getLatestDialog();
		assertTrue(bathroom instanceof UnlockRoomWindow);
		WorldSteps.touchAtCentre(host, bathroom, bathroom.findViewById(R.id.user_items2_button));
		// Waits until the bathroom's record exists, so the restart comes only after the room was
		// opened.
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return RoomDataStorage.getUserRoom(BATHROOM) != null;
			}
		}, 5000);

		// The checks after this run on the restarted game, so they read the state it starts with,
		// not the state left in memory.
		RoomPlayTest.restart(host);
		assertTrue(RoomDataStorage.getUserRoom(BEDROOM).openForReal);
		assertFalse(RoomDataStorage.getUserRoom(BATHROOM).openForReal);
		assertEquals(0, UserStorage.getRealMoney());
		// The on-screen counter is checked alongside the stored balance; both must show 0 once the
		// 10 diamonds are spent.
		assertEquals("0", ((TextView) LiquidStorage.getMapActivity().findViewById(R.id.crystals)).getText().toString());
	}
}
