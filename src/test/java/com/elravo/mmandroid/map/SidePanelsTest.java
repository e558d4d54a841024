package com.elravo.mmandroid.map;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.progress.ProgressSteps;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The side panels: the quest list, dragged to its last quest, opens that quest's window; the amulet panel lists its icons, dragged to the last one, which opens its window. */
@RunWith(RobolectricTestRunner.class)
public class SidePanelsTest extends MapScreenTest {

	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void theQuestListOpensAQuestsWindowAndTheAmuletPanelHasIcons() throws Exception {
		startPastTutorial();
		// what changes the panel's offers asks it to refresh
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
		final ViewGroup amulets = (ViewGroup) host.current.findViewById(R.id.amulet_panel);
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				// its icons laid out, the last one too
				return amulets.getChildCount() > 0 && amulets.getChildAt(amulets.getChildCount() - 1).getHeight() > 0;
			}
		}, 20000);

		assertTrue(amulets.getChildCount() > 0);
		// the player's finger drags the column up until it stops; its last icon then lies on the screen and takes a touch
		View scroll = host.current.findViewById(R.id.amulet_scroll);
		for (int i = 0; i < 10 && scroll.canScrollVertically(1); i++)
			WorldSteps.dragUp(host, scroll);
		View last = amulets.getChildAt(amulets.getChildCount() - 1);
		int[] at = new int[2];
		last.getLocationInWindow(at);
		assertTrue(last.getHeight() > 0 && at[1] + last.getHeight() <= 600);
		Dialog before = ShadowDialog.getLatestDialog();
		ProgressSteps.touchAtCentre(last);
		host.settle(1000);
		assertTrue(host.describe(), ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		host.settle(300);
		// opening the kitchen gives the first quest, and at level 4 the social ones with it
		UserStorage.setLevel(4);
		openTheKitchen();
		// the newest quest stands after the list's two placeholders, the first one last
		final ViewGroup quests = (ViewGroup) host.current.findViewById(R.id.quest_holder);
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return quests.getChildCount() > 4;
			}
		}, 20000);
		// the column is dragged up until it stops; its last icon takes a touch at its centre
		scroll = host.current.findViewById(R.id.quests_list);
		for (int i = 0; i < 10 && scroll.canScrollVertically(1); i++)
			WorldSteps.dragUp(host, scroll);
		ProgressSteps.touchAtCentre(quests.getChildAt(quests.getChildCount() - 1).findViewById(R.id.questIcon));
		host.settle(1000);

		assertTrue(host.describe(), ShadowDialog.getLatestDialog() instanceof QuestInfoWindow);
		assertTrue(host.describe().contains("Welcome home"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
