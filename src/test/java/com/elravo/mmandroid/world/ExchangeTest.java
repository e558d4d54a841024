package com.elravo.mmandroid.world;

import static org.junit.Assert.assertTrue;

import com.elravo.mmandroid.managers.exchange.ExchangeManager;
import com.elravo.mmandroid.managers.exchange.ExchangeWindow;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The exchange the server runs reaches the player with the statistics' actions, and its stall on the map opens the exchange window. */
	@Test
	public void theServersExchangeReachesThePlayerAndItsWindowOpens() throws Exception {
		WorldSteps.startPastTheTutorial(host);
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return ExchangeManager.get().isExchangeActive();
			}
		}, 10000);
		WorldSteps.tap(host, "exchange");

		assertTrue("the exchange window opens", WorldSteps.shown(ExchangeWindow.class) != null);
		// the server's first offer: five planks, none of them owned yet, for a rope
		assertTrue(host.describe(), host.describe().contains("0/5"));
	}
}
