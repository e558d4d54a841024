package com.elravo.mmandroid.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Phenomenon;
import com.elravo.mmandroid.components.FenomenRoomWindow;
import com.elravo.mmandroid.components.FinishRoomWindow;
import com.elravo.mmandroid.components.OpenRoomWindow;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.room.RoomPlayTest;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The fan bought for diamonds on a fogged room's card, or a round won in the fog, clears the fog for good, and the coins it brings are the ones kept. */
@RunWith(RobolectricTestRunner.class)
public class PhenomenonTest extends MapScreenTest {

	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void theFanBoughtOnTheCardClearsTheFogForGood() throws Exception {
		startPastTutorial();
		// the fog (level 3) drops on the living room, as a finished round drops it
		UserStorage.setLevel(3);
		RoomDataStorage.updateUserRoom(Phenomenon.phenomenon_drop(1, 100));
		UserStorage.doAddMoney(1, 100);
		UserStorage.doAddMoney(2, 5);
		host.settle(300);

		tapRoom(1);
		Dialog card = ShadowDialog.getLatestDialog();
		assertTrue(host.describe(), card instanceof FenomenRoomWindow);
		assertEquals("5 + 3", text(card, R.id.user_needs_energy_val));
		// the fan's price in diamonds, as its row sells it
		View fan = card.findViewById(R.id.room_needs_scroll_layout);
		assertEquals("3", ((TextView) fan.findViewById(R.id.user_items2_item1_price)).getText().toString());
		WorldSteps.touchAtCentre(host, card, card.findViewById(R.id.room_needs_button));
		// the fan is bought and used on the game's threads; the room's coins drop on the map at the end
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return MapDropItemManager.areItemsOnMap(MapDropItemManager.TYPE_MONEY);
			}
		}, 20000);
		MapDropItemManager.takeAllDrop();
		host.settle(500);
		// the fan's 3 diamonds paid, the room's 40 coins taken
		assertEquals(2, UserStorage.getRealMoney());
		assertEquals(140, UserStorage.getMoney());

		// the fog again, beaten in a round explored from its card, leaves the card at once; Phenomenon counts a
		// room's drops by the second of the real clock and drops no second fog in the same second, so this one waits for the next
		final long second = MiscFuncs.getSystemTime();
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return MiscFuncs.getSystemTime() != second;
			}
		}, 5000);
		RoomDataStorage.updateUserRoom(Phenomenon.phenomenon_drop(1, 100));
		host.settle(300);
		tapRoom(1);
		card = ShadowDialog.getLatestDialog();
		assertTrue(host.describe(), card instanceof FenomenRoomWindow);
		WorldSteps.touchAtCentre(host, card, card.findViewById(R.id.to_explore_bttn));
		RoomPlayTest.findAllItems(host, RoomPlayTest.roundStarted(host));
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() instanceof FinishRoomWindow && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 20000);
		WorldSteps.touchAtCentre(host, ShadowDialog.getLatestDialog(), ShadowDialog.getLatestDialog().findViewById(R.id.cancel_bttn));
		host.settle(3000);
		MapDropItemManager.takeAllDrop();
		host.settle(500);
		tapRoom(1);
		assertTrue(host.describe(), ShadowDialog.getLatestDialog() instanceof OpenRoomWindow);
		int money = UserStorage.getMoney();
		int exp = UserStorage.getExp();

		RoomPlayTest.restart(host);
		assertEquals(money, UserStorage.getMoney());
		assertEquals(exp, UserStorage.getExp());
		// the card after the restart is the open room's, without the fog
		RoomPlayTest.enterRoom(host, 1);
	}
}
