package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static com.elravo.mmandroid.world.WorldSteps.*;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BossBattleWindow;
import com.elravo.mmandroid.components.BossRewardWindow;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.BossData;
import com.elravo.mmandroid.dataex.UserBossData;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.WaitDialog;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.social.GiftsJobsTest;
import com.elravo.mmandroid.testutil.Host;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BossInstantKillTest {
	private final Host host = new Host();
	private final GiftsJobsTest.Device bob = new GiftsJobsTest.Device(host);

	@After
	public void tearDown() {
		host.stop();
	}


	/** A teammate wins the fight while the battle is open; the player's instant kill then fails and takes no diamonds. */
	@Test
	public void anInstantKillAfterATeammatesWinTakesNoDiamonds() throws Exception {
		startPastTheTutorial(host);
		buildTheBunker(host);
		UserStorage.setRealMoney(25);
		BossBattleWindow battle = openTheBattle(host);
		final UserBossData fight = UserBossData.UserBossStorage.get().all().iterator().next();
		final int[] answers = new int[1];
		final IHTTPCallback answered = new IHTTPCallback() {
			public void httpCallback(HashMap<String, Object> response) {
				answers[0]++;
			}
		};
		// Bob, on a device of his own, joins the fight from the boss wall and kills the boss at once
		asBob(new Runnable() {
			public void run() {
				NetworkProtocol.register("Bob", "Bob", "1", 1, answered);
			}
		}, answers, 1);
		asBob(new Runnable() {
			public void run() {
				NetworkProtocol.bossWallJoin(fight.bossId, 0, answered);
			}
		}, answers, 2);
		asBob(new Runnable() {
			public void run() {
				NetworkProtocol.bossHit(fight.bossId, BossData.BossStorage.get().getData(fight.tbossId), -1, 1000, 1, answered);
			}
		}, answers, 3);

		battle.findViewById(R.id.boss_instant_kill_btn).performClick();
		awaitShown(host, ConfirmWindow.class).findViewById(R.id.bttn_blue).performClick();
		awaitShown(host, BossRewardWindow.class);

		assertEquals(25, UserStorage.getRealMoney());
	}

	/** A request made the way the program makes it, from Bob's device, run until the server has answered it. */
	private void asBob(Runnable request, final int[] answers, final int answered) throws Exception {
		bob.run(request);
		// the answer in, and the wait Bob's request put on this screen gone with it
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return answers[0] >= answered && shown(WaitDialog.class) == null;
			}
		}, 20000);
		assertEquals(answered, answers[0]);
	}
}
