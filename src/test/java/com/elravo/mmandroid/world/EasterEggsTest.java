/*
 * Gives the five Easter eggs plus one extra, opens the Easter event window, and opens an egg for
 * diamonds. It checks the diamonds, the egg count and the prize item. Then it collects the map's
 * drops and restarts to check that gold survives.
 */
package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.EventEaster;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.UnlockChestDialog;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.room.RoomPlayTest;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EasterEggsTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The Easter window counts the player's five eggs; a tapped egg opens for diamonds, on the first window of the start, and gives its prize. */
	@Test
	public void aTappedEggOpensForDiamondsAndGivesItsPrize() throws Exception {
		startPastTheTutorial(host);
		// Items 5993 to 5997 fill the five egg counters, and 5993 gets a second, so counter1 reads
		// 2 and counter5 reads 1.
		for (int egg = 5993; egg <= 5997; egg++)
			give(egg, 1);
		give(5993, 1);
		UserStorage.setRealMoney(10);
		// The count of 301 is taken before opening, to measure the prize.
		int teas = InventoryStorage.getItemCnt(301);
		// Event 16 is the Easter event, opened directly.
		EventMessageData easter = EventMessageData.EventMessageStorage.get().getData(16);
		EventMessageWindow.createAndOpenActionWindow(host.current, easter);
		host.settle(300);
		EventEaster window = shown(EventEaster.class);
		assertTrue("the easter event opens its window", window != null);
		assertEquals("2", text(window, R.id.egg_counter1));
		assertEquals("1", text(window, R.id.egg_counter5));

		window.findViewById(R.id.egg1).performClick();
		host.settle(300);
		UnlockChestDialog egg = shown(UnlockChestDialog.class);
		assertTrue("a tapped egg offers to open", egg != null);
		egg.findViewById(R.id.btn_buy).performClick();
		host.settle(1000);

		assertFalse(egg.isShowing());
		// Opening costs 3 diamonds: 10 goes to 7.
		assertEquals(7, UserStorage.getRealMoney());
		// The opened egg is used up: 5993 goes from 2 to 1.
		assertEquals(1, InventoryStorage.getItemCnt(5993));
		// The prize adds two of item 301.
		assertEquals(teas + 2, InventoryStorage.getItemCnt(301));

		// the panel's coins are the ones kept: the same after a restart
		MapDropItemManager.takeAllDrop();
		host.settle(500);
		// Gold is read after the drops are collected and settled, so the value after
		// RoomPlayTest.restart is compared to the same total.
		int money = UserStorage.getMoney();
		RoomPlayTest.restart(host);
		assertEquals(money, UserStorage.getMoney());
	}
}
