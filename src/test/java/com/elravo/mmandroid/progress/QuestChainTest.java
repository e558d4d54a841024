/*
 * Drives a quest chain through the game's own UI. After the tutorial, quest 1 is started, opened
 * from its panel icon, skipped for premium currency in its window, and then rewarded by calling
 * the reward command directly. The test checks each status in turn (START, REWARD, FIN), that
 * quest 2 appears and starts only after that, and that quest 3 stays absent.
 */
package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.elravo.mmandroid.R;

import com.elravo.mmandroid.commands.RewardQuestCommand;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.social.GiftsJobsTest;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class QuestChainTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	// the reward of a quest starts the next quest of its chain; the first is skipped by a touch on its window's Skip
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void theRewardOfTheFirstQuestStartsTheQuestThatNeedsIt() throws Exception {
		GiftsJobsTest.startPastTutorial(host);
		Quest.check_quest_start();
		assertEquals(Quest.QUEST_STATUS_START, Quest.user_quest_get(1).status);
		assertNull(Quest.user_quest_get(2));

		// Gives enough premium currency to pay for the skip; the later check for 3 shows that this
		// skip costs two.
		UserStorage.setRealMoney(5);
		// Refreshes the quest panel so that quest 1's icon exists before the view search, and the
		// settle lets the posted work run.
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
		host.settle(300);
		QuestRewardTest.questIcon(host.current.getWindow().getDecorView()).performClick();
		host.settle(300);
		Dialog window = ProgressSteps.top();
		assertTrue(window instanceof QuestInfoWindow);
		// Touches the parent of the price label, the container that takes the tap, rather than the
		// label itself.
		WorldSteps.touchAtCentre(host, window, (View) window.findViewById(R.id.buy_for).getParent());
		assertEquals(3, UserStorage.getRealMoney());
		assertEquals(Quest.QUEST_STATUS_REWARD, Quest.user_quest_get(1).status);
		// The skip leaves the quest at REWARD, so the reward is applied here without a window tap;
		// this call is what starts quest 2.
		RewardQuestCommand.behavior(1);

		assertEquals(Quest.QUEST_STATUS_FIN, Quest.user_quest_get(1).status);
		assertNotNull(Quest.user_quest_get(2));
		assertEquals(Quest.QUEST_STATUS_START, Quest.user_quest_get(2).status);
		// the third quest waits for the second
		assertNull(Quest.user_quest_get(3));
	}
}
