/*
 * Drives the running game under Robolectric: the map's coins open the bank, BankWindow.purchase
 * credits a diamond pack, and once the bank is dismissed the prize window must show and its Take
 * must add 3 compasses. A second purchase of the same pack must show no prize window and leave the
 * count unchanged.
 */
package com.elravo.mmandroid.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BankWindow;
import com.elravo.mmandroid.managers.contextsale.RealMoneyPrizeWindow;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Diamonds bought in the bank reach a prize tier, whose window gives its bonus on "Take", once. */
@RunWith(RobolectricTestRunner.class)
public class RealMoneyPrizeTest {

	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
		// endProcess clears the game's static state, so the next test's Host starts as a fresh
		// process would.
		StoreJobsTest.endProcess();
	}

	@Test
	public void diamondsBoughtReachThePrizeTierWhoseTakeGivesItsCompassesOnce() throws Exception {
		Activity map = host.start(8000);
		StoreJobsTest.skipTutorial();
		host.settle(300);
		map.findViewById(R.id.money).performClick();
		host.settle(1500);
		Dialog bank = StoreJobsTest.shown(BankWindow.class);
		// The baseline is taken before the purchase, so the test asserts only the change the prize
		// makes.
		int compasses = StoreJobsTest.compasses();

		BankWindow.purchase(StoreJobsTest.purchase("com.elravo.mmandroid.gems0"));
		host.settle(500);
		bank.dismiss();
		host.settle(500);
		// The prize window is looked for only after the bank closes, and shown fails the test if
		// none is showing.
		Dialog prize = StoreJobsTest.shown(RealMoneyPrizeWindow.class);
		String texts = StoreJobsTest.texts(prize.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Super prize") && texts.contains("3 compasses"));
		prize.findViewById(R.id.take_reward_btn).performClick();
		host.settle(500);
		assertEquals(compasses + 3, StoreJobsTest.compasses());

		// Dialogs before this index were shown earlier, so the loop checks only those the second
		// purchase brings.
		int shown = ShadowDialog.getShownDialogs().size();
		BankWindow.purchase(StoreJobsTest.purchase("com.elravo.mmandroid.gems0"));
		host.settle(500);
		for (int i = shown; i < ShadowDialog.getShownDialogs().size(); i++) {
			assertTrue(!(ShadowDialog.getShownDialogs().get(i) instanceof RealMoneyPrizeWindow));
		}
		assertEquals(compasses + 3, StoreJobsTest.compasses());
	}
}
