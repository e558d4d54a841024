/*
 * Uses and buys content items the way the player meets them. Inventory tabs are opened from the
 * map's menu, items are found by the text on their cells, and store cards are found by building
 * each adapter view. The one test gives items with ProgressSteps.give, then uses the album and
 * checks that it is gone and that gold rose. It opens the windows of a chest and an egg, then buys
 * level-locked soup for diamonds. Teardown stops the host and ends the process.
 */
package com.elravo.mmandroid.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.economy.StoreJobsTest.*;
import static com.elravo.mmandroid.progress.ProgressSteps.give;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BuyItemWindow;
import com.elravo.mmandroid.components.InventoryWindow;
import com.elravo.mmandroid.components.RealChestWindow;
import com.elravo.mmandroid.components.StoreItem;
import com.elravo.mmandroid.components.StoreWindow;
import com.elravo.mmandroid.components.UnlockChestDialog;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.ui.widgets.ItemSlider;
import com.elravo.mmandroid.ui.widgets.ItemTabView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The items of the content's own rows, used and bought the way the player meets them. */
@RunWith(RobolectricTestRunner.class)
public class ContentItemsTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
		endProcess();
	}

	/** The inventory on the tab of that name, opened from the map's menu. */
	private Dialog inventory(Activity map, ItemTabView.ItemTab tab) throws Exception {
		map.findViewById(R.id.button_inventory).performClick();
		host.settle(1000);
		Dialog inventory = shown(InventoryWindow.class);
		ItemTabView tabs = (ItemTabView) inventory.findViewById(R.id.inventory_tabs);
		// A tab is matched by the ItemTab tag on its child view; if no child carries that tag, no
		// tab is clicked and the inventory stays on the tab it opened on.
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (tabs.getChildAt(i).getTag() == tab) {
				tabs.getChildAt(i).performClick();
			}
		}
		host.settle(500);
		return inventory;
	}

	/** The Use button of the inventory cell that shows that name. */
	private static View use(Dialog inventory, String name) {
		ArrayList<View> found = new ArrayList<View>();
		inventory.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			// Climbs from each view whose text matches until an ancestor holds a button_use,
			// stopping at the root, whose parent is not a View. The first match wins, so a name on
			// two cells gives the first cell's button.
			for (View p = v; p != null && p.getParent() instanceof View; p = (View) p.getParent()) {
				if (p.findViewById(R.id.button_use) != null) {
					return p.findViewById(R.id.button_use);
				}
			}
		}
		// An unknown name fails the test here rather than returning null.
		throw new AssertionError("no cell " + name);
	}

	/** The store's card of that name further down its list, as scrolling to it brings it. */
	private static StoreItem further(Dialog store, String name) {
		// Every adapter position is built with getView(i, null, grid) and searched, so a card that
		// is not yet on screen is found too; the card returned is not attached to the grid. Null
		// means no card has that name, which the caller asserts against.
		GridView grid = ((ItemSlider) store.findViewById(R.id.item_slider)).getGridView();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ArrayList<View> found = new ArrayList<View>();
			grid.getAdapter().getView(i, null, grid).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
			for (View v : found) {
				for (View p = v; p != null && p.getParent() instanceof View; p = (View) p.getParent()) {
					if (p instanceof StoreItem) {
						return (StoreItem) p;
					}
				}
			}
		}
		return null;
	}

	/** The album is used from the inventory; a treasure chest and an egg open their windows; food locked by level is opened for diamonds. */
	@Test
	public void contentItemsAreUsedAndOpened() throws Exception {
		Activity map = host.start(8000);
		skipTutorial();
		// Items are given before the inventory is opened; 150 is the album, whose count is checked
		// after use.
		give(150);
		give(10197);
		give(505);
		int gold = UserStorage.getMoney();

		Dialog inventory = inventory(map, ItemTabView.ItemTab.MISC);
		View button = use(inventory, "Photo album");
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		host.settle(1000);
		// The album's reward drops on the map; takeAllDrop picks it up, so the gold check sees it.
		MapDropItemManager.takeAllDrop();
		host.settle(300);
		assertEquals(0, InventoryStorage.getItemCnt(150));
		assertTrue(UserStorage.getMoney() > gold);

		// The inventory is opened again from the map for each chest, after the previous window has
		// been closed.
		inventory = inventory(map, ItemTabView.ItemTab.CHESTS);
		use(inventory, "Treasure chest").performClick();
		host.settle(1000);
		shown(RealChestWindow.class).dismiss();
		host.settle(300);
		inventory = inventory(map, ItemTabView.ItemTab.CHESTS);
		use(inventory, "Painted egg").performClick();
		host.settle(1000);
		Dialog egg = shown(UnlockChestDialog.class);
		// The egg's window is checked only for a visible btn_ask, then dismissed unused.
		assertEquals(View.VISIBLE, egg.findViewById(R.id.btn_ask).getVisibility());
		egg.dismiss();
		shown(InventoryWindow.class).dismiss();
		host.settle(300);

		// The balance is set to a known 10 diamonds, so the soup's cost can be read from the
		// result: 10 - 3 = 7, as asserted after the purchase.
		UserStorage.setRealMoney(10);
		map.findViewById(R.id.button_shop).performClick();
		host.settle(1000);
		Dialog store = shown(StoreWindow.class);
		click(store, ItemTabView.ItemTab.ENERGY);
		host.settle(300);
		StoreItem soup = further(store, "Hot soup");
		assertNotNull(host.describe(), soup);
		// The card's unlock button opens BuyItemWindow, and its bttn_blue confirms the purchase.
		press(soup.findViewById(R.id.unlock_bttn));
		host.settle(300);
		press(shown(BuyItemWindow.class).findViewById(R.id.bttn_blue));
		host.settle(1000);
		assertEquals(7, UserStorage.getRealMoney());
	}
}
