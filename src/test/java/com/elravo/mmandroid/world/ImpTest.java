package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.InventoryWindow;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.imp.ImpManager;
import com.elravo.mmandroid.managers.imp.ImpMonsterSprite;
import com.elravo.mmandroid.testutil.Host;

import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.util.MathUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImpTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** Jobs 39 and 53: the imp bell used from the inventory puts the imp on the map; a tap spends its plank, drops the stage's coins and, the imp surviving the roll, moves it to stage 2; the tap goes no further. */
	@Test
	public void theImpBellCallsTheImpAndATapRewardsTheStage() throws Exception {
		WorldSteps.startPastTheTutorial(host);
		Activity map = host.current;
		WorldSteps.give(ImpManager.IMP_MONSTER_ITEM_ID, 1);
		WorldSteps.give(951, 1);

		map.findViewById(R.id.button_inventory).performClick();
		host.settle(1000);
		InventoryWindow inventory = WorldSteps.shown(InventoryWindow.class);
		inventory.onItemUse(null, InventoryStorage.getItem(ImpManager.IMP_MONSTER_ITEM_ID), null);
		host.settle(500);

		assertEquals(1, ImpManager.get().getStage());
		assertEquals(0, Artifact.artifact_count(ImpManager.IMP_MONSTER_ITEM_ID, true, 3));
		ImpMonsterSprite imp = ImpManager.get().getImp();
		assertTrue(imp.hasParent() && imp.isVisible());

		MapDropItemManager.removeAllDrop();
		// the kill roll comes out 63, above stage 1's chance (30): the imp runs on
		MathUtils.RANDOM.setSeed(1);
		imp.onAreaTouched(TouchEvent.obtain(imp.getX(), imp.getY(), TouchEvent.ACTION_DOWN, 0, null), 1, 1);
		// the tap is the imp's alone: the scene gives it to no room card beneath
		assertTrue(imp.onAreaTouched(TouchEvent.obtain(imp.getX(), imp.getY(), TouchEvent.ACTION_UP, 0, null), 1, 1));
		host.settle(500);

		assertEquals(0, Artifact.artifact_count(951, true, 3));
		assertTrue(MapDropItemManager.areItemsOnMap(MapDropItemManager.TYPE_MONEY));
		assertEquals(2, ImpManager.get().getStage());
		assertTrue(imp.hasParent());
	}
}
