package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.OpenRoomCommand;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.LevelData;
import com.elravo.mmandroid.components.CollectionsSet;
import com.elravo.mmandroid.components.roomui.RoomItem;
import com.elravo.mmandroid.components.tutorial.TutorialAction;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.RoomGameObject;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.social.SocialPostJobsTest;
import com.elravo.mmandroid.testutil.Host;

import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;

/** Steps the progression tests share. */
public final class ProgressSteps {

	/** The map with the first tutorial passed, as the game stores it (status -1). */
	public static void startPastTutorial(Host host) throws Exception {
		host.start(8000);
		TutorialManager.getInstance().getCurrentStep().removeTutorailView();
		UserStorage.setTutorialStatus(-1);
		TutorialManager.getInstance().resetTutor();
	}

	/** The cellar as a player at level 7 with its access bought and its tutorial passed meets it, its first room open. */
	public static void enterTheCellar(Host host) throws Exception {
		UserStorage.setLevel(7);
		LiquidStorage.setCellarAccessStatus(1);
		LiquidStorage.setTutorCellarStatus(-1);
		assertTrue(new OpenRoomCommand().room_open(24));
		host.current.findViewById(R.id.elevator_button_main).performClick();
		host.current.findViewById(R.id.elevator_button2).performClick();
		host.settle(1000);
		assertTrue(LiquidStorage.isOnCellarMap());
	}

	/** The window on top, which must be showing. */
	static Dialog top() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** The window's list of sets once its adapter is in (it comes on a thread of its own), laid out at its size. */
	public static View rows(Host host, Dialog window) throws Exception {
		final ListView list = (ListView) window.findViewById(R.id.items_list);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return list.getAdapter() != null;
			}
		}, 5000);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getLayoutParams().width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getLayoutParams().height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
		return list;
	}

	/** Items arriving in the inventory the way a room's reward brings them. */
	public static void give(int artikulId) {
		HashMap<String, Object> drop = new HashMap<String, Object>();
		drop.put(InventoryCollection.KEY_ADD, Artifact.artifact_add(artikulId, 1));
		new InventoryCollection(drop).addToInventory(false);
	}

	/** The first shelf in the collections window's list. */
	public static CollectionsSet shelf(View view) {
		if (view instanceof CollectionsSet) {
			return (CollectionsSet) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CollectionsSet found = shelf(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The player's finger on a view: the tutorial acts on the touch going down. */
	public static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The player's finger at the centre of a view, sent to the window that holds it as the screen sends it. */
	public static void touchAtCentre(View view) {
		View root = view.getRootView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	public static View find(View view, Class<?> type) {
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
	static View overlay() {
		View view = TutorialManager.getInstance().getCurrentStep().tutorialView;
		assertNotNull(view);
		assertTrue(view.isShown());
		return view;
	}

	/** Waits for the step to be shown, and for the tutorial to take touches again (it pauses after each). */
	static void awaitStep(Host host, final int number) throws Exception {
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				View view = TutorialManager.getInstance().getCurrentStep().tutorialView;
				return TutorialManager.getInstance().getStepNumber() == number && view != null && view.isShown() && !locked();
			}
		}, 15000);
		assertEquals(host.describe(), number, TutorialManager.getInstance().getStepNumber());
	}

	/** Whether the tutorial pauses its touches, as it does after each. */
	public static boolean locked() {
		return staticFlag(TutorialAction.class, "lock");
	}

	/** A static flag that a class keeps to itself. */
	static boolean staticFlag(Class<?> owner, String name) {
		try {
			Field flag = owner.getDeclaredField(name);
			flag.setAccessible(true);
			return flag.getBoolean(null);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Waits for a window of the type over the map; the map loses the focus to it, as the system does. */
	static <T extends Dialog> T awaitWindow(Host host, final Class<T> type) throws Exception {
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

	/** Once the map's drops are taken, the panel and memory hold the level, experience, diamonds, maximum energy and stamina the database keeps. */
	public static void assertStoredOnceDropsAreTaken(Host host) throws Exception {
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return MapDropItemManager.dropList.isEmpty();
			}
		}, 20000);
		int level = SocialPostJobsTest.stored("level"), exp = skill("EXP"), diamonds = SocialPostJobsTest.stored("money_real"), energyMax = skill("ENERGY_MAX");
		assertEquals(level, UserStorage.getLevel());
		assertEquals(String.valueOf(level), ((TextView) host.current.findViewById(R.id.level)).getText().toString());
		assertEquals(exp, UserStorage.getExp());
		assertEquals(exp + "/" + LevelData.get_exp_on_level(level), ((TextView) host.current.findViewById(R.id.experience_status)).getText().toString());
		assertEquals(diamonds, UserStorage.getRealMoney());
		assertEquals(String.valueOf(diamonds), ((TextView) host.current.findViewById(R.id.crystals)).getText().toString());
		assertEquals(energyMax, UserStorage.getEnergyMax());
		assertTrue(((TextView) host.current.findViewById(R.id.energy)).getText().toString().endsWith("/" + energyMax));
		assertEquals(skill("ENDURANCE_MAX"), UserStorage.getEnduranceMax());
	}

	/** The skill's last saved row, which the next load keeps. */
	public static int skill(String id) {
		Cursor c = DataBaseHelper_v2.userDatabase().getReadableDatabase().rawQuery("SELECT value FROM user_skills WHERE skill_id = ? ORDER BY id DESC", new String[] { id });
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
			DataBaseHelper_v2.closeUserDb();
		}
	}

	/** Taps each hidden item still to find in the room's scene. */
	static void findTheOtherItems(Host host) throws Exception {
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
}
