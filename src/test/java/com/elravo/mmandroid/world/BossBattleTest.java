/*
 * Checks one weapon hit in the boss battle against the server's state: after the start and the
 * bunker, the player gets two of item 901, hits once, and the test reads the HP and hit counters,
 * the item count and the energy.
 */
package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.BossBattleWindow;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BossBattleTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}


	/** A hit with a weapon spends it and its energy and takes the boss's HP down on the server; Back closes the battle. */
	@Test
	public void aWeaponHitLowersTheBossHp() throws Exception {
		startPastTheTutorial(host);
		buildTheBunker(host);
		// Two are given, so the single hit leaves one.
		give(901, 2);
		int energy = UserStorage.getEnergy();
		BossBattleWindow battle = openTheBattle(host);
		assertEquals("1000/1000", text(battle, R.id.boss_hp_count));

		battle.findViewById(R.id.boss_weapon_action).performClick();
		// Gives the hit's round trip to the server time to answer and update the counters.
		host.settle(1500);

		assertEquals("995/1000", text(battle, R.id.boss_hp_count));
		assertEquals("1/10", text(battle, R.id.boss_hit_count));
		assertEquals(1, Artifact.artifact_count(901, true, 3));
		assertEquals(energy - 2, UserStorage.getEnergy());
		back(host, battle);
		assertFalse(battle.isShowing());
	}
}
