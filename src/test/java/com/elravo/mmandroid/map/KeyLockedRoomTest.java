package com.elravo.mmandroid.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.UnlockRoomWindow;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A key-locked room's card, and opening the room from it. */
@RunWith(RobolectricTestRunner.class)
public class KeyLockedRoomTest extends MapScreenTest {

	private static final int KITCHEN = 755;

	@Test
	public void aKeyLockedRoomsCardShowsItsDataAndItsOpenButtonOpensIt() throws Exception {
		startPastTutorial();
		// the kitchen's key (artifact 4960 of data.xml) in the inventory
		WorldSteps.give(4960, 1);

		tapRoom(KITCHEN);
		Dialog card = ShadowDialog.getLatestDialog();
		assertTrue(card instanceof UnlockRoomWindow);
		assertTrue(card.isShowing());
		// room.755 of lang_en.xml, and the first mastery level's experience and coins of data.xml less the click shares
		assertEquals("Kitchen", text(card, R.id.room_title));
		assertEquals("18", text(card, R.id.user_reward_exp_val));
		assertEquals("36", text(card, R.id.user_reward_coins_val));

		card.findViewById(R.id.user_items2_button).performClick();
		host.settle(1000);

		assertNotNull(RoomDataStorage.getUserRoom(KITCHEN));
		assertFalse(card.isShowing());
	}
}
