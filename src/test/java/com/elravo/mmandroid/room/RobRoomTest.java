package com.elravo.mmandroid.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.RoomButton;
import com.elravo.mmandroid.components.OpenRoomWindow;
import com.elravo.mmandroid.components.RobRoomWindow;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class RobRoomTest {

	private final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		RoomPlayTest.startPastTutorial(host);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void robbingTheRoomFromItsCardCountsItCompletedWithoutPlaying() throws Exception {
		int count = RoomDataStorage.getUserRoom(1).totalCount;
		int energy = UserStorage.getEnergy();
		Dialog window = robTheLivingRoom(host);
		assertTrue(window instanceof RobRoomWindow);
		assertEquals(count + 1, RoomDataStorage.getUserRoom(1).totalCount);
		assertTrue(UserStorage.getEnergy() < energy);
		assertEquals(null, com.elravo.mmandroid.game.GameObjectManager.get().getRoomGameObj());
	}

	/** The living room touched on the map and robbed from its card, confirmed: the rob's window. */
	public static Dialog robTheLivingRoom(Host host) throws Exception {
		return robTheRoom(host, 1);
	}

	/** The room touched on its map and robbed from its card, confirmed: the rob's window. */
	public static Dialog robTheRoom(Host host, int roomId) throws Exception {
		RoomButton living = null;
		for (RoomButton rb : RoomButton.roomButtons) {
			if (rb.rd.id == roomId) living = rb;
		}
		float[] at = RoomPlayTest.inside(living.shape);
		RoomPlayTest.touch(living.shape, at[0], at[1]);
		host.settle(300);
		Dialog card = ShadowDialog.getLatestDialog();
		assertTrue(card instanceof OpenRoomWindow);
		// the living room may be robbed (its flags) at no price: the card's cancel button asks to confirm
		card.findViewById(R.id.cancel_bttn).performClick();
		host.settle(300);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof ConfirmWindow);
		confirm.findViewById(R.id.bttn_blue).performClick();
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() instanceof RobRoomWindow && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 20000);
		return ShadowDialog.getLatestDialog();
	}
}
