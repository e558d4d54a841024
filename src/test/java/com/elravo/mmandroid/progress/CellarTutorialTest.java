package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.FinishRoomWindow;
import com.elravo.mmandroid.components.OpenRoomWindow;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.components.UnlockRoomWindow;
import com.elravo.mmandroid.components.roomui.RoomItem;
import com.elravo.mmandroid.components.tutorial.TutorBackground;
import com.elravo.mmandroid.components.tutorial.TutorHoleView;
import com.elravo.mmandroid.components.tutorial.TutorialAction;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.RoomGameObject;
import com.elravo.mmandroid.social.ConfirmWindow;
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
public class CellarTutorialTest {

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

	// job 30 (cellar): access to the cellar bought in the elevator starts the cellar tutorial, which leads the player
	// through the quest it starts, the round in the garage and that quest's end to its own end
	@Test
	public void theBoughtCellarLeadsThroughItsTutorialToTheEnd() throws Exception {
		ProgressSteps.startPastTutorial(host);
		UserStorage.setLevel(7);
		UserStorage.setRealMoney(60);
		host.current.findViewById(R.id.elevator_button_main).performClick();
		host.current.findViewById(R.id.elevator_button2).performClick();
		host.settle(500);
		// "Unlock", then the purchase confirmed
		awaitWindow(ConfirmWindow.class).findViewById(R.id.bttn_red).performClick();
		host.settle(500);
		awaitWindow(ConfirmWindow.class).findViewById(R.id.bttn_blue).performClick();
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return LiquidStorage.isOnCellarMap();
			}
		}, 20000);
		assertEquals(10, UserStorage.getRealMoney());
		assertEquals(Quest.QUEST_STATUS_FIN, Quest.user_quest_get(1645).status);

		// the cellar's welcome, and the quest it starts, from its icon
		awaitStep(1);
		touch(overlay().findViewById(R.id.tutor_bubble_button));
		awaitStep(2);
		touch(find(overlay(), TutorHoleView.class));
		assertEquals(1671, awaitWindow(QuestInfoWindow.class)._questData.id.intValue());
		awaitStep(3);
		touch(find(overlay(), TutorHoleView.class));

		// the garage, opened and explored
		awaitStep(4);
		touch(find(overlay(), TutorHoleView.class));
		awaitWindow(UnlockRoomWindow.class);
		awaitStep(5);
		touch(find(overlay(), TutorHoleView.class));
		awaitStep(6);
		touch(find(overlay(), TutorHoleView.class));
		awaitWindow(OpenRoomWindow.class);
		awaitStep(7);
		touch(find(overlay(), TutorHoleView.class));

		// in the garage: the compass, then the items to find
		awaitStep(8);
		touch(find(overlay(), TutorHoleView.class));
		awaitStep(9);
		touch(find(overlay(), TutorBackground.class));
		findTheOtherItems();

		// the round's reward, then the quest the round finished, each carrying its step
		awaitWindow(FinishRoomWindow.class);
		awaitStep(10);
		touch(find(overlay(), TutorHoleView.class));
		QuestInfoWindow done = awaitWindow(QuestInfoWindow.class);
		assertEquals(1671, done._questData.id.intValue());
		awaitStep(11);
		touch(find(overlay(), TutorHoleView.class));

		awaitStep(12);
		assertEquals(Quest.QUEST_STATUS_FIN, Quest.user_quest_get(1671).status);
		touch(overlay().findViewById(R.id.tutor_bubble_button));
		host.settle(500);
		assertEquals(-1, LiquidStorage.getTutorCellarStatus());
	}
}
