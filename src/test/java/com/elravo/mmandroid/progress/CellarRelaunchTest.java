package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityThread;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.DailyBonusWindow;
import com.elravo.mmandroid.components.MarathonWindow;
import com.elravo.mmandroid.components.MonsterDialog;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.MonsterStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.design.components.MapMonster;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.imp.ImpManager;
import com.elravo.mmandroid.managers.imp.ImpMonsterSprite;
import com.elravo.mmandroid.social.SocialPostJobsTest;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.ImpTest;
import com.elravo.mmandroid.world.WorldSteps;

import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** After a relaunch in the same process, the game left on the cellar map starts on the house map with the day's bonus, its room names, side panels, quests, monsters and running imp, and the launcher over the open map keeps its windows opening. */
@RunWith(RobolectricTestRunner.class)
public class CellarRelaunchTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void aRelaunchAfterLeavingOnTheCellarMapGivesTheDaysBonus() throws Exception {
		ProgressSteps.startPastTutorial(host);
		ProgressSteps.enterTheCellar(host);
		// the imp bell rung in the cellar, the imp running through the relaunches below
		ImpTest.ringTheBell(host);
		WorldSteps.back(host, ShadowDialog.getLatestDialog());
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
		// the launcher again while the map is open (a reminder's tap) makes a new map screen; the old one goes after it
		Activity last = host.current;
		host.start(8000);
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnDestroy(last);
		// experience after the relaunch reaches the room buttons of the maps it set up
		UserStorage.doAddExp(10);
		// the map shows its room names and this start's side panels; the newest quest opens its window
		assertTrue(host.describe().contains("Living room"));
		assertTrue(((ViewGroup) host.current.findViewById(R.id.amulet_panel)).getChildCount() > 0);
		ViewGroup quests = (ViewGroup) host.current.findViewById(R.id.quest_holder);
		ProgressSteps.touchAtCentre(quests.getChildAt(2).findViewById(R.id.questIcon));
		host.settle(1000);
		assertTrue(host.describe(), ShadowDialog.getLatestDialog() instanceof QuestInfoWindow && ShadowDialog.getLatestDialog().isShowing());
		// a monster walks the house map of this start, and its touch opens its window
		WorldSteps.back(host, ShadowDialog.getLatestDialog());
		MapMonster bat = MonsterStorage.gatMapMonsterById(1);
		assertTrue(touchOpensItsWindow(bat != null ? bat : MonsterStorage.gatMapMonsterById(2)));
		// the elevator takes the player down to the cellar set up again on this start's scene, its monster with it
		WorldSteps.back(host, ShadowDialog.getLatestDialog());
		ProgressSteps.touchAtCentre(host.current.findViewById(R.id.elevator_button_main));
		host.settle(300);
		assertFalse(host.current.findViewById(R.id.elevator_button1).isEnabled());
		ProgressSteps.touchAtCentre(host.current.findViewById(R.id.elevator_button2));
		host.settle(1000);
		assertTrue(LiquidStorage.isOnCellarMap() && host.describe().contains("Wine cellar"));
		assertTrue(touchOpensItsWindow(MonsterStorage.gatMapMonsterById(4)));
		// the imp runs on this start's cellar, takes its hits to the end, and the bell calls it again
		WorldSteps.back(host, ShadowDialog.getLatestDialog());
		ImpMonsterSprite imp = ImpManager.get().getImp();
		assertTrue(imp.isVisible() && ((BaseGameActivity) host.current).getEngine().getScene().getTouchAreas().contains(imp));
		WorldSteps.give(951, 3);
		ImpTest.hitUntilGone(host, imp);
		ImpTest.ringTheBell(host);
		WorldSteps.back(host, ShadowDialog.getLatestDialog());
		assertEquals(1, ImpManager.get().getStage());
		assertTrue(((BaseGameActivity) host.current).getEngine().getScene().getTouchAreas().contains(ImpManager.get().getImp()));
	}

	/** The player's finger on the monster, whose touch area is on the scene the map shows. */
	private boolean touchOpensItsWindow(MapMonster monster) throws Exception {
		assertTrue(((BaseGameActivity) host.current).getEngine().getScene().getTouchAreas().contains(monster.vc.mClip));
		monster.vc.mClip.onAreaTouched(TouchEvent.obtain(1, 1, TouchEvent.ACTION_DOWN, 0, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)), 1, 1);
		monster.vc.mClip.onAreaTouched(TouchEvent.obtain(1, 1, TouchEvent.ACTION_UP, 0, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0)), 1, 1);
		host.settle(500);
		return ShadowDialog.getLatestDialog() instanceof MonsterDialog && ShadowDialog.getLatestDialog().isShowing();
	}
}
