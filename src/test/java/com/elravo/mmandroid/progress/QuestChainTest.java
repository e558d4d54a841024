package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elravo.mmandroid.commands.RewardQuestCommand;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.social.GiftsJobsTest;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestChainTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	// job 27: the reward of a quest starts the next quest of its chain
	@Test
	public void theRewardOfTheFirstQuestStartsTheQuestThatNeedsIt() throws Exception {
		GiftsJobsTest.startPastTutorial(host);
		Quest.check_quest_start();
		assertEquals(Quest.QUEST_STATUS_START, Quest.user_quest_get(1).status);
		assertNull(Quest.user_quest_get(2));

		Quest.quest_update_goal(Quest.QUEST_GOAL_ROOM, 1, 1);
		Quest.check_quest_fin(0, null);
		assertEquals(Quest.QUEST_STATUS_REWARD, Quest.user_quest_get(1).status);
		RewardQuestCommand.behavior(1);

		assertEquals(Quest.QUEST_STATUS_FIN, Quest.user_quest_get(1).status);
		assertNotNull(Quest.user_quest_get(2));
		assertEquals(Quest.QUEST_STATUS_START, Quest.user_quest_get(2).status);
		// the third quest waits for the second
		assertNull(Quest.user_quest_get(3));
	}
}
