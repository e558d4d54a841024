package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;
import static com.elravo.mmandroid.progress.ProgressSteps.find;
import static com.elravo.mmandroid.progress.ProgressSteps.locked;
import static com.elravo.mmandroid.progress.ProgressSteps.touch;

import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.EventMessageWindowBossWall;
import com.elravo.mmandroid.components.tutorial.TutorHoleView;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BossWallTutorialTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** Waits for the next step after that one to be shown and to take touches; its overlay. */
	private View awaitStepAfter(final int step) throws Exception {
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				View view = TutorialManager.getInstance().getCurrentStep().tutorialView;
				return TutorialManager.getInstance().getStepNumber() != step && view != null && view.isShown() && !locked();
			}
		}, 15000);
		View view = TutorialManager.getInstance().getCurrentStep().tutorialView;
		assertTrue(host.describe(), TutorialManager.getInstance().getStepNumber() != step && view != null && view.isShown());
		return view;
	}

	/** The expedition on the map, and "Fight the boss", touched, in the boss wall's event window. */
	private void enterTheBattle() throws Exception {
		host.current.findViewById(R.id.button_expedition).performClick();
		host.settle(1000);
		EventMessageWindowBossWall event = shown(EventMessageWindowBossWall.class);
		assertTrue("the expedition offers the boss wall", event != null);
		touchAtCentre(host, event, event.findViewById(R.id.enter_battle));
		host.settle(700);
	}

	/** The boss wall's tutorial, from the expedition, played by touches through its sample posts to its end. */
	@Test
	public void theBossWallTutorialIsPlayedToItsEnd() throws Exception {
		startPastTheTutorial(host);
		UserStorage.setLevel(10);
		// the first battle asks for a name and an avatar
		enterTheBattle();
		register(host);

		enterTheBattle();
		assertTrue(TutorialManager.isBossWallTutorial());
		int step = 0;
		for (int steps = 0; steps < 13; steps++) {
			View overlay = awaitStepAfter(step);
			step = TutorialManager.getInstance().getStepNumber();
			View button = overlay.findViewById(R.id.tutor_bubble_button);
			touch(button != null && button.isShown() ? button : find(overlay, TutorHoleView.class));
			host.settle(500);
			if (LiquidStorage.getTutorBossWallStatus() == -1)
				break;
		}
		assertEquals(-1, LiquidStorage.getTutorBossWallStatus());
	}
}
