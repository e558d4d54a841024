package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.progress.ProgressSteps.give;
import static com.elravo.mmandroid.progress.ProgressSteps.shelf;

import android.app.Dialog;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.achiev.AchievMapWindow;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.integration.rate.Rate;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 75 (issue 28): the adventure map closed on its rating goal offers to rate the game, and rating pays the server's bonus. */
@RunWith(RobolectricTestRunner.class)
public class RateGameTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void closingTheAdventureMapOnTheRatingGoalOffersTheRatingAndItsBonus() throws Exception {
		ProgressSteps.startPastTutorial(host);
		// the prompt comes from the third level
		UserStorage.setLevel(3);

		// the photo album gathered and charged: the adventure's first stage is done and its next goal is to rate the game
		give(160);
		for (int artikulId = 101; artikulId <= 105; artikulId++)
			give(artikulId);
		host.settle(300);
		ProgressSteps.top().findViewById(R.id.bttn_blue).performClick();
		host.settle(300);
		Dialog collections = ProgressSteps.top();
		shelf(ProgressSteps.rows(host, collections)).findViewById(R.id.charge_onclick_bttn).performClick();
		host.settle(1000);
		collections.findViewById(R.id.bttn_close).performClick();
		host.settle(5500);
		Dialog map = ProgressSteps.top();
		assertTrue(host.describe(), map instanceof AchievMapWindow);
		map.findViewById(R.id.close_button).performClick();
		host.settle(1000);
		MapDropItemManager.takeAllDrop();
		host.settle(300);

		Dialog rate = ProgressSteps.top();
		assertTrue(host.describe(), rate instanceof Rate);
		int money = UserStorage.getMoney();
		rate.findViewById(R.id.buy_button).performClick();
		host.settle(300);
		MapDropItemManager.takeAllDrop();
		host.settle(300);
		// the server's AppRate bonus: 500 coins
		assertEquals(money + 500, UserStorage.getMoney());
	}
}
