package com.elravo.mmandroid.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.QuestInfoWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The quest's hint arrow after the launcher is tapped over the open map: the new map screen shows the quest's hint, not the old one. */
@RunWith(RobolectricTestRunner.class)
public class HintArrowRelaunchTest extends MapScreenTest {

	@Test
	public void aQuestsGoalButtonDimsTheNewMapScreenAfterARelaunch() throws Exception {
		startPastTutorial();
		openTheKitchen();
		goal();
		HintArrowTest.find(host.current.getWindow().getDecorView()).performClick();

		Activity old = host.current;
		host.start(8000);
		assertTrue(host.current != old);
		goal();

		View overlay = HintArrowTest.find(host.current.getWindow().getDecorView());
		assertNotNull(host.describe(), overlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());
	}

	/** The third quest's window from the panel, and its "Goal" button. */
	private void goal() throws Exception {
		ViewGroup quests = (ViewGroup) host.current.findViewById(R.id.quest_holder);
		quests.getChildAt(2).findViewById(R.id.questIcon).performClick();
		host.settle(1000);
		Dialog quest = ShadowDialog.getLatestDialog();
		assertTrue(quest instanceof QuestInfoWindow);
		HintArrowTest.find(quest.getWindow().getDecorView(), "Goal").performClick();
		host.settle(1000);
	}
}
