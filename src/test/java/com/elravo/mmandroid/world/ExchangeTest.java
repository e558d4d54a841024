package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.exchange.ExchangeManager;
import com.elravo.mmandroid.managers.exchange.ExchangeWindow;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.utils.MiscFuncs;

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

	/** When the window last took a press: its buttons and Back take the next one two seconds later. */
	private long pressed;

	/**
	 * The exchange the server runs reaches the player with the statistics' actions, and its stall on the map opens the
	 * exchange window; with every offer taken as often as it goes, the stall still opens it, with nothing left to offer.
	 */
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

		final ExchangeWindow exchange = WorldSteps.shown(ExchangeWindow.class);
		UserStorage.setMoney(1000);
		WorldSteps.give(951, 15);
		// 1000 coins for 5 diamonds, once
		exchange.findViewById(R.id.item2).performClick();
		press(exchange, R.id.btn_green);
		// 5 planks for a rope, three times, the hour between sped up for a diamond
		exchange.findViewById(R.id.item1).performClick();
		press(exchange, R.id.btn_green);
		for (int i = 0; i < 2; i++) {
			press(exchange, R.id.btn_gold);
			WorldSteps.awaitShown(host, ConfirmWindow.class).findViewById(R.id.bttn_blue).performClick();
			press(exchange, R.id.btn_green);
		}
		assertEquals(0, UserStorage.getMoney());
		awaitPress(exchange, R.id.bttn_close);
		WorldSteps.back(host, exchange);
		assertTrue(!exchange.isShowing());

		WorldSteps.tap(host, "exchange");
		final ExchangeWindow again = WorldSteps.shown(ExchangeWindow.class);
		assertTrue("the exchange window opens again", again != null && again != exchange);
		// its countdown runs, over no offer
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return WorldSteps.text(again, R.id.action_timer).length() > 0;
			}
		}, 5000);
		assertTrue(again.isShowing());
		assertEquals(0, ((ViewGroup) again.findViewById(R.id.exchange_scroll_content)).getChildCount());
	}

	/** A press on the window's button once it shows and the window takes presses again. */
	private void press(ExchangeWindow window, int id) throws Exception {
		awaitPress(window, id);
		window.findViewById(id).performClick();
		pressed = MiscFuncs.getSystemTime();
		host.settle(300);
	}

	private void awaitPress(final ExchangeWindow window, final int id) throws Exception {
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return MiscFuncs.getSystemTime() >= pressed + 2 && window.findViewById(id).isShown();
			}
		}, 10000);
	}
}
