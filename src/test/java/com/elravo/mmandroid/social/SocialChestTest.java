/*
 * Raises the player to level 4 and checks the quests, which the assertions then find started, then
 * finishes the quest's goals and takes its reward so that the chest event becomes available.
 * Closing the chest's window leads to a sign-in, and the test waits until the stored diamonds have
 * grown by ten in all and the chest is no longer available.
 */
package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.QuestsCommands;
import com.elravo.mmandroid.commands.RewardQuestCommand;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.EventMessageSocialChest;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.testutil.Host;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A class of its own: the Facebook sign-in it makes would take the first sign-in reward FacebookJobsTest counts. */
@RunWith(RobolectricTestRunner.class)
public class SocialChestTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The Facebook quest skipped for diamonds leaves the Facebook chest; signing in from it gives its bonus once. */
	@Test
	public void theFacebookChestGivesItsBonusOnceOnSignIn() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		UserStorage.setLevel(4);
		Quest.check_quest_start();
		assertEquals(Quest.QUEST_STATUS_START, Quest.user_quest_get(1619).status);
		EventMessageData chest = EventMessageData.EventMessageStorage.get().getData(22);
		assertFalse("no chest before the quest", chest.getIsAvail());

		ArrayList<Integer> goal = new ArrayList<Integer>();
		goal.add(10);
		// The one goal value given is 10, and the test expects 1 under result in the answer.
		assertEquals(1, QuestsCommands.quest_goals_fin(1619, goal).get("result"));
		RewardQuestCommand.behavior(1619);
		assertEquals(Quest.QUEST_STATUS_FIN, Quest.user_quest_get(1619).status);
		assertTrue("the chest waits for the sign-in", chest.getIsAvail());

		EventMessageWindow.createAndOpenActionWindow(map, chest);
		host.settle(300);
		Dialog window = ShadowDialog.getLatestDialog();
		assertTrue(window instanceof EventMessageSocialChest);
		int gems = SocialPostJobsTest.stored("money_real");
		window.findViewById(R.id.close_button).performClick();
		// Polls in 50 ms steps, at most 60 of them, until the stored diamonds move off the figure
		// read before the close.
		for (int spent = 0; spent < 3000 && SocialPostJobsTest.stored("money_real") == gems; spent += 50)
			host.settle(50);
		// The poll stops at the first change, which may carry only one of the two payments the
		// assertion sums; the extra half second lets the rest land.
		host.settle(500);
		assertEquals("the first sign-in's diamonds and the chest's", gems + 10, SocialPostJobsTest.stored("money_real"));
		assertFalse("the chest is given once", chest.getIsAvail());
	}
}
