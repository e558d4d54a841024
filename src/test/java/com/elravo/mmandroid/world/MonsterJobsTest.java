package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.components.MonsterDialog;
import com.elravo.mmandroid.components.NeedMoneyWindow;
import com.elravo.mmandroid.components.achiev.AchievStageCompleteWindow;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserAchievGoalData;
import com.elravo.mmandroid.dataex.UserEventGoalData;
import com.elravo.mmandroid.design.components.MapMonster;
import com.elravo.mmandroid.economy.StoreJobsTest;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.callmonsters.MonsterCallManager;
import com.elravo.mmandroid.testutil.Host;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MonsterJobsTest {
	/** The bat or the ghost (data.xml monsters 1, 2 on floor 1), whichever the generation placed. */
	private static MapMonster floorMonster() {
		MapMonster monster = MonsterStorage.gatMapMonsterById(1);
		return monster != null ? monster : MonsterStorage.gatMapMonsterById(2);
	}

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The start with the tutorial over, and the monsters and map objects placed the way the map's own loaders place them. */
	private void startPastTheTutorial() throws Exception {
		StoreJobsTest.forgetOpenWindows();
		host.start(8000);
		TutorialManager.getInstance().setStatus(-1);
		TutorialManager.getInstance().setInTutorial(false);
		MonsterStorage.loadSavedMonsters();
		MonsterStorage.updateMonsters(Monster.monster_generate(false, 0));
		MonsterStorage.putMonstersOnMap(false);
		MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersByLevel();
		host.settle(1000);
	}

	@Test
	public void aMonsterAndAMapObjectShowOnTheMap() throws Exception {
		startPastTheTutorial();

		MapMonster bat = floorMonster();
		assertTrue(bat.getAlreadyOnMap());
		assertTrue(bat.vc.mIcon.isVisible());
		assertTrue(MapArtefactData.MapArtefactStorage.getControllerByCode("Xmas_Tree") != null);
	}

	/** The bat banished with its item and energy meets the Builders' week's goal, whose Take hands on its compasses, and the Monster hunter's first stage. */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void banishingAMonsterSpendsItsEnergyAndItem() throws Exception {
		startPastTheTutorial();
		// the Builders' week (event 2, from level 2) on the amulet panel counts its goal from then on
		UserStorage.setLevel(2);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
				return UserEventGoalData.UserEventGoalStorage.get().itemByUniqueIndex(1) != null;
			}
		}, 20000);
		// the Builders' week and the Monster hunter count the bat (monster 1); where the map's random draw left it out, it is called as a bait item calls it
		if (MonsterStorage.gatMapMonsterById(1) == null) {
			MonsterCallManager.get().callMonster(1, 1);
		}
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return MonsterStorage.gatMapMonsterById(1) != null;
			}
		}, 20000);
		MapMonster bat = floorMonster();
		int need = bat.mMonsterData.getMonsterData().delNeeds.get(0).artikulId;
		HashMap<String, Object> gift = new HashMap<String, Object>();
		gift.put(InventoryCollection.KEY_ADD, Artifact.artifact_add(need, 1));
		new InventoryCollection(gift).addToInventory(true);
		int energy = UserStorage.getEnergy();

		bat.onClick(bat.vc);
		host.settle(500);
		Dialog window = ShadowDialog.getLatestDialog();
		assertTrue(window instanceof MonsterDialog);
		// the bat has no hit points: no instant kill, no hit point bar
		assertFalse(window.findViewById(R.id.buy_all).isShown() || window.findViewById(R.id.monster_hp_bar).isShown());
		window.findViewById(R.id.buy_close).performClick();
		host.settle(2000);

		assertEquals(energy - bat.mMonsterData.getMonsterData().needEnergy, UserStorage.getEnergy());
		assertEquals(0, Artifact.artifact_count(need, true, 3));
		assertFalse(window.isShowing());

		StoreJobsTest.press(StoreJobsTest.icon(host, "month"));
		host.settle(1000);
		Dialog builders = ShadowDialog.getLatestDialog();
		assertTrue(host.describe(), host.describe().contains("action_header: Builders' week\n"));
		// its goal, the bat banished, is the row it shows
		assertTrue(host.describe(), host.describe().contains("1/1"));
		WorldSteps.touchAtCentre(host, builders, builders.findViewById(R.id.take_button));
		MapDropItemManager.takeAllDrop();
		assertEquals(3, Artifact.artifact_count(4950, true, 3));
		// the bat's banish counted for the Monster hunter: its first stage's window comes
		assertTrue(WorldSteps.awaitShown(host, AchievStageCompleteWindow.class) != null);
		assertEquals(22, UserAchievGoalData.UserAchievGoalDataStorage.getInstance().itemByUniqueIndex(2).achiev_goal_id);
	}

	@Test
	public void withoutTheItemAndTheMoneyForItTheBanishSendsToTheBank() throws Exception {
		startPastTheTutorial();
		MapMonster bat = floorMonster();

		bat.onClick(bat.vc);
		host.settle(500);
		ShadowDialog.getLatestDialog().findViewById(R.id.buy_close).performClick();
		host.settle(500);

		assertTrue(ShadowDialog.getLatestDialog() instanceof NeedMoneyWindow);
		assertTrue(bat.getAlreadyOnMap());
			}
}
