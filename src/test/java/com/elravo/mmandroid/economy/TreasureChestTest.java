/*
 * Drives the running game under Robolectric to buy two treasure chests in the store and open one
 * from the inventory. It then checks the four named treasures and the counts they add. It reuses
 * StoreJobsTest's helpers for tabs, presses, shown windows and texts. endProcess, called in
 * tearDown and before the restart, lets a second Host start like a new process, so the test can
 * check what the database kept.
 */
package com.elravo.mmandroid.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.economy.StoreJobsTest.*;
import static com.elravo.mmandroid.progress.ProgressSteps.give;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BonusItemInfoDialog;
import com.elravo.mmandroid.components.InventoryWindow;
import com.elravo.mmandroid.components.RealChestWindow;
import com.elravo.mmandroid.components.StoreWindow;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.ui.widgets.ItemTabView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreasureChestTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
		endProcess();
	}

	/** The treasure of each of the window's four slots. */
	private static String treasures(Dialog chest) {
		// Appends each slot's title and a ';' in order from first to fourth, giving one string for
		// a single comparison, for example "Chronometer;Clover;Compass;Honey;".
		StringBuilder out = new StringBuilder();
		for (int slot : new int[] {R.id.item_first, R.id.item_second, R.id.item_third, R.id.item_fourth}) {
			out.append(((TextView) chest.findViewById(slot).findViewById(R.id.real_chest_item_title)).getText()).append(';');
		}
		return out.toString();
	}

	/** Two treasure chests bought in the store show as two cells; a chest's window shows the four treasures its text names, its key opens them all and one chest is left; the panel's coins and diamonds are the ones kept. */
	@Test
	public void theChestShowsFourTreasuresAndItsKeyGivesThem() throws Exception {
		Activity map = host.start(8000);
		skipTutorial();
		// Type 2 adds to getRealMoney, as in the stopwatch test's wait for 6 diamonds. The counts
		// read below are baselines for the increases asserted after the chest opens.
		UserStorage.doAddMoney(2, 10);
		give(502);
		int chronos = InventoryStorage.getItemCnt(4857);
		int compasses = InventoryStorage.getItemCnt(4950);
		int clovers = InventoryStorage.getItemCnt(602);
		int honey = InventoryStorage.getItemCnt(303);

		map.findViewById(R.id.button_shop).performClick();
		host.settle(1000);
		Dialog store = shown(StoreWindow.class);
		click(store, ItemTabView.ItemTab.CHESTS);
		host.settle(300);
		// Each pass presses the card's Buy and then the confirm dialog's OK, waiting after each so
		// the purchase finishes before the next press.
		for (int i = 0; i < 2; i++) {
			press(storeItem(store, "Treasure chest").findViewById(R.id.buy_bttn));
			host.settle(300);
			press(shown(BonusItemInfoDialog.class).findViewById(R.id.bttn_ok));
			host.settle(1000);
		}
		// The store is closed so that the inventory opened from the map is the window that
		// chests() finds.
		store.dismiss();
		host.settle(300);

		assertEquals(2, chests(host, map));
		Dialog inventory = shown(InventoryWindow.class);
		ArrayList<View> found = new ArrayList<View>();
		inventory.getWindow().getDecorView().findViewsWithText(found, "Treasure chest", View.FIND_VIEWS_WITH_TEXT);
		// The first view with the chest's title sits inside a cell; climbing its parents until one
		// holds a Use button reaches that cell.
		View cell = found.get(0);
		while (cell.findViewById(R.id.button_use) == null)
			cell = (View) cell.getParent();
		cell.findViewById(R.id.button_use).performClick();
		host.settle(1000);
		Dialog chest = shown(RealChestWindow.class);
		String text = ((TextView) chest.findViewById(R.id.real_chest_text)).getText().toString();
		assertTrue(text, text.contains("four treasures"));
		assertEquals("Chronometer;Clover;Compass;Honey;", treasures(chest));

		// Open is pressed first and Take second, with a wait between them so the window can show
		// the reward before it is collected.
		chest.findViewById(R.id.open_for_btn).performClick();
		host.settle(500);
		chest.findViewById(R.id.take_reward_btn).performClick();
		host.settle(1000);

		assertEquals(1, InventoryStorage.getItemCnt(10197));
		assertEquals(chronos + 2, InventoryStorage.getItemCnt(4857));
		assertEquals(clovers + 1, InventoryStorage.getItemCnt(602));
		assertEquals(compasses + 2, InventoryStorage.getItemCnt(4950));
		assertEquals(honey + 2, InventoryStorage.getItemCnt(303));
		// One of the two chests is used up, so exactly one cell is left on the chests tab.
		assertEquals(1, chests(host, map));

		// the next process reads its inventory and money from the database
		int money = UserStorage.getMoney();
		// Money and diamonds are read after the chest is opened, so the restart must give back
		// exactly these values.
		int gems = UserStorage.getRealMoney();
		host.stop();
		endProcess();
		// Clearing the in-memory item map means the new Host's inventory can come only from the
		// database.
		InventoryStorage._itemsMap.clear();
		Host again = new Host();
		map = again.start(8000);
		assertEquals(money, UserStorage.getMoney());
		assertEquals(gems, UserStorage.getRealMoney());
		assertEquals(1, chests(again, map));
		again.stop();
	}

	/** The inventory opened from the map on its tab of chests: how many of its cells show a treasure chest. */
	private static int chests(Host host, Activity map) throws Exception {
		// Opens the inventory from the map on every call, switches to the chests tab, lays it out
		// and counts the cells whose texts contain the title.
		return cells(inventoryTab(host, map, ItemTabView.ItemTab.CHESTS), "Treasure chest");
	}
}
