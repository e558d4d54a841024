package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import android.widget.ListView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.bosswall.BossWallWindow;
import com.elravo.mmandroid.components.BossBattleWindow;
import com.elravo.mmandroid.components.EventMessageWindowBossWall;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BossWallTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}


	/** "team" in the battle posts the fight to the boss wall, where the menu's expedition lists it among the player's invites; Back closes the expedition's window and the wall. */
	@Test
	public void theTeamButtonPostsTheFightOnTheBossWall() throws Exception {
		startPastTheTutorial(host);
		buildTheBunker(host);
		// the built bunker's message, closed before the bunker is tapped
		back(host, awaitShown(host, MessageBox.class));
		BossBattleWindow battle = openTheBattle(host);

		battle.findViewById(R.id.boss_team_btn).performClick();
		// the fight is posted once the server answers, which asks whether to go to the wall now: not yet
		back(host, awaitShown(host, MessageBox.class));
		battle.dismiss();
		UserStorage.setLevel(10);
		// before the wall's tutorial the expedition offers it in a window that Back closes
		host.current.findViewById(R.id.button_expedition).performClick();
		EventMessageWindowBossWall intro = awaitShown(host, EventMessageWindowBossWall.class);
		back(host, intro);
		assertFalse(intro.isShowing());
		LiquidStorage.setTutorBossWall(-1);
		host.current.findViewById(R.id.button_expedition).performClick();
		final BossWallWindow wall = awaitShown(host, BossWallWindow.class);
		assertTrue("the expedition opens the boss wall", wall != null);
		wall.findViewById(R.id.mybattles_tab_inactive).performClick();
		wall.findViewById(R.id.my_invites_button).performClick();
		final ListView list = (ListView) wall.findViewById(R.id.friendbattle_list);
		// the invites come from the server on a thread of their own; their rows are laid out at a later frame
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0 && wall.findViewById(R.id.friend_name) != null;
			}
		}, 20000);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Anna", text(wall, R.id.friend_name));
		assertEquals("Players: 1", text(wall, R.id.count));
		back(host, wall);
		assertFalse(wall.isShowing());
	}
}
