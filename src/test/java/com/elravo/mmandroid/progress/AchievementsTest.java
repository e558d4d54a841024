package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.progress.ProgressSteps.give;
import static com.elravo.mmandroid.progress.ProgressSteps.shelf;

import android.app.Dialog;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.commands.serverlogic.LevelData;
import com.elravo.mmandroid.components.CollectionsWindow;
import com.elravo.mmandroid.components.LevelUpDialog;
import com.elravo.mmandroid.components.achiev.AchievMapWindow;
import com.elravo.mmandroid.components.achiev.AchievWindow;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserAchievGoalData;
import com.elravo.mmandroid.integration.rate.Rate;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

	/** The adventure map of the content: its stages count charged collections. */
	private static final int ADVENTURE = 3;

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	// the achievements list shows each stage's prize item, and the stage's prize comes on the map; the rating prompt follows it
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void chargingACollectionReachesTheNextAdventureStageAndShowsTheAdventureMap() throws Exception {
		ProgressSteps.startPastTutorial(host);
		// the rating prompt comes from the third level
		UserStorage.setLevel(3);
		ProgressSteps.touchAtCentre(host.current.findViewById(R.id.button_achiev));
		host.settle(300);
		Dialog achievements = ProgressSteps.top();
		assertTrue(achievements instanceof AchievWindow);
		ProgressSteps.rows(host, achievements);
		host.settle(300);
		String rows = host.describe();
		assertTrue(rows, rows.contains("achiev_item_text_bonus_count: x1") && !rows.contains("notArtifact"));
		WorldSteps.touchAtCentre(host, achievements, achievements.findViewById(R.id.bttn_close));
		assertTrue(!achievements.isShowing());

		assertEquals(31, UserAchievGoalData.UserAchievGoalDataStorage.getInstance().itemByUniqueIndex(ADVENTURE).achiev_goal_id);

		// the photo album gathered, then charged from the window that tells of it
		give(160);
		for (int artikulId = 101; artikulId <= 105; artikulId++) {
			give(artikulId);
		}
		host.settle(300);
		ProgressSteps.top().findViewById(R.id.bttn_blue).performClick();
		host.settle(300);
		Dialog collections = ProgressSteps.top();
		assertTrue(collections instanceof CollectionsWindow);
		shelf(ProgressSteps.rows(host, collections)).findViewById(R.id.charge_onclick_bttn).performClick();
		host.settle(1000);
		MapDropItemManager.takeAllDrop();
		host.settle(300);
		collections.findViewById(R.id.bttn_close).performClick();
		assertEquals(32, UserAchievGoalData.UserAchievGoalDataStorage.getInstance().itemByUniqueIndex(ADVENTURE).achiev_goal_id);

		host.settle(5500);
		Dialog map = ProgressSteps.top();
		assertTrue(host.describe(), map instanceof AchievMapWindow);
		String shown = host.describe();
		assertTrue(shown, shown.contains("Stage 1"));
		// the prize (20 experience) taken 10 experience short of the fourth level shows that level's window
		UserStorage.doAddExp(LevelData.get_exp_on_level(3) - 10 - UserStorage.getExp());
		int money = UserStorage.getMoney();
		int exp = UserStorage.getExp();
		int compasses = InventoryStorage.getItemCnt(4950);
		map.findViewById(R.id.close_button).performClick();
		host.settle(300);
		// the stage's prize (a compass, 20 coins, 20 experience) drops on the map
		MapDropItemManager.takeAllDrop();
		host.settle(300);
		assertEquals(money + 20, UserStorage.getMoney());
		assertEquals(exp + 20, UserStorage.getExp());
		assertEquals(compasses + 1, InventoryStorage.getItemCnt(4950));

		// the map closed on the next goal, rating the game, offers the rating, held back while the level's window is open
		Dialog levelUp = WorldSteps.awaitShown(host, LevelUpDialog.class);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return !promptAsked();
			}
		}, 20000);
		assertTrue(!promptAsked());
		WorldSteps.touchAtCentre(host, levelUp, levelUp.findViewById(R.id.btn_share));
		// at the map's next showing (as its event opens it) the prompt still offers the bonus; "Rate" pays the server's AppRate bonus, 500 coins, once
		AchievCommand.showAdventureMap();
		map = WorldSteps.awaitShown(host, AchievMapWindow.class);
		WorldSteps.touchAtCentre(host, map, map.findViewById(R.id.close_button));
		Rate rate = WorldSteps.awaitShown(host, Rate.class);
		assertEquals("Rate it and get a bonus.", ((TextView) rate.findViewById(R.id.action_text)).getText().toString());
		money = UserStorage.getMoney();
		rate.findViewById(R.id.buy_button).performClick();
		host.settle(300);
		MapDropItemManager.takeAllDrop();
		host.settle(300);
		assertEquals(money + 500, UserStorage.getMoney());

		assertTrue(!map.isShowing());
		assertTrue(AchievCommand.listCompletedGoals.isEmpty());

		// the rating counts two seconds on: the map shows the stage after it, the third prize
		host.settle(7500);
		Dialog next = ProgressSteps.top();
		assertTrue(host.describe(), next instanceof AchievMapWindow && next != map);
		assertTrue(host.describe(), host.describe().contains("Prize 3"));

		// this stage's prize (20 experience again) taken a few experience short of the fifth level shows that level's window
		UserStorage.doAddExp(LevelData.get_exp_on_level(4) - 10 - UserStorage.getExp());
		WorldSteps.touchAtCentre(host, next, next.findViewById(R.id.close_button));
		levelUp = WorldSteps.awaitShown(host, LevelUpDialog.class);
		assertEquals("5", ((TextView) levelUp.findViewById(R.id.levelup_level_star)).getText().toString());
		WorldSteps.touchAtCentre(host, levelUp, levelUp.findViewById(R.id.btn_share));
		MapDropItemManager.takeAllDrop();
		ProgressSteps.assertStoredOnceDropsAreTaken(host);
	}

	/** Whether the rating prompt waits for the bonus answer; a prompt held back by an open window waits no more. */
	private static boolean promptAsked() {
		return ProgressSteps.staticFlag(Rate.class, "isShown");
	}
}
