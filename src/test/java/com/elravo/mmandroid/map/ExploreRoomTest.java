package com.elravo.mmandroid.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.OpenRoomWindow;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.contextsale.InstrumentUseStorage;
import com.elravo.mmandroid.managers.contextsale.RememberWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** An open room's card, and entering the room from it; a spent pack offered again on the way in. */
@RunWith(RobolectricTestRunner.class)
public class ExploreRoomTest extends MapScreenTest {

	private static final int LIVING_ROOM = 1;

	@Test
	public void exploringAnOpenRoomStartsItsRoundWithItsItemsToFind() throws Exception {
		startPastTutorial();
		// before any room the map shows one menu bar and none of the room's views
		assertEquals(View.VISIBLE, host.current.findViewById(R.id.menu_panel).getVisibility());
		assertEquals(View.GONE, host.current.findViewById(R.id.menu_panel_hd).getVisibility());
		for (int id : new int[] {R.id.room_item_find_list, R.id.instruments_list, R.id.room_find_layout, R.id.room_button_exit_container}) {
			assertEquals(View.GONE, host.current.findViewById(id).getVisibility());
		}

		// compasses used thirty times and none left, the pack is offered before the round, for diamonds
		for (int i = 0; i < 30; i++) {
			InstrumentUseStorage.get().instrumentUsed(4950);
		}
		User.user_make_payment(2, 10);
		UserStorage.setRealMoneyPurchased(UserStorage.getRealMoney() + 10);
		int money = UserStorage.getMoney();

		tapRoom(LIVING_ROOM);
		Dialog card = ShadowDialog.getLatestDialog();
		assertTrue(card instanceof OpenRoomWindow);
		assertEquals("5", text(card, R.id.user_needs_energy_val));
		card.findViewById(R.id.to_explore_bttn).performClick();
		host.settle(300);
		Dialog remember = ShadowDialog.getLatestDialog();
		assertTrue(host.describe(), remember instanceof RememberWindow);
		remember.findViewById(R.id.ok_button).performClick();
		host.settle(300);
		assertTrue(host.describe(), host.describe().contains("Buy all for 8 diamonds?"));
		ShadowDialog.getLatestDialog().findViewById(R.id.bttn_blue).performClick();
		host.settle(2000);
		assertEquals(2, UserStorage.getRealMoney());
		assertEquals(money, UserStorage.getMoney());
		assertEquals(5, InventoryStorage.getItemCnt(4950));

		assertTrue(LiquidStorage.isOnRoom());
		assertEquals(25, UserStorage.getEnergy());
		String screen = host.describe();
		// the list of items to find names some of the room's items (picked at random)
		assertTrue(screen, screen.contains("room_finded_items: Find:"));
		assertTrue(screen, screen.split("\n  text: ").length > 2);
		assertTrue(screen, screen.contains("[button] room_button_exit: Exit"));
		// the map's panels, the mini-actions one among them, are put away
		assertEquals(View.GONE, host.current.findViewById(R.id.miniaction_panel).getVisibility());
	}
}
