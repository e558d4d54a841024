/*
 * Checks the group-gift window, opened from its map icon. Its countdown must stay non-negative and
 * Take disabled until the group button is pressed. Take then closes the window, adds one item 602
 * and marks the reward taken.
 */
package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.economy.StoreJobsTest.icon;
import static com.elravo.mmandroid.economy.StoreJobsTest.press;

import android.app.Dialog;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.social.facebook.FacebookRewardManager;
import com.elravo.mmandroid.social.facebook.FacebookRewardWindow;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookGiftTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The group gift's window counts down to its event's end; after a visit to the group "Take" gives its clover. */
	@Test
	public void theGroupGiftCountsDownAndGivesItsCloverAfterTheVisit() throws Exception {
		GiftsJobsTest.startPastTutorial(host);
		// The count is read first, so the check at the end is a difference of exactly one.
		int clovers = InventoryStorage.getItemCnt(602);
		// what changes the panel's offers asks it to refresh
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
		// icon and press come from StoreJobsTest; here they find the panel icon named giftfb and
		// press it.
		press(icon(host, "giftfb"));
		host.settle(300);
		Dialog window = ShadowDialog.getLatestDialog();
		assertTrue(String.valueOf(window), window instanceof FacebookRewardWindow && window.isShowing());
		// the window's one-second timer ticks
		host.settle(2500);
		String left = ((TextView) window.findViewById(R.id.dragon_timer_text)).getText().toString();
		// The time-left text must hold no minus sign, so the countdown has not run below zero.
		assertFalse(left, left.contains("-"));
		assertFalse(window.findViewById(R.id.take_btn).isEnabled());

		window.findViewById(R.id.fb_button).performClick();
		host.settle(300);
		window.findViewById(R.id.take_btn).performClick();
		host.settle(1000);

		assertFalse(window.isShowing());
		assertEquals(clovers + 1, InventoryStorage.getItemCnt(602));
		assertTrue(FacebookRewardManager.get().isRewardTaken());
	}
}
