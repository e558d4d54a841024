/*
 * Wins a boss fight with the instant kill and takes the reward: the player is given 25 diamonds,
 * the kill costs 10, and touching Take grants item 503. The coins and experience read after the
 * drops are collected are compared with those read again after a restart.
 */
package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.BossRewardWindow;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.room.RoomPlayTest;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BossRewardTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}


	/** The instant kill for diamonds wins the fight, and the reward window's "Take", touched, grants the first place's loot. */
	@Test
	public void anInstantKillWinsAndTheRewardIsTaken() throws Exception {
		startPastTheTutorial(host);
		buildTheBunker(host);
		UserStorage.setRealMoney(25);
		BossRewardWindow reward = winTheBattle(host, openTheBattle(host));

		// The kill took 10 of the 25 diamonds.
		assertEquals(15, UserStorage.getRealMoney());
		assertTrue("the won fight shows its reward", reward != null);
		touchAtCentre(host, reward, reward.findViewById(R.id.take_button));
		// Time for the take to reach the server and the window to close.
		host.settle(1200);

		assertFalse(reward.isShowing());
		assertEquals(1, Artifact.artifact_count(503, true, 3));

		// the panel's coins and experience are the ones kept: the same after a restart
		MapDropItemManager.takeAllDrop();
		host.settle(500);
		// Read only after the drops are taken, so the values compared after the restart are the
		// kept ones.
		int money = UserStorage.getMoney();
		int exp = UserStorage.getExp();
		RoomPlayTest.restart(host);
		assertEquals(money, UserStorage.getMoney());
		assertEquals(exp, UserStorage.getExp());
	}
}
