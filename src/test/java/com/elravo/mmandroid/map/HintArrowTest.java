/*
 * Checks a quest's "Goal" button. Past the tutorial with the kitchen opened, the test opens the
 * third quest's info window from the quest panel and presses its "Goal" button. It then expects
 * the quest window closed and a visible HintBackground overlay on the map, which a click turns
 * invisible. The two find helpers search a view tree depth first and are package-visible, so
 * HintArrowRelaunchTest uses them as well.
 */
package com.elravo.mmandroid.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.managers.questhint.HintBackground;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A quest's "Goal" button dims the map and points an arrow at the place to go; a tap puts it away. */
@RunWith(RobolectricTestRunner.class)
public class HintArrowTest extends MapScreenTest {

	@Test
	public void aQuestsGoalButtonPointsAtItsPlaceOnTheMap() throws Exception {
		startPastTutorial();
		openTheKitchen();
		ViewGroup quests = (ViewGroup) host.current.findViewById(R.id.quest_holder);
		quests.getChildAt(2).findViewById(R.id.questIcon).performClick();
		host.settle(1000);
		Dialog quest = ShadowDialog.getLatestDialog();
		assertTrue(quest instanceof QuestInfoWindow);

		Button goal = find(quest.getWindow().getDecorView(), "Goal");
		assertNotNull(host.describe(), goal);
		goal.performClick();
		host.settle(1000);

		assertTrue(!quest.isShowing());
		View overlay = find(host.current.getWindow().getDecorView());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		overlay.performClick();
		// The overlay hides on the click itself, with no settling, so its visibility changes at
		// once.
		assertEquals(View.INVISIBLE, overlay.getVisibility());
	}

	/**
	 * Searches depth first, children in index order; a Button matches only if its text equals the
	 * given text and it is shown. The first match wins, and null comes back when nothing matches.
	 */
	static Button find(View view, String text) {
		if (view instanceof Button && text.contentEquals(((Button) view).getText()) && view.isShown()) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first HintBackground found depth first, whatever its visibility, so the caller
	 * can check whether it is shown; it returns null if there is none.
	 */
	static View find(View view) {
		if (view instanceof HintBackground) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
