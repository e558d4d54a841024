package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.FinishRoomWindow;
import com.elravo.mmandroid.components.LevelUpDialog;
import com.elravo.mmandroid.components.OpenRoomWindow;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.components.UnlockRoomWindow;
import com.elravo.mmandroid.components.roomui.RoomItem;
import com.elravo.mmandroid.components.tutorial.TutorBackground;
import com.elravo.mmandroid.components.tutorial.TutorHoleView;
import com.elravo.mmandroid.components.tutorial.TutorialAction;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.RoomGameObject;
import com.elravo.mmandroid.testutil.Host;

import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TutorialStepsTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The player's finger on a view: the tutorial acts on the touch going down. */
	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static View find(View view, Class<?> type) {
		if (type.isInstance(view) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The current step's overlay, shown. */
	private static View overlay() {
		View view = TutorialManager.getInstance().getCurrentStep().tutorialView;
		assertNotNull(view);
		assertTrue(view.isShown());
		return view;
	}

	private static String bubble() {
		return ((TextView) overlay().findViewById(R.id.tutor_bubble_text)).getText().toString();
	}

	/** Waits for the step to be shown, and for the tutorial to take touches again (it pauses after each). */
	private void awaitStep(final int number) throws Exception {
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				View view = TutorialManager.getInstance().getCurrentStep().tutorialView;
				return TutorialManager.getInstance().getStepNumber() == number && view != null && view.isShown() && !locked();
			}
		}, 15000);
		assertEquals(host.describe(), number, TutorialManager.getInstance().getStepNumber());
	}

	private static boolean locked() {
		try {
			Field lock = TutorialAction.class.getDeclaredField("lock");
			lock.setAccessible(true);
			return lock.getBoolean(null);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Waits for a window of the type over the map; the map loses the focus to it, as the system does. */
	private <T extends Dialog> T awaitWindow(final Class<T> type) throws Exception {
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				Dialog window = ShadowDialog.getLatestDialog();
				return type.isInstance(window) && window.isShowing();
			}
		}, 20000);
		Dialog window = ShadowDialog.getLatestDialog();
		assertTrue(String.valueOf(window), type.isInstance(window));
		host.current.onWindowFocusChanged(false);
		return type.cast(window);
	}

	/** Taps each hidden item still to find in the room's scene. */
	private void findTheOtherItems() throws Exception {
		RoomGameObject room = GameObjectManager.get().getRoomGameObj();
		Scene scene = GameObjectManager.get().getRoomScene();
		while (!room.roomItemFindList.getListRoomItemToFind().isEmpty()) {
			RoomItem item = room.roomItemFindList.getListRoomItemToFind().get(0);
			float[] at = item.touchAreaRect.convertLocalToSceneCoordinates(item.touchAreaRect.getWidth() / 2, item.touchAreaRect.getHeight() / 2);
			scene.onSceneTouchEvent(TouchEvent.obtain(at[0], at[1], TouchEvent.ACTION_DOWN, 0, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0)));
			scene.onSceneTouchEvent(TouchEvent.obtain(at[0], at[1], TouchEvent.ACTION_UP, 0, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, at[0], at[1], 0)));
			host.settle(200);
		}
	}

	// job 30: the first start leads the new player from the welcome through the living room, its reward, level-up and quest, and the kitchen to the tutorial's end
	@Test
	public void theNewPlayerIsLedFromTheWelcomeThroughTheLivingRoomAndTheKitchenToTheEnd() throws Exception {
		host.start(8000);
		assertEquals(1, TutorialManager.getInstance().getStepNumber());
		awaitStep(1);
		touch(overlay().findViewById(R.id.tutor_bubble_button));

		awaitStep(2);
		assertEquals("Tap the living room.", bubble());
		touch(find(overlay(), TutorHoleView.class));
		// the living room is the new player's own: its window offers to explore it, with the step on it
		OpenRoomWindow card = awaitWindow(OpenRoomWindow.class);
		awaitStep(3);
		assertSame(card.findViewById(R.id.root), overlay().getParent());
		touch(find(overlay(), TutorHoleView.class));

		// in the room: the magnifier, the compass, the flashlight, each where the step points
		for (int step = 4; step <= 6; step++) {
			awaitStep(step);
			touch(find(overlay(), TutorHoleView.class));
		}
		awaitStep(7);
		touch(find(overlay(), TutorBackground.class));
		findTheOtherItems();

		// back on the map, the round's reward window carries the next step
		FinishRoomWindow reward = awaitWindow(FinishRoomWindow.class);
		awaitStep(8);
		assertEquals("Well done! Here is your reward.", bubble());
		assertSame(reward.findViewById(R.id.root), overlay().getParent());
		touch(find(overlay(), TutorHoleView.class));

		// the room's experience raises the player to level 2; the level-up window carries the next step
		awaitWindow(LevelUpDialog.class);
		awaitStep(9);
		assertEquals(2, UserStorage.getLevel());
		touch(find(overlay(), TutorHoleView.class));

		// the quest the living room finished shows its window back on the map; the player takes its reward
		QuestInfoWindow welcome = awaitWindow(QuestInfoWindow.class);
		assertEquals(1, welcome._questData.id.intValue());
		touch(welcome.findViewById(R.id.ok_button));

		// the kitchen, opened with the key the first room gave
		awaitStep(10);
		assertEquals(Quest.QUEST_STATUS_FIN, Quest.user_quest_get(1).status);
		touch(find(overlay(), TutorHoleView.class));
		awaitWindow(UnlockRoomWindow.class);
		awaitStep(11);
		touch(find(overlay(), TutorHoleView.class));
		awaitStep(12);
		assertNotNull(RoomDataStorage.getUserRoom(755));
		touch(overlay().findViewById(R.id.tutor_bubble_button));

		// the first quest, from its icon
		awaitStep(13);
		touch(find(overlay(), TutorHoleView.class));
		// the quest the first one started: the kitchen's
		assertEquals(2, awaitWindow(QuestInfoWindow.class)._questData.id.intValue());
		awaitStep(14);
		touch(find(overlay(), TutorHoleView.class));

		// the kitchen's window, and its exploring
		awaitStep(15);
		touch(find(overlay(), TutorHoleView.class));
		awaitWindow(OpenRoomWindow.class);
		awaitStep(16);
		touch(find(overlay(), TutorHoleView.class));
		// the kitchen's round starts with its items to find
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return LiquidStorage.isOnRoom() && GameObjectManager.get().getRoomGameObj() != null
						&& !GameObjectManager.get().getRoomGameObj().roomItemFindList.getListRoomItemToFind().isEmpty();
			}
		}, 20000);
		findTheOtherItems();

		// the kitchen's reward window closes by the player's touch; back on the map the quest the kitchen finished shows, with the step on it
		touch(awaitWindow(FinishRoomWindow.class).findViewById(R.id.cancel_bttn));
		QuestInfoWindow quest = awaitWindow(QuestInfoWindow.class);
		awaitStep(17);
		assertSame(quest.findViewById(R.id.root), overlay().getParent());
		touch(find(overlay(), TutorHoleView.class));

		// its reward taken, the last step ends the tutorial
		awaitStep(18);
		assertEquals(Quest.QUEST_STATUS_FIN, Quest.user_quest_get(2).status);
		touch(overlay().findViewById(R.id.tutor_bubble_button));
		host.settle(500);
		assertEquals(-1, UserStorage.getTutorialStatus());
		assertTrue(!TutorialManager.getInstance().inTutorial());
	}
}
