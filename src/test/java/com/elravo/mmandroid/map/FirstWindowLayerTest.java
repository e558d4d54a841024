/*
 * Checks that the first windows opened from the map open what they offer on the first press. The
 * test starts the game, takes it out of the tutorial and waits for an exchange to become active.
 * In the exchange window, the green button on a lacking item must open a BonusItemInfoDialog. In
 * the collections window, the first shelf's needs button must open a BuyPrerequisiteWindow. Giving
 * item 160 and items 101 to 105 must bring up a CollectionGatheredDialog, whose blue button opens
 * the collections again. Each step settles the host and looks for its dialog among those now
 * showing.
 */
package com.elravo.mmandroid.map;

import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.progress.ProgressSteps.give;
import static com.elravo.mmandroid.progress.ProgressSteps.rows;
import static com.elravo.mmandroid.progress.ProgressSteps.shelf;

import android.app.Dialog;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BonusItemInfoDialog;
import com.elravo.mmandroid.components.BuyPrerequisiteWindow;
import com.elravo.mmandroid.components.CollectionGatheredDialog;
import com.elravo.mmandroid.components.CollectionsWindow;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.managers.exchange.ExchangeManager;
import com.elravo.mmandroid.managers.exchange.ExchangeWindow;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The first windows opened from the map open the windows they offer on the first press. */
@RunWith(RobolectricTestRunner.class)
public class FirstWindowLayerTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Dialog> T shown(Class<T> type) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (type.isInstance(dialog) && dialog.isShowing())
				return (T) dialog;
		return null;
	}

	@Test
	public void theExchangesAndTheGatheredSetsWindowsOpenWhatTheyOffer() throws Exception {
		host.start(8000);
		// Both tutorial calls are made before the wait, so every tap below happens outside the
		// tutorial.
		TutorialManager.getInstance().setStatus(-1);
		TutorialManager.getInstance().setInTutorial(false);
		// Polls for up to 10000 ms, because the exchange tap below relies on an active exchange to
		// open its window.
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return ExchangeManager.get().isExchangeActive();
			}
		}, 10000);

		// the exchange, the first window from the map: a free exchange of planks the player lacks offers to buy them
		WorldSteps.tap(host, "exchange");
		ExchangeWindow exchange = shown(ExchangeWindow.class);
		assertTrue("the exchange window opens", exchange != null);
		exchange.findViewById(R.id.item1).performClick();
		exchange.findViewById(R.id.btn_green).performClick();
		host.settle(300);
		BonusItemInfoDialog buy = shown(BonusItemInfoDialog.class);
		assertTrue(host.describe(), buy != null);
		// Both windows are cancelled and the host settled, so the collections button is pressed
		// with no window left open.
		buy.cancel();
		exchange.cancel();
		host.settle(300);

		// the collections from the menu, where the photo album's needs window opens and closes
		host.current.findViewById(R.id.button_collections).performClick();
		host.settle(300);
		CollectionsWindow collections = shown(CollectionsWindow.class);
		shelf(rows(host, collections)).findViewById(R.id.needs_button).performClick();
		host.settle(300);
		BuyPrerequisiteWindow needs = shown(BuyPrerequisiteWindow.class);
		assertTrue(host.describe(), needs != null);
		needs.findViewById(R.id.bttn_close).performClick();
		host.settle(300);
		collections.findViewById(R.id.bttn_close).performClick();
		host.settle(300);

		// the photo album gathered: its window's Charge opens the collections
		give(160);
		// Each of 101..105 is given once, after 160, and the gathered window is looked for only
		// once all six are given and the host has settled.
		for (int artikulId = 101; artikulId <= 105; artikulId++)
			give(artikulId);
		host.settle(300);
		CollectionGatheredDialog gathered = shown(CollectionGatheredDialog.class);
		assertTrue(host.describe(), gathered != null);
		gathered.findViewById(R.id.bttn_blue).performClick();
		host.settle(300);
		assertTrue(host.describe(), shown(CollectionsWindow.class) != null);
	}
}
