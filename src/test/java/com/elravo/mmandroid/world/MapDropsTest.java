/*
 * Builds the bottle straight through its create command, not through its window, then checks how
 * the build's bonus arrives: the experience is credited at once, while the coins only wait on the
 * map as drops until each money drop's coin gets a touch down and up. Each test runs on a fresh
 * Host that tearDown stops.
 */
package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elravo.mmandroid.components.roomui.DropItem;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.testutil.Host;

import java.util.ArrayList;
import java.util.HashMap;

import org.anddev.andengine.input.touch.TouchEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapDropsTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** Building the bottle drops its bonus (50 coins, 50 XP) on the map; the coins count once the player taps them. */
	@Test
	public void theCoinsABuildDropsArePickedUpByATap() throws Exception {
		WorldSteps.startPastTheTutorial(host);
		// The bottle's build spends two of item 951 and one of 952 (MapObjectJobsTest sees both
		// counts fall to 0), so these gifts make it affordable.
		WorldSteps.give(951, 2);
		WorldSteps.give(952, 1);
		// Clears drops left from the start so the areItemsOnMap checks below see only what the
		// build drops.
		MapDropItemManager.removeAllDrop();
		int money = UserStorage.getMoney();
		long exp = UserStorage.getExp();

		final MapArtefactData bottle = MapArtefactData.MapArtefactStorage.getMapArtefact("bottle", 0);
		// The listener passes the server's result to onSuccessMapObjectCreateCommand, the step
		// that places the built object and its drops, and returns true.
		bottle.doMapObjectCreateCommand(new MapArtefactData.OnSuccessCommandListener() {
			@Override
			public boolean onSuccessCommand(HashMap<String, Object> result) {
				bottle.onSuccessMapObjectCreateCommand(result);
				return true;
			}
		});
		host.settle(300);

		assertTrue(MapDropItemManager.areItemsOnMap(MapDropItemManager.TYPE_MONEY));
		assertTrue(MapDropItemManager.areItemsOnMap(MapDropItemManager.TYPE_EXP));
		assertEquals("the coins wait on the map", money, UserStorage.getMoney());
		assertEquals(exp + 50, UserStorage.getExp());
		// A copy of dropList is walked so that a pickup changing the list does not disturb the
		// loop.
		for (DropItem drop : new ArrayList<DropItem>(MapDropItemManager.dropList))
			if (drop.drop_type == MapDropItemManager.TYPE_MONEY) {
				// Down then up at the coin's own position make one tap; the settle after the loop
				// lets the pickups credit the money.
				drop.coin.onAreaTouched(TouchEvent.obtain(drop.coin.getX(), drop.coin.getY(), TouchEvent.ACTION_DOWN, 0, null), 1, 1);
				drop.coin.onAreaTouched(TouchEvent.obtain(drop.coin.getX(), drop.coin.getY(), TouchEvent.ACTION_UP, 0, null), 1, 1);
			}
		host.settle(300);

		assertEquals(money + 50, UserStorage.getMoney());
	}
}
