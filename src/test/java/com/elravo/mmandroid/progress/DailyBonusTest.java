/*
 * Checks that the map's load, once the tutorial is passed and the player is at level two, opens
 * the daily bonus window and that taking its drops adds coins.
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
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.LevelUpDialog;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyBonusTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void theMapGivesTheDailyBonusOncePastTheTutorialAtLevelTwo() throws Exception {
		ProgressSteps.startPastTutorial(host);
		// Adding 120 experience lifts the player from level 1 to 2; dismissing the level-up window
		// it opens leaves the bonus window as the one on top later.
		UserStorage.doAddExp(120);
		host.settle(300);
		ProgressSteps.top().dismiss();
		// Coins are read after the level-up, so anything it brought is left out of the gain below.
		int money = UserStorage.getMoney();

		((MapActivity) host.current).onLoadComplete();
		host.settle(300);
		assertTrue(ProgressSteps.top() instanceof DailyBonusWindow);
		MapDropItemManager.takeAllDrop();
		host.settle(300);

		int gained = UserStorage.getMoney() - money;
		// Any sum from 50 through 100 passes, so no single bonus amount is fixed.
		assertTrue("gained " + gained, gained >= 50 && gained <= 100);
	}
}
