package com.elravo.mmandroid.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Instrumentation;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.RoomButton;
import com.elravo.mmandroid.commands.OpenRoomCommand;
import com.elravo.mmandroid.components.BonusItemInfoDialog;
import com.elravo.mmandroid.components.ExitRoomDialog;
import com.elravo.mmandroid.components.FriendFreeWindow;
import com.elravo.mmandroid.components.OpenRoomWindow;
import com.elravo.mmandroid.components.UnlockRoomWindow;
import com.elravo.mmandroid.components.roomui.RoomContainer;
import com.elravo.mmandroid.components.roomui.RoomItem;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.economy.StoreJobsTest;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.RoomGameObject;
import com.elravo.mmandroid.progress.ProgressSteps;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class RoomPlayTest {

	private final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		startPastTutorial(host);
	}

	/** Starts the game, ends the tutorial as the game ends it and opens the living room. */
	static void startPastTutorial(Host host) throws Exception {
		host.start(8000);
		// the tutorial as the game ends it: status -1 stored, the tutorial re-read from it
		UserStorage.setTutorialStatus(-1);
		TutorialManager.getInstance().getCurrentStep().removeTutorailView();
		TutorialManager.getInstance().restartTutor();
		// the living room opened, as its unlock window opens it
		if (RoomDataStorage.getUserRoom(1) == null) {
			assertTrue(new OpenRoomCommand().room_open(1));
		}
		host.settle(300);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void touchingEachHiddenItemFindsItAndTheLastOneWinsTheRound() throws Exception {
		int energy = UserStorage.getEnergy();
		RoomGameObject room = enterLivingRoom(host);

		// a tool's Buy, touched at its centre on the start's screen, opens the tool's buy window
		ProgressSteps.touchAtCentre(map().findViewById(R.id.instrumentAdd));
		host.settle(300);
		Dialog buy = ShadowDialog.getLatestDialog();
		assertTrue(host.describe(), buy instanceof BonusItemInfoDialog && buy.isShowing());
		buy.dismiss();
		host.settle(300);

		// the exit button asks first; staying keeps the round going
		map().findViewById(R.id.room_button_exit).performClick();
		host.settle(300);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof ExitRoomDialog);
		// the device's Back key on the dialog throws nothing
		WorldSteps.back(host, ask);
		ask.findViewById(R.id.bttn_ok).performClick();
		assertEquals("", room.finishRoomResult);
		host.settle(300);
		// so does the Back key, and the game stays
		host.current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.settle(300);
		assertFalse(host.current.isFinishing());
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again != ask && again instanceof ExitRoomDialog && again.isShowing());
		again.findViewById(R.id.bttn_ok).performClick();
		host.settle(300);

		// the game sent to the background shows the round's pause screen; back in front, the round goes on
		new Instrumentation().callActivityOnPause(host.current);
		new Instrumentation().callActivityOnStop(host.current);
		assertEquals(View.VISIBLE, host.current.findViewById(R.id.pause_blocker).getVisibility());
		new Instrumentation().callActivityOnRestart(host.current);
		new Instrumentation().callActivityOnResume(host.current);
		host.settle(300);
		assertEquals(View.GONE, host.current.findViewById(R.id.pause_blocker).getVisibility());

		assertEquals(energy - RoomDataStorage.getUserRoom(1).getMasterLevelData().energyNeed, UserStorage.getEnergy());
		findAllItems(host, room);
		assertEquals("fin_room_win", room.finishRoomResult);
	}

	/** Touches each hidden item in the order of the list to find, the last one ending the round. */
	public static void findAllItems(Host host, RoomGameObject room) throws Exception {
		// the scene file's items are placed, each with the outline the touch is tested against
		int total = RoomContainer.totalItem;
		assertTrue(total > 0);
		assertEquals(total, room.roomContainer.listRoomItem.size());
		Scene scene = GameObjectManager.get().getRoomScene();
		for (int found = 1; found <= total; found++) {
			RoomItem item = room.roomItemFindList.getListRoomItemToFind().get(0);
			float[] at = item.touchAreaRect.convertLocalToSceneCoordinates(item.touchAreaRect.getWidth() / 2, item.touchAreaRect.getHeight() / 2);
			tap(scene, at[0], at[1]);
			// a coin drop of a click series may lie over the item: that touch takes the drop, the next the item
			for (int again = 0; again < 3 && RoomContainer.findingItem < found; again++) {
				host.settle(300);
				tap(scene, at[0], at[1]);
			}
			assertEquals(found, RoomContainer.findingItem);
			assertFalse(room.roomItemFindList.getListRoomItemToFind().contains(item));
			if (found < total) host.settle(300);
		}
	}

	/** The game's process ends and the player starts it again: what the panel shows then is what the game kept. */
	public static void restart(Host host) throws Exception {
		// the windows the game posts for a few seconds later (achievements) come before the process ends
		host.settle(6000);
		host.current.getWindowManager().removeViewImmediate(host.current.getWindow().getDecorView());
		StoreJobsTest.endProcess();
		new Host().start(8000);
	}

	private android.app.Activity map() {
		return host.current;
	}

	static RoomGameObject enterLivingRoom(Host host) throws Exception {
		return enterRoom(host, 1);
	}

	/** Taps the room on the map and explores it from its card. */
	public static RoomGameObject enterRoom(Host host, int roomId) throws Exception {
		RoomButton button = null;
		for (RoomButton rb : RoomButton.roomButtons) {
			if (rb.rd.id == roomId) button = rb;
		}
		float[] at = inside(button.shape);
		touch(button.shape, at[0], at[1]);
		host.settle(300);
		Dialog card = ShadowDialog.getLatestDialog();
		// a room that holds a locked friend offers to free him first: Help goes on to its card
		if (card instanceof FriendFreeWindow) {
			card.findViewById(R.id.bttn_blue).performClick();
			host.settle(300);
			card = ShadowDialog.getLatestDialog();
		}
		// a room not yet opened is opened from its first card, then tapped again
		if (card instanceof UnlockRoomWindow) {
			card.findViewById(R.id.user_items2_button).performClick();
			host.settle(1000);
			touch(button.shape, at[0], at[1]);
			host.settle(300);
			card = ShadowDialog.getLatestDialog();
		}
		assertTrue(card instanceof OpenRoomWindow);
		card.findViewById(R.id.to_explore_bttn).performClick();
		RoomGameObject room = roundStarted(host);
		assertNotNull(room);
		return room;
	}

	/** The round starts on the game's thread, which then opens the room with its items to find. */
	public static RoomGameObject roundStarted(Host host) throws Exception {
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				RoomGameObject room = GameObjectManager.get().getRoomGameObj();
				return room != null && !room.roomItemFindList.getListRoomItemToFind().isEmpty();
			}
		}, 20000);
		return GameObjectManager.get().getRoomGameObj();
	}

	/** A point of the area that no friend walking on the map covers. */
	public static float[] inside(Scene.ITouchArea area) {
		for (int y = 0; y < 3000; y += 8) {
			for (int x = 0; x < 3000; x += 8) {
				if (area.contains(x, y) && !GameObjectManager.get().getCurrentGameObject().friendWalkerManager.isFriendWalkersTouch(TouchEvent.obtain(x, y, 0, 0, null), 0, 0)) {
					return new float[] { x, y };
				}
			}
		}
		return null;
	}

	static void touch(Scene.ITouchArea area, float x, float y) {
		area.onAreaTouched(TouchEvent.obtain(x, y, TouchEvent.ACTION_DOWN, 0, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)), 0, 0);
		area.onAreaTouched(TouchEvent.obtain(x, y, TouchEvent.ACTION_UP, 0, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0)), 0, 0);
	}

	static void tap(Scene scene, float x, float y) {
		scene.onSceneTouchEvent(TouchEvent.obtain(x, y, TouchEvent.ACTION_DOWN, 0, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));
		scene.onSceneTouchEvent(TouchEvent.obtain(x, y, TouchEvent.ACTION_UP, 0, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0)));
	}
}
