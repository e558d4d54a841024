package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.AmuletPanelItem;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.initializers.InitAmuletPanel;
import com.elravo.mmandroid.social.facebook.FacebookRewardManager;
import com.elravo.mmandroid.social.facebook.FacebookRewardWindow;
import com.elravo.mmandroid.testutil.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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

	/** The amulet panel's icon of the event with that code, once the panel shows it. */
	private View icon(final String code) throws Exception {
		final Field instance = InitAmuletPanel.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		final Field items = InitAmuletPanel.class.getDeclaredField("items");
		items.setAccessible(true);
		final View[] icon = new View[1];
		final StringBuilder codes = new StringBuilder();
		// what changes the panel's offers asks it to refresh
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
		host.settleUntil(new Host.Condition() {
			@SuppressWarnings("unchecked")
			public boolean holds() {
				try {
					for (AmuletPanelItem item : new ArrayList<AmuletPanelItem>((List<AmuletPanelItem>) items.get(instance.get(null)))) {
						if (item.getObject() instanceof EventMessageData)
							codes.append(((EventMessageData) item.getObject()).code).append(' ');
						if (item.getObject() instanceof EventMessageData && ((EventMessageData) item.getObject()).code.equals(code)) {
							icon[0] = item.view;
						}
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				return icon[0] != null;
			}
		}, 20000);
		assertNotNull("no icon of " + code + " in " + codes, icon[0]);
		return icon[0];
	}

	/** Taps a view the way the user does: on the part of it that listens. */
	private static boolean press(View view) {
		if (view.hasOnClickListeners()) {
			view.performClick();
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				if (child.getVisibility() == View.VISIBLE && press(child)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Job 69: the group gift's window counts down to its event's end; after a visit to the group "Take" gives its clover. */
	@Test
	public void theGroupGiftCountsDownAndGivesItsCloverAfterTheVisit() throws Exception {
		GiftsJobsTest.startPastTutorial(host);
		int clovers = InventoryStorage.getItemCnt(602);
		assertTrue(press(icon("giftfb")));
		host.settle(300);
		Dialog window = ShadowDialog.getLatestDialog();
		assertTrue(String.valueOf(window), window instanceof FacebookRewardWindow && window.isShowing());
		// the window's one-second timer ticks
		host.settle(2500);
		String left = ((TextView) window.findViewById(R.id.dragon_timer_text)).getText().toString();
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
