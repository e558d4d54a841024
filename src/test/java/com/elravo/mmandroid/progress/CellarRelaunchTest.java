package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.DailyBonusWindow;
import com.elravo.mmandroid.components.MarathonWindow;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.social.SocialPostJobsTest;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 31 after a relaunch in the same process: the game left on the cellar map starts on the house map with the day's bonus, its room names, side panels and quests. */
@RunWith(RobolectricTestRunner.class)
public class CellarRelaunchTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	// issue 46
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void aRelaunchAfterLeavingOnTheCellarMapGivesTheDaysBonus() throws Exception {
		ProgressSteps.startPastTutorial(host);
		ProgressSteps.enterTheCellar(host);
		int money = UserStorage.getMoney();
		// Back on the map exits; the day's bonus was last given yesterday
		host.current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(host.current.isFinishing());
		UserStorage.dailyBonusTime = 0;

		host.start(8000);
		WorldSteps.back(host, ProgressSteps.awaitWindow(host, MarathonWindow.class));
		WorldSteps.back(host, ProgressSteps.awaitWindow(host, DailyBonusWindow.class));
		MapDropItemManager.takeAllDrop();
		host.settle(300);

		assertTrue(UserStorage.getMoney() > money);
		assertEquals(SocialPostJobsTest.stored("money"), UserStorage.getMoney());
		assertEquals(String.valueOf(UserStorage.getMoney()), ((TextView) host.current.findViewById(R.id.money)).getText().toString());
		// experience after the relaunch reaches the room buttons of the maps it set up
		UserStorage.doAddExp(10);
		// the map shows its room names and this start's side panels; the newest quest opens its window
		assertTrue(host.describe().contains("Living room"));
		assertTrue(((ViewGroup) host.current.findViewById(R.id.amulet_panel)).getChildCount() > 0);
		ViewGroup quests = (ViewGroup) host.current.findViewById(R.id.quest_holder);
		ProgressSteps.touchAtCentre(quests.getChildAt(2).findViewById(R.id.questIcon));
		host.settle(1000);
		assertTrue(host.describe(), ShadowDialog.getLatestDialog() instanceof QuestInfoWindow && ShadowDialog.getLatestDialog().isShowing());
		// the elevator takes the player down to the cellar set up again on this start's scene
		WorldSteps.back(host, ShadowDialog.getLatestDialog());
		host.current.findViewById(R.id.elevator_button_main).performClick();
		host.current.findViewById(R.id.elevator_button2).performClick();
		host.settle(1000);
		assertTrue(LiquidStorage.isOnCellarMap() && host.describe().contains("Wine cellar"));
	}
}
