/*
 * Finishes quests by updating their room goals directly, then checks what each quest window shows
 * and what its OK gives. Quest 1's window is read for its title, reward labels and icons, and its
 * OK plus a pickup of map drops must add exactly the coins and experience it shows. Quest 2,
 * started by quest 1, must list one item reward and add that item to the inventory.
 */
package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import com.elravo.mmandroid.components.ItemOut;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestRewardTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The quest panel's icon: the view the player taps, tagged with its quest. */
	static View questIcon(View view) {
		// Matches on the tag's simple class name, so the tag's type need not be imported here. The
		// search is depth-first in child order and returns the first match, or null if there is
		// none, which the callers then dereference.
		if (view.getTag() != null && view.getTag().getClass().getSimpleName().equals("QuestPanelIcon")) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = questIcon(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void aFinishedQuestShowsItsWindowAndItsOkButtonGivesTheReward() throws Exception {
		ProgressSteps.startPastTutorial(host);
		Quest.check_quest_start();
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_USER_QUESTS);
		host.settle(300);
		assertEquals(Quest.QUEST_STATUS_START, Quest.user_quest_get(1).status);

		// The snapshots are taken after the start, so the later checks measure only what this
		// quest's reward adds.
		int money = UserStorage.getMoney();
		int exp = UserStorage.getExp();
		// Marks room goal 1 as done once, and check_quest_fin then lets the quest finish, so its
		// icon opens the window with the OK button and the reward.
		Quest.quest_update_goal(Quest.QUEST_GOAL_ROOM, 1, 1);
		Quest.check_quest_fin(0, null);
		questIcon(host.current.getWindow().getDecorView()).performClick();
		host.settle(300);

		Dialog window = ProgressSteps.top();
		assertTrue(window instanceof QuestInfoWindow);
		// describe gives a text dump of the shown UI, which is also passed as the failure message
		// so a mismatch shows what was on screen.
		String shown = host.describe();
		assertTrue(shown, shown.contains("Welcome home"));
		// each reward label stands by its own value
		assertTrue(shown, shown.contains("money: Coins\n  money_add: 50\n  experience: Experience\n  experience_add: 60"));
		// a gold quest pictures its coins and experience
		assertEquals(R.drawable.icon_coins, shadowOf(window.findViewById(R.id.icon_coins).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.tab_icon_exp, shadowOf(window.findViewById(R.id.icon_experience).getBackground()).getCreatedFromResId());
		window.findViewById(R.id.ok_button).performClick();
		host.settle(300);
		// The reward coins and experience arrive as map drops and count only once taken, so money
		// + 50 and exp + 60 hold only after this.
		MapDropItemManager.takeAllDrop();
		host.settle(300);

		assertEquals(Quest.QUEST_STATUS_FIN, Quest.user_quest_get(1).status);
		assertEquals(money + 50, UserStorage.getMoney());
		assertEquals(exp + 60, UserStorage.getExp());

		// the kitchen's quest, which the first started, lists in its finish window the compass its Take gives
		int compasses = InventoryStorage.getItemCnt(4950);
		Quest.quest_update_goal(Quest.QUEST_GOAL_ROOM, 755, 1);
		Quest.check_quest_fin(0, null);
		// Uses a touch at the icon's centre rather than performClick, and awaitWindow then waits
		// for the window of the given class to be shown.
		ProgressSteps.touchAtCentre(questIcon(host.current.getWindow().getDecorView()));
		QuestInfoWindow kitchen = ProgressSteps.awaitWindow(host, QuestInfoWindow.class);
		assertEquals(2, kitchen._questData.id.intValue());
		ViewGroup items = (ViewGroup) kitchen.findViewById(R.id.quest_reward_items_scroll);
		assertTrue(host.describe(), items.getChildCount() == 1 && items.getChildAt(0) instanceof ItemOut);
		WorldSteps.touchAtCentre(host, kitchen, kitchen.findViewById(R.id.ok_button));
		assertEquals(compasses + 1, InventoryStorage.getItemCnt(4950));
	}
}
