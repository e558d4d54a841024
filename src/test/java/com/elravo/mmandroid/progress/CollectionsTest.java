/*
 * Drives collection sets end to end on a landscape tablet-sized screen. Completing a set through
 * inventory drops raises a gathered dialog, whose blue button opens the collections window, and
 * charging the photos shelf there turns its five items into coins, experience and one new item.
 * Windows are found through ProgressSteps.top, so each click is followed by host.settle to let the
 * next dialog become the latest one shown. Balances are read before anything is bought or charged
 * and compared after the charge's drops are taken.
 */
package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.progress.ProgressSteps.give;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.BuyPrerequisiteWindow;
import com.elravo.mmandroid.components.CollectionGatheredDialog;
import com.elravo.mmandroid.components.CollectionsSet;
import com.elravo.mmandroid.components.CollectionsWindow;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.SetStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The shelf of the given set in the collections window's list. */
	private static CollectionsSet shelf(View view, int setId) {
		// A matching row ends the search; a CollectionsSet of another set returns null at once and
		// its children are not searched.
		if (view instanceof CollectionsSet) {
			return setOf((CollectionsSet) view) == setId ? (CollectionsSet) view : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CollectionsSet found = shelf(((ViewGroup) view).getChildAt(i), setId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static int setOf(CollectionsSet shelf) {
		try {
			// The id comes from the row's private mData field; a missing field or wrong type
			// throws here and is rethrown unchecked, so the test fails rather than getting a wrong
			// shelf.
			java.lang.reflect.Field data = CollectionsSet.class.getDeclaredField("mData");
			data.setAccessible(true);
			return ((com.elravo.mmandroid.data.SetData) data.get(shelf)).id;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// the spices gathered first, then the photos, each set tells of its own; the shelf is charged by a touch on its "Charge"
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void aGatheredSetOpensItsShelfAndChargingItTradesItsItemsForTheReward() throws Exception {
		ProgressSteps.startPastTutorial(host);
		// Artikul ids 111 to 115 complete the first set; its dialog is closed with the red button
		// so the second set's dialog is checked on its own.
		for (int artikulId = 111; artikulId <= 115; artikulId++) {
			give(artikulId);
		}
		host.settle(300);
		Dialog spices = ProgressSteps.top();
		assertTrue(host.describe(), spices instanceof CollectionGatheredDialog);
		spices.findViewById(R.id.bttn_red).performClick();
		host.settle(300);
		for (int artikulId = 101; artikulId <= 105; artikulId++) {
			give(artikulId);
		}
		host.settle(300);

		Dialog gathered = ProgressSteps.top();
		// Comparing with the first dialog proves a second gathered dialog was raised for the
		// photos set, not the spices one left on top.
		assertTrue(host.describe(), gathered instanceof CollectionGatheredDialog && gathered != spices);
		gathered.findViewById(R.id.bttn_blue).performClick();
		host.settle(300);
		Dialog window = ProgressSteps.top();
		assertTrue(host.describe(), window instanceof CollectionsWindow);

		// The closing checks expect exactly 50 more coins and experience, so the diamond purchase
		// in between must leave both untouched.
		int money = UserStorage.getMoney();
		int exp = UserStorage.getExp();
		// rows waits for the list's adapter and lays the list out; without that the list has no
		// child rows and shelf returns null.
		CollectionsSet photos = shelf(ProgressSteps.rows(host, window), 1);
		assertNotNull(host.describe(), photos);
		// its charge needs an item the player lacks, which the needs window offers
		photos.findViewById(R.id.needs_button).performClick();
		host.settle(300);
		Dialog needs = ProgressSteps.top();
		assertTrue(host.describe(), needs instanceof BuyPrerequisiteWindow);
		// Without layout every height is zero, and the check below could not tell an empty needs
		// list from an unmeasured one.
		host.layOut(needs);
		assertTrue(needs.findViewById(R.id.needs).getHeight() > 0);
		// "Buy all" names its total in diamonds and takes diamonds (the coins are checked after the charge)
		User.user_make_payment(2, 5);
		// Together with the payment this sets the diamonds so that the one-diamond purchase leaves
		// the 4 asserted after the confirmation.
		UserStorage.setRealMoneyPurchased(UserStorage.getRealMoney() + 5);
		needs.findViewById(R.id.bttn_buy_all).performClick();
		host.settle(300);
		assertTrue(host.describe(), host.describe().contains("Buy all for 1 diamond?"));
		ProgressSteps.top().findViewById(R.id.bttn_blue).performClick();
		host.settle(300);
		assertEquals(4, UserStorage.getRealMoney());
		// Both windows are closed and the collections window is reopened from the map's button, so
		// the shelf is read afresh after the purchase.
		needs.findViewById(R.id.bttn_close).performClick();
		window.findViewById(R.id.bttn_close).performClick();
		host.settle(300);
		host.current.findViewById(R.id.button_collections).performClick();
		host.settle(300);
		window = ProgressSteps.top();
		photos = shelf(ProgressSteps.rows(host, window), 1);
		WorldSteps.touchAtCentre(host, window, photos.findViewById(R.id.charge_bttn));
		host.settle(1000);
		// The charge's reward lands as map drops; only once they are all taken do the balances
		// below change.
		MapDropItemManager.takeAllDrop();
		host.settle(300);

		for (int artikulId = 101; artikulId <= 105; artikulId++) {
			assertEquals(0, InventoryStorage.getItemCnt(artikulId));
		}
		// One of item 150, and all five photos at zero, show the charge consumed the set exactly
		// once.
		assertEquals(1, InventoryStorage.getItemCnt(150));
		assertEquals(money + 50, UserStorage.getMoney());
		assertEquals(exp + 50, UserStorage.getExp());
	}
}
