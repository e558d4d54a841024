package com.elravo.mmandroid.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.UnlockLevelRoomWindow;
import com.elravo.mmandroid.components.UnlockRoomConfirmWindow;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 14, 16: a level-locked room's card, and opening the room early for diamonds. */
@RunWith(RobolectricTestRunner.class)
public class LevelLockedRoomTest extends MapScreenTest {

	private static final int BEDROOM = 2;

	@Test
	public void aLevelLockedRoomOpensEarlyForItsPriceInDiamonds() throws Exception {
		startPastTutorial();
		// 10 diamonds, the bedroom's open price, credited as a payment is
		User.user_make_payment(2, 10);
		UserStorage.addRealMoney(10);

		tapRoom(BEDROOM);
		Dialog card = ShadowDialog.getLatestDialog();
		assertTrue(card instanceof UnlockLevelRoomWindow);
		assertEquals("Bedroom", text(card, R.id.room_title));
		card.findViewById(R.id.room_needs_button).performClick();
		host.settle(500);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof UnlockRoomConfirmWindow);
		assertEquals("10", text(confirm, R.id.price));
		confirm.findViewById(R.id.bttn_blue).performClick();
		host.settle(1000);

		assertTrue(RoomDataStorage.getUserRoom(BEDROOM).openForReal);
		assertEquals(0, UserStorage.getRealMoney());
		assertFalse(card.isShowing());
	}
}
