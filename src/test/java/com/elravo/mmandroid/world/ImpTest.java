package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.RoomButton;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.InventoryWindow;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.imp.ImpManager;
import com.elravo.mmandroid.managers.imp.ImpMonsterSprite;
import com.elravo.mmandroid.progress.ProgressSteps;
import com.elravo.mmandroid.room.RoomPlayTest;
import com.elravo.mmandroid.testutil.Host;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.util.MathUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ImpTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The imp bell used from the inventory puts the imp on the map; a tap spends its plank, drops the stage's coins and, the imp surviving the roll, moves it to stage 2; the tap goes no further. */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void theImpBellCallsTheImpAndATapRewardsTheStage() throws Exception {
		WorldSteps.startPastTheTutorial(host);
		WorldSteps.give(951, 1);
		ringTheBell(host);

		assertEquals(1, ImpManager.get().getStage());
		assertEquals(0, Artifact.artifact_count(ImpManager.IMP_MONSTER_ITEM_ID, true, 3));
		ImpMonsterSprite imp = ImpManager.get().getImp();
		assertTrue(imp.hasParent() && imp.isVisible());

		MapDropItemManager.removeAllDrop();
		int money = UserStorage.getMoney();
		int exp = UserStorage.getExp();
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

		// on a new map screen (the launcher over the open map) the imp runs again, and a touch on it
		// while it crosses a room card hits it, not the room
		WorldSteps.give(951, 5);
		host.start(8000);
		final Scene scene = GameObjectManager.get().getMapObject().getScene();
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return scene.getTouchAreas().contains(ImpManager.get().getImp());
			}
		}, 5000);
		imp = ImpManager.get().getImp();
		float[] at = RoomPlayTest.inside(RoomButton.roomButtons.get(0).shape);
		imp.pause();
		imp.setPosition(at[0] - imp.getWidth() / 2, at[1] - imp.getHeight() / 2);
		imp.resume();
		MathUtils.RANDOM.setSeed(1);
		Camera camera = GameObjectManager.get().getCamera();
		View surface = GameObjectManager.get().getRenderSurface();
		float x = (at[0] - camera.getMinX()) / camera.getWidth() * surface.getWidth(), y = (at[1] - camera.getMinY()) / camera.getHeight() * surface.getHeight();
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return ImpManager.get().getStage() != 2;
			}
		}, 3000);
		assertEquals(3, ImpManager.get().getStage());

		// stage 2 survived too (the same roll), stage 3 ends the imp; each hit pays its row's coins and
		// experience once, and the bell calls the imp again, in the cellar, where the hits pay silver and enlightenment
		hitUntilGone(host, imp);
		assertEquals(money + 120, UserStorage.getMoney());
		assertEquals(exp + 120, UserStorage.getExp());
		ProgressSteps.enterTheCellar(host);
		long silver = UserStorage.getMoneyManager().getSerebro();
		long enlight = UserStorage.getLevelManager().getEnlightExp();
		ringTheBell(host);
		assertEquals(1, ImpManager.get().getStage());
		hitUntilGone(host, imp);
		assertEquals(money + 120, UserStorage.getMoney());
		assertEquals(exp + 120, UserStorage.getExp());
		assertEquals(silver + 120, UserStorage.getMoneyManager().getSerebro());
		assertEquals(enlight + 120, UserStorage.getLevelManager().getEnlightExp());
		RoomPlayTest.restart(host);
		assertEquals(money + 120, UserStorage.getMoney());
		assertEquals(exp + 120, UserStorage.getExp());
		assertEquals(silver + 120, UserStorage.getMoneyManager().getSerebro());
		assertEquals(enlight + 120, UserStorage.getLevelManager().getEnlightExp());
		assertEquals(0, ImpManager.get().getStage());
	}

	/** The imp bell given and used from the inventory, whose window stays open. */
	public static void ringTheBell(Host host) throws Exception {
		WorldSteps.give(ImpManager.IMP_MONSTER_ITEM_ID, 1);
		host.current.findViewById(R.id.button_inventory).performClick();
		host.settle(1000);
		WorldSteps.shown(InventoryWindow.class).onItemUse(null, InventoryStorage.getItem(ImpManager.IMP_MONSTER_ITEM_ID), null);
		host.settle(500);
	}

	/** Taps the imp, each tap rolling 63, until it is gone, its drops picked up: three stages at most. */
	public static void hitUntilGone(Host host, ImpMonsterSprite imp) throws Exception {
		for (int i = 0; i < 3 && ImpManager.get().getStage() > 0; i++) {
			MathUtils.RANDOM.setSeed(1);
			imp.onAreaTouched(TouchEvent.obtain(imp.getX(), imp.getY(), TouchEvent.ACTION_DOWN, 0, null), 1, 1);
			imp.onAreaTouched(TouchEvent.obtain(imp.getX(), imp.getY(), TouchEvent.ACTION_UP, 0, null), 1, 1);
			host.settle(1000);
			MapDropItemManager.takeAllDrop();
		}
		assertEquals(0, ImpManager.get().getStage());
	}
}
