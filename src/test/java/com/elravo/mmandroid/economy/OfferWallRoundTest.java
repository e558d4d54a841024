package com.elravo.mmandroid.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.FinishRoomWindow;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.integration.ads.AdEventWindow;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.progress.ProgressSteps;
import com.elravo.mmandroid.room.RoomPlayTest;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Alone in its class: the offer wall's time stays with the process, and a later start would restart it. */
@RunWith(RobolectricTestRunner.class)
public class OfferWallRoundTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** A round played for more than a minute after a Go on the offer wall ends on the map: its end is no coming back to the game. */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void aRoundLongAfterTheOfferWallEndsOnTheMap() throws Exception {
		ProgressSteps.startPastTutorial(host);
		final EventMessageData wall = EventMessageData.EventMessageStorage.get().getData(29);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return wall.getIsAvail();
			}
		}, 10000);
		EventMessageWindow.createAndOpenActionWindow(host.current, wall);
		Dialog offer = WorldSteps.awaitShown(host, AdEventWindow.class);
		// the stand-in's wall has no offer: Go shows nothing
		WorldSteps.touchAtCentre(host, offer, offer.findViewById(R.id.advert_btn));
		final long go = MiscFuncs.getSystemTime();

		RoomPlayTest.findAllItems(host, RoomPlayTest.enterRoom(host, 1));
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return MiscFuncs.getSystemTime() - go > 60;
			}
		}, 70000);
		final Dialog finish = WorldSteps.awaitShown(host, FinishRoomWindow.class);
		WorldSteps.touchAtCentre(host, finish, finish.findViewById(R.id.cancel_bttn));
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return !finish.isShowing();
			}
		}, 10000);
		assertTrue(host.current instanceof MapActivity && !host.current.isFinishing());
		assertEquals(LiquidStorage.STATES.ON_MAP, LiquidStorage.currentState);
		assertTrue("the round's rewards drop on the map", MapDropItemManager.areItemsOnMap(-1));
	}
}
