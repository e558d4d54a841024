/*
 * Plays the first room to its end so the player levels up, then places a monster on the map and
 * banishes it with the item it needs. It checks that the banish costs only the monster's energy
 * and that the level-up's energy maximum survives a restart. The finish and level-up windows are
 * awaited by polling ShadowDialog, and each click is followed by a settle so its effect appears.
 */
package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Monster;
import com.elravo.mmandroid.components.FinishRoomWindow;
import com.elravo.mmandroid.components.LevelUpDialog;
import com.elravo.mmandroid.components.MonsterDialog;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.design.components.MapMonster;
import com.elravo.mmandroid.room.RoomPlayTest;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LevelUpEnergyTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	// after the level-up that refills the energy, banishing a monster costs its energy only
	@Test
	public void aMonsterBanishedAfterALevelUpCostsItsEnergyOnly() throws Exception {
		ProgressSteps.startPastTutorial(host);
		RoomPlayTest.findAllItems(host, RoomPlayTest.enterRoom(host, 1));
		// Finding every item ends the round; the finish window may be slow to come, so up to 20
		// seconds are allowed.
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() instanceof FinishRoomWindow && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 20000);
		ProgressSteps.top().findViewById(R.id.cancel_bttn).performClick();
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() instanceof LevelUpDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 10000);
		// the level-up refills the energy to its new maximum
		assertEquals(UserStorage.getEnergyMax(), UserStorage.getEnergy());
		ProgressSteps.top().findViewById(R.id.btn_share).performClick();
		host.settle(1000);

		// a monster placed the way the map's loaders place them, and the item that banishes it
		MonsterStorage.loadSavedMonsters();
		MonsterStorage.updateMonsters(Monster.monster_generate(false, 0));
		MonsterStorage.putMonstersOnMap(false);
		host.settle(1000);
		MapMonster bat = MonsterStorage.gatMapMonsterById(1);
		// The bat is whichever of monster ids 1 and 2 was placed.
		if (bat == null) bat = MonsterStorage.gatMapMonsterById(2);
		int need = bat.mMonsterData.getMonsterData().delNeeds.get(0).artikulId;
		// Holding the first needed item means the banish needs no purchase, leaving energy as its
		// only cost.
		WorldSteps.give(need, 1);
		// Energy is read after the level-up refill and the item gift, so the difference checked
		// below is the banish alone.
		int energy = UserStorage.getEnergy();

		bat.onClick(bat.vc);
		host.settle(500);
		Dialog window = ShadowDialog.getLatestDialog();
		assertTrue(window instanceof MonsterDialog);
		// The monster dialog's buy_close button is the one pressed to banish; the two seconds let
		// its effect apply before energy is read.
		window.findViewById(R.id.buy_close).performClick();
		host.settle(2000);

		assertEquals(energy - bat.mMonsterData.getMonsterData().needEnergy, UserStorage.getEnergy());

		// the level-up's maximum is the one the next start keeps
		int max = UserStorage.getEnergyMax();
		RoomPlayTest.restart(host);
		assertEquals(max, UserStorage.getEnergyMax());
	}
}
