package com.elravo.mmandroid.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.FinishRoomWindow;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.game.RoomGameObject;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class FinishRoomTest {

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
	public void winningTheRoundShowsTheRewardsCountsTheRoomAndReturnsToTheMap() throws Exception {
		int count = RoomDataStorage.getUserRoom(1).totalCount;
		RoomGameObject room = RoomPlayTest.enterLivingRoom(host);
		RoomPlayTest.findAllItems(host, room);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() instanceof FinishRoomWindow && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 20000);

		Dialog window = ShadowDialog.getLatestDialog();
		assertTrue(window instanceof FinishRoomWindow);
		assertEquals(View.VISIBLE, window.findViewById(R.id.user_congrat_text_header_success).getVisibility());
		assertTrue(text(window, R.id.user_congrat_found_text).matches("\\D*(\\d+)\\D+\\1\\D*"));
		int coins = Integer.parseInt(text(window, R.id.user_reward_coins_val));
		assertTrue(coins > 0);
		assertEquals(count + 1, RoomDataStorage.getUserRoom(1).totalCount);

		window.findViewById(R.id.cancel_bttn).performClick();
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		}, 10000);
		assertEquals(LiquidStorage.STATES.ON_MAP, LiquidStorage.currentState);
		// the round's rewards come down on the map as drops
		assertEquals(null, LiquidStorage.finishRoomCommandResult);
		assertTrue(MapDropItemManager.areItemsOnMap(-1));
	}

	private static String text(Dialog window, int id) {
		return ((TextView) window.findViewById(id)).getText().toString();
	}
}
