/*
 * Runs one Robolectric round in the living room that is left by its exit dialog rather than won,
 * and checks that the coins its finds dropped reach the player's money and survive a restart.
 */
package com.elravo.mmandroid.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.roomui.RoomItem;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.RoomGameObject;
import com.elravo.mmandroid.managers.BonusManager;
import com.elravo.mmandroid.progress.ProgressSteps;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LostRoundTest {

	/**
	 * Each test gets a fresh host; tearDown stops it so the next test starts clean.
	 */
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	// a round left by Exit keeps the coins its finds dropped, the same after a restart
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void exitingTheRoundKeepsTheCoinsItsFindsDropped() throws Exception {
		RoomPlayTest.startPastTutorial(host);
		int money = UserStorage.getMoney();
		RoomGameObject room = RoomPlayTest.enterLivingRoom(host);
		// items found until coins drop: a find's own, or a quick series' (the third find)
		while (BonusManager.moneyTotal + room._clickSeriesBonusSum == 0) {
			RoomItem item = room.roomItemFindList.getListRoomItemToFind().get(0);
			float[] at = item.touchAreaRect.convertLocalToSceneCoordinates(item.touchAreaRect.getWidth() / 2, item.touchAreaRect.getHeight() / 2);
			RoomPlayTest.tap(GameObjectManager.get().getRoomScene(), at[0], at[1]);
			host.settle(300);
		}
		ProgressSteps.touchAtCentre(host.current.findViewById(R.id.room_button_exit));
		host.settle(300);
		Dialog ask = ShadowDialog.getLatestDialog();
		// On this dialog the cancel button is the one that leaves; the result is set at once,
		// before any settling.
		WorldSteps.touchAtCentre(host, ask, ask.findViewById(R.id.bttn_cancel));
		assertEquals("fin_room_exit", room.finishRoomResult);
		// The wait lets the dropped coins be credited before money is compared.
		host.settle(3000);
		assertTrue(UserStorage.getMoney() > money);
		// Re-reading money makes the restart check compare against the settled value.
		money = UserStorage.getMoney();
		RoomPlayTest.restart(host);
		assertEquals(money, UserStorage.getMoney());
	}
}
