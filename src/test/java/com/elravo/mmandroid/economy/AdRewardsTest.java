package com.elravo.mmandroid.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.OfferWindow;
import com.elravo.mmandroid.components.RewardWindow;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.lifecycle.RestoreSaveTest;
import com.elravo.mmandroid.net.DeviceUuidFactory;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.testutil.Host;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alone in its class: it ends a process, as RestoreSaveTest does. */
@RunWith(RobolectricTestRunner.class)
public class AdRewardsTest {
	private static final String GAME = "com.example.othergame";

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * The server's advert flags put the video offer on; the SponsorPay wall's diamonds come with the statistics; the
	 * offer wall shows its game, and once the player has installed it, its diamonds come at the next launch.
	 */
	@Test
	public void theAdvertsPutTheVideoOfferOnAndTheOfferWallsPayAtTheNextLaunch() throws Exception {
		GameServer.start();
		GameServer.addOffer(GAME, 7);
		host.start(8000);
		final EventMessageData video = EventMessageData.EventMessageStorage.get().getData(28);
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return video.getIsAvail();
			}
		}, 10000);
		assertTrue("the server's flags put the video offer on", video.getIsAvail());

		Dialog offer = StoreJobsTest.shown(OfferWindow.class);
		offer.findViewById(R.id.btn_action_layout).performClick();
		assertEquals("market://details?id=" + GAME, shadowOf(host.current).peekNextStartedActivity().getDataString());
		// back from the store, the player closes the offer
		offer.dismiss();
		final int gems = UserStorage.getRealMoney();
		// the SponsorPay wall tells the server of an offer done; its diamonds drop with the statistics, when their cycle
		// comes round, and fly to the counter
		GameServer.advertReward(DeviceUuidFactory.getBigUdid(), 4);
		StatProtocol.getInstance().sendStatisticsPostTime(1);
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return UserStorage.getRealMoney() == gems + 4;
			}
		}, 20000);
		assertEquals(gems + 4, UserStorage.getRealMoney());
		host.settle(3000);

		// the player installs the game, its advertiser tells the offer wall, and the player comes back to the game
		GameServer.offerInstalled(GAME);
		host.current.getWindowManager().removeViewImmediate(host.current.getWindow().getDecorView());
		RestoreSaveTest.endProcess();
		Host second = new Host();
		second.start(8000);
		// the offer wall's reply comes on a thread of its own; its reward window shows once the map is ready
		second.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return StoreJobsTest.showing(RewardWindow.class) != null;
			}
		}, 30000);

		StoreJobsTest.shown(RewardWindow.class);
		assertEquals(gems + 4 + 7, UserStorage.getRealMoney());
	}
}
