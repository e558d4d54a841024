/*
 * Opens the club's crypt window and picks its second boss, which builds the club with that boss.
 * It then wins that boss's battle and takes the reward. The window's visibility and text, the
 * finished-art map, the value from BossUtils and the reward item are each asserted.
 */
package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.bosses.BossUtils;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.BossRewardWindow;
import com.elravo.mmandroid.components.EventMessageCryptWindow;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptBossChoiceTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The club's crypt window offers its two bosses; choosing the second builds the club with that boss, whose beating is rewarded. */
	@Test
	public void theChosenBossIsTheClubsBoss() throws Exception {
		WorldSteps.startPastTheTutorial(host);

		WorldSteps.tap(host, "crypt_club");
		EventMessageCryptWindow window = WorldSteps.shown(EventMessageCryptWindow.class);
		assertTrue("the club opens its crypt window", window != null);
		// The boss choice is shown in the window's boss container.
		assertEquals(View.VISIBLE, window.findViewById(R.id.boss_container).getVisibility());
		assertEquals("Choose the boss you will face.", WorldSteps.text(window, R.id.action_text));
		window.findViewById(R.id.boss_btn_2).performClick();
		host.settle(1000);

		// Choosing closes the window by itself, without a dismiss.
		assertFalse(window.isShowing());
		assertTrue(MapArtefactData.MapArtefactStorage.completeMapArts.containsKey("crypt_club"));
		// After the second boss is chosen, getDance for the club at index 0 gives 8.
		assertEquals(8, BossUtils.getDance("crypt_club", 0));

		// the chosen boss, beaten by the instant kill, shows its reward, and its "Take" pays
		UserStorage.setRealMoney(25);
		// openTheBattle with the crypt's code, then winTheBattle, yields the reward window.
		BossRewardWindow reward = WorldSteps.winTheBattle(host, WorldSteps.openTheBattle(host, "crypt_club"));
		assertTrue("the won fight shows its reward", reward != null);
		// The take button is touched at its centre, as a finger would, rather than clicked.
		WorldSteps.touchAtCentre(host, reward, reward.findViewById(R.id.take_button));
		host.settle(1200);
		assertFalse(reward.isShowing());
		// The reward paid is one of item 501.
		assertEquals(1, Artifact.artifact_count(501, true, 3));
	}
}
