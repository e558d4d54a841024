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
import com.elravo.mmandroid.components.InventoryWindow;
import com.elravo.mmandroid.components.RealChestWindow;
import com.elravo.mmandroid.data.InventoryStorage;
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
		StringBuilder out = new StringBuilder();
		for (int slot : new int[] {R.id.item_first, R.id.item_second, R.id.item_third, R.id.item_fourth}) {
			out.append(((TextView) chest.findViewById(slot).findViewById(R.id.real_chest_item_title)).getText()).append(';');
		}
		return out.toString();
	}

	/** Job 41, issue 27: the treasure chest's window shows the four treasures its text names; its key opens them all. */
	@Test
	public void theChestShowsFourTreasuresAndItsKeyGivesThem() throws Exception {
		Activity map = host.start(8000);
		skipTutorial();
		give(10197);
		give(502);
		int chronos = InventoryStorage.getItemCnt(4857);
		int compasses = InventoryStorage.getItemCnt(4950);
		int clovers = InventoryStorage.getItemCnt(602);
		int honey = InventoryStorage.getItemCnt(303);

		map.findViewById(R.id.button_inventory).performClick();
		host.settle(1000);
		Dialog inventory = shown(InventoryWindow.class);
		ItemTabView tabs = (ItemTabView) inventory.findViewById(R.id.inventory_tabs);
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (tabs.getChildAt(i).getTag() == ItemTabView.ItemTab.CHESTS)
				tabs.getChildAt(i).performClick();
		host.settle(500);
		ArrayList<View> found = new ArrayList<View>();
		inventory.getWindow().getDecorView().findViewsWithText(found, "Treasure chest", View.FIND_VIEWS_WITH_TEXT);
		View cell = found.get(0);
		while (cell.findViewById(R.id.button_use) == null)
			cell = (View) cell.getParent();
		cell.findViewById(R.id.button_use).performClick();
		host.settle(1000);
		Dialog chest = shown(RealChestWindow.class);
		String text = ((TextView) chest.findViewById(R.id.real_chest_text)).getText().toString();
		assertTrue(text, text.contains("four treasures"));
		assertEquals("Chronometer;Clover;Compass;Honey;", treasures(chest));

		chest.findViewById(R.id.open_for_btn).performClick();
		host.settle(500);
		chest.findViewById(R.id.take_reward_btn).performClick();
		host.settle(1000);

		assertEquals(0, InventoryStorage.getItemCnt(10197));
		assertEquals(chronos + 2, InventoryStorage.getItemCnt(4857));
		assertEquals(clovers + 1, InventoryStorage.getItemCnt(602));
		assertEquals(compasses + 2, InventoryStorage.getItemCnt(4950));
		assertEquals(honey + 2, InventoryStorage.getItemCnt(303));
	}
}
