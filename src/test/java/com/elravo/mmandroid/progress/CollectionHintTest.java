package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elravo.mmandroid.commands.RewardQuestCommand;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.CollectionsWindow;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.components.roomui.QuestPanelIcon;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.managers.questhint.HintBackground;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The photos quest's goal to charge their collection leads there, and an arrow points at the set.
 * A class of its own: the quest panel is laid once a process, over the first map.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionHintTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void aChargeGoalsWhereButtonOpensItsCollectionWithTheHintArrow() throws Exception {
		ProgressSteps.startPastTutorial(host);
		Quest.check_quest_start();
		Quest.quest_update_goal(Quest.QUEST_GOAL_ROOM, 1, 1);
		Quest.check_quest_fin(0, null);
		RewardQuestCommand.behavior(1);
		Quest.quest_update_goal(Quest.QUEST_GOAL_ROOM, 755, 1);
		Quest.check_quest_fin(0, null);
		RewardQuestCommand.behavior(2);
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
		// the panel takes the new quest on a thread of its own
		final View panel = host.current.getWindow().getDecorView();
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return find(panel, 3) != null;
			}
		}, 5000);
		find(panel, 3).performClick();
		host.settle(300);

		Dialog quest = ProgressSteps.top();
		assertTrue(host.describe(), quest instanceof QuestInfoWindow);
		View where = find(quest.getWindow().getDecorView(), "Where?");
		assertNotNull(host.describe(), where);
		where.performClick();
		host.settle(1500);

		Dialog window = ProgressSteps.top();
		assertTrue(host.describe(), window instanceof CollectionsWindow);
		assertNotNull(find(window.getWindow().getDecorView(), null));
	}

	/** The quest panel's icon of a quest (its id), a shown button (its text), or the hint arrow's layer (null). */
	private static View find(View view, Object what) {
		if (what instanceof Integer ? view.getTag() instanceof QuestPanelIcon && ((QuestPanelIcon) view.getTag())._userQuestData.questId == (Integer) what
				: what instanceof String ? view instanceof Button && what.equals(((Button) view).getText().toString()) && view.isShown()
				: view instanceof HintBackground) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), what);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
