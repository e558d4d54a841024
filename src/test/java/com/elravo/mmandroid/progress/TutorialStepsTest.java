package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.progress.ProgressSteps.*;

import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.FinishRoomWindow;
import com.elravo.mmandroid.components.LevelUpDialog;
import com.elravo.mmandroid.components.OpenRoomWindow;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.components.UnlockRoomWindow;
import com.elravo.mmandroid.components.tutorial.TutorBackground;
import com.elravo.mmandroid.components.tutorial.TutorHoleView;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialStepsTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	private static String bubble() {
		return ((TextView) overlay().findViewById(R.id.tutor_bubble_text)).getText().toString();
	}

	// the first start leads the new player from the welcome through the living room, its reward, level-up and quest, and the kitchen to the tutorial's end
	@Test
	public void theNewPlayerIsLedFromTheWelcomeThroughTheLivingRoomAndTheKitchenToTheEnd() throws Exception {
		host.start(8000);
		assertEquals(1, TutorialManager.getInstance().getStepNumber());
		awaitStep(host, 1);
		touch(overlay().findViewById(R.id.tutor_bubble_button));

		awaitStep(host, 2);
		assertEquals("Tap the living room.", bubble());
		touch(find(overlay(), TutorHoleView.class));
		// the living room is the new player's own: its window offers to explore it, with the step on it
		OpenRoomWindow card = awaitWindow(host, OpenRoomWindow.class);
		awaitStep(host, 3);
		assertSame(card.findViewById(R.id.root), overlay().getParent());
		touch(find(overlay(), TutorHoleView.class));

		// in the room: the magnifier, the compass, the flashlight, each where the step points
		for (int step = 4; step <= 6; step++) {
			awaitStep(host, step);
			touch(find(overlay(), TutorHoleView.class));
		}
		awaitStep(host, 7);
		touch(find(overlay(), TutorBackground.class));
		findTheOtherItems(host);

		// back on the map, the round's reward window carries the next step
		FinishRoomWindow reward = awaitWindow(host, FinishRoomWindow.class);
		awaitStep(host, 8);
		assertEquals("Well done! Here is your reward.", bubble());
		assertSame(reward.findViewById(R.id.root), overlay().getParent());
		touch(find(overlay(), TutorHoleView.class));

		// the room's experience raises the player to level 2; the level-up window carries the next step
		awaitWindow(host, LevelUpDialog.class);
		awaitStep(host, 9);
		assertEquals(2, UserStorage.getLevel());
		touch(find(overlay(), TutorHoleView.class));

		// the quest the living room finished shows its window back on the map; the player takes its reward
		QuestInfoWindow welcome = awaitWindow(host, QuestInfoWindow.class);
		assertEquals(1, welcome._questData.id.intValue());
		touch(welcome.findViewById(R.id.ok_button));

		// the kitchen, opened with the key the first room gave
		awaitStep(host, 10);
		assertEquals(Quest.QUEST_STATUS_FIN, Quest.user_quest_get(1).status);
		touch(find(overlay(), TutorHoleView.class));
		awaitWindow(host, UnlockRoomWindow.class);
		awaitStep(host, 11);
		touch(find(overlay(), TutorHoleView.class));
		awaitStep(host, 12);
		assertNotNull(RoomDataStorage.getUserRoom(755));
		touch(overlay().findViewById(R.id.tutor_bubble_button));

		// the first quest, from its icon
		awaitStep(host, 13);
		touch(find(overlay(), TutorHoleView.class));
		// the quest the first one started: the kitchen's
		assertEquals(2, awaitWindow(host, QuestInfoWindow.class)._questData.id.intValue());
		awaitStep(host, 14);
		touch(find(overlay(), TutorHoleView.class));

		// the kitchen's window, and its exploring
		awaitStep(host, 15);
		touch(find(overlay(), TutorHoleView.class));
		awaitWindow(host, OpenRoomWindow.class);
		awaitStep(host, 16);
		touch(find(overlay(), TutorHoleView.class));
		// the kitchen's round starts with its items to find
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return LiquidStorage.isOnRoom() && GameObjectManager.get().getRoomGameObj() != null
						&& !GameObjectManager.get().getRoomGameObj().roomItemFindList.getListRoomItemToFind().isEmpty();
			}
		}, 20000);
		findTheOtherItems(host);

		// the kitchen's reward window closes by the player's touch; back on the map the quest the kitchen finished shows, with the step on it
		touch(awaitWindow(host, FinishRoomWindow.class).findViewById(R.id.cancel_bttn));
		QuestInfoWindow quest = awaitWindow(host, QuestInfoWindow.class);
		awaitStep(host, 17);
		assertSame(quest.findViewById(R.id.root), overlay().getParent());
		touch(find(overlay(), TutorHoleView.class));

		// its reward taken, the last step ends the tutorial
		awaitStep(host, 18);
		assertEquals(Quest.QUEST_STATUS_FIN, Quest.user_quest_get(2).status);
		touch(overlay().findViewById(R.id.tutor_bubble_button));
		host.settle(500);
		assertEquals(-1, UserStorage.getTutorialStatus());
		assertTrue(!TutorialManager.getInstance().inTutorial());
	}
}
