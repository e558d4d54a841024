/*
 * Raises the level twice. First it adds 120 experience directly and checks the level-up window's
 * text, layout and OK button. Then it sends a gift message through GameServer and the statistics
 * post. After the second rise it checks that memory and the map panel match the database.
 */
package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.components.CollectionsWindow;
import com.elravo.mmandroid.components.DailyBonusWindow;
import com.elravo.mmandroid.components.achiev.AchievWindow;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.ActionMessageWindow;
import com.elravo.mmandroid.components.LevelUpDialog;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LevelUpTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	// the level stands beside "You reached level" and a touch on OK closes the window
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void experienceFromTheServerRaisesTheLevelAndShowsTheLevelUpWindow() throws Exception {
		ProgressSteps.startPastTutorial(host);

		UserStorage.doAddExp(120);
		host.settle(500);

		assertEquals(2, UserStorage.getLevel());
		// Experience is cumulative: the level rises to 2 while the total stays 120 rather than
		// restarting from zero.
		assertEquals(120, UserStorage.getExp());
		assertTrue(ProgressSteps.top() instanceof LevelUpDialog);
		LevelUpDialog window = (LevelUpDialog) ProgressSteps.top();
		assertTrue(host.describe(), host.describe().contains("levelup_reach_level_text: You reached level\n  levelup_level_star: 2"));
		View ok = window.findViewById(R.id.btn_share);
		// The window is laid out first so the positions and sizes below are real; views that are
		// not laid out report zero width.
		host.layOut(window);
		// "Your reward:" ends short of "New level!!" beside it
		int[] reward = new int[2], title = new int[2];
		window.findViewById(R.id.stats_got_reward_text).getLocationInWindow(reward);
		window.findViewById(R.id.txt_levelup_text).getLocationInWindow(title);
		// The reward text's left edge plus its width must fall strictly short of the title's left
		// edge, so the two never overlap.
		assertTrue(reward[0] + window.findViewById(R.id.stats_got_reward_text).getWidth() < title[0]);
		// The OK button must be at least as wide as tall; on failure the message gives its size.
		assertTrue(ok.getWidth() + "x" + ok.getHeight(), ok.getWidth() >= ok.getHeight());
		// The touch goes through the window's own touch handling, and the window must be closed
		// afterwards.
		WorldSteps.touchAtCentre(host, window, ok);
		assertTrue(!window.isShowing());

		// the server's gift message, taken, passes level 2 too (its bonus 62 adds 200) with the
		// level's window, and the panel and memory then hold what the database keeps
		GameServer.sendActions(new JSONObject().put("action", StatProtocol.ACTION_SHOW_MESSAGE).put("text", "A gift for you").put("text1", "Take").put("bonus_id", 62));
		// The queued action reaches the client through the statistics post started here;
		// awaitShown then waits for its message window.
		StatProtocol.getInstance().sendStatisticsPostTime(1);
		ActionMessageWindow message = WorldSteps.awaitShown(host, ActionMessageWindow.class);
		WorldSteps.touchAtCentre(host, message, message.findViewById(R.id.bttn_blue));
		window = WorldSteps.awaitShown(host, LevelUpDialog.class);
		WorldSteps.touchAtCentre(host, window, window.findViewById(R.id.btn_share));
		// The gift's 200 on top of the 120 already held lifts the level from 2 to 3.
		assertEquals(3, UserStorage.getLevel());
		ProgressSteps.assertStoredOnceDropsAreTaken(host);
	}
}
