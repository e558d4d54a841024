package com.elravo.mmandroid.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.bonuspack.EventMessageBonusPackWindow;
import com.elravo.mmandroid.managers.payconvertinnap.PayConvertWindow;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alone in its class: at level 5 the store's sale is on, and its discount stays with the process. */
@RunWith(RobolectricTestRunner.class)
public class InAppEventsTest {

	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
		StoreJobsTest.endProcess();
	}

	/** The bonus pack and, from level 5, the pay-convert events on the amulet panel offer the server's in-apps at their prices; the pack bought unpaid adds nothing. */
	@Test
	public void theInAppEventsOfferTheirPacksWhichComeUnpaidWithNothing() throws Exception {
		Activity map = StoreJobsTest.offersIn(host, 5);
		StoreJobsTest.press(StoreJobsTest.icon(host, "inapp_event1"));
		host.settle(1000);
		Dialog convert = StoreJobsTest.shown(PayConvertWindow.class);
		assertEquals("Buy for 0.99$", ((TextView) convert.findViewById(R.id.buy_btn)).getText().toString());
		convert.dismiss();

		StoreJobsTest.press(StoreJobsTest.icon(host, "inapp_event"));
		host.settle(1000);
		Dialog pack = StoreJobsTest.shown(EventMessageBonusPackWindow.class);
		assertTrue(StoreJobsTest.texts(pack.getWindow().getDecorView()).contains("1.99$"));
		int money = UserStorage.getMoney();
		int compasses = StoreJobsTest.compasses();
		pack.findViewById(R.id.buy_button).performClick();
		StoreJobsTest.backUnpaid(host, map);
		assertEquals(money, UserStorage.getMoney());
		assertEquals(compasses, StoreJobsTest.compasses());
	}
}
