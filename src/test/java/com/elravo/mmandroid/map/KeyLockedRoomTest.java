package com.elravo.mmandroid.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.UnlockRoomWindow;
import com.elravo.mmandroid.data.RoomDataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 14, 15: a key-locked room's card, and opening the room from it. */
@RunWith(RobolectricTestRunner.class)
public class KeyLockedRoomTest extends MapScreenTest {

	private static final int LIVING_ROOM = 1;

	@Test
	public void aKeyLockedRoomsCardShowsItsDataAndItsOpenButtonOpensIt() throws Exception {
		startPastTutorial();

		tapRoom(LIVING_ROOM);
		Dialog card = ShadowDialog.getLatestDialog();
		assertTrue(card instanceof UnlockRoomWindow);
		assertTrue(card.isShowing());
		// room.1 of lang_en.xml, and the first mastery level's experience and coins of data.xml less the click shares
		assertEquals("Living room", text(card, R.id.room_title));
		assertEquals("18", text(card, R.id.user_reward_exp_val));
		assertEquals("36", text(card, R.id.user_reward_coins_val));

		card.findViewById(R.id.user_items2_button).performClick();
		host.settle(1000);

		assertNotNull(RoomDataStorage.getUserRoom(LIVING_ROOM));
		assertFalse(card.isShowing());
	}
}
