/*
 * Opens the boss battle's invite window and touches its post button at its centre, checking only
 * that the window opened and then closed.
 */
package com.elravo.mmandroid.world;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BossBattleWindow;
import com.elravo.mmandroid.components.FriendsGiftWindow;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BossInviteTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The battle's invite window, which carries no gift, takes a touch on its Facebook post button and closes. */
	@Test
	public void theInviteWindowsPostButtonPostsWithoutAGift() throws Exception {
		startPastTheTutorial(host);
		buildTheBunker(host);
		BossBattleWindow battle = openTheBattle(host);

		battle.findViewById(R.id.boss_invite_btn).performClick();
		FriendsGiftWindow invite = awaitShown(host, FriendsGiftWindow.class);
		// A missing window fails here with this message rather than as an error at the touch.
		assertTrue("the invite button opens the friend chooser", invite != null);
		touchAtCentre(host, invite, invite.findViewById(R.id.postFB_button));
		assertFalse(invite.isShowing());
	}
}
