/*
 * Opens the mini store's amulet view once the tutorial is skipped, then checks that each of the
 * four amulets has its own row with a Buy label and that the clover appears nowhere in the window.
 * Teardown stops the host and then ends the process through StoreJobsTest.
 */
package com.elravo.mmandroid.economy;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elravo.mmandroid.components.MiniStoreWindow;
import com.elravo.mmandroid.components.MinistoreItem;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The mini store's amulet view lists the diamond-priced amulets in its four slots. */
@RunWith(RobolectricTestRunner.class)
public class AmuletMiniStoreTest {

	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
		StoreJobsTest.endProcess();
	}

	@Test
	public void theAmuletViewOffersTheFourAmuletsSoldForDiamonds() throws Exception {
		host.start(8000);
		StoreJobsTest.skipTutorial();
		host.settle(300);

		// Both flags go to showDialog with the mini store's id; the checks below expect the amulet
		// view that "showAmulets" asks for.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("isStamina", true);
		params.put("showAmulets", true);
		DialogManager.getInstance().showDialog(DialogManager.DIALOG_MINI_STORE, params, DialogManager.ShowPolicy.getDefaultTouchPolicy());
		host.settle(1000);

		Dialog mini = StoreJobsTest.shown(MiniStoreWindow.class);
		// The whole window's text is gathered once for the clover check, while each amulet's Buy
		// is looked for only inside that amulet's own row.
		String texts = StoreJobsTest.texts(mini.getWindow().getDecorView());
		for (String amulet : new String[] {"Lucky charm", "Horseshoe", "Feather", "Ring"}) {
			assertTrue(StoreJobsTest.texts(StoreJobsTest.row(mini, MinistoreItem.class, amulet)).contains("Buy"));
		}
		// the clover costs gold: not an amulet of this view
		assertTrue(texts, !texts.contains("Clover"));
	}
}
