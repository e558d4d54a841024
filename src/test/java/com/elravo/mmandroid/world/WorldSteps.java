package com.elravo.mmandroid.world;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.BossBattleWindow;
import com.elravo.mmandroid.components.BossRewardWindow;
import com.elravo.mmandroid.components.RegisterDialog;
import com.elravo.mmandroid.components.SelectAvatarDialog;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.mapartefact.controllers.MapArtefactControllerRoomPortal;
import com.elravo.mmandroid.progress.ProgressSteps;
import com.elravo.mmandroid.testutil.Host;

import java.util.HashMap;

import org.anddev.andengine.input.touch.TouchEvent;
import org.robolectric.shadows.ShadowDialog;

/**
 * The player's steps the world tests share. The game keeps map objects and the registration in static state, so
 * each test class here holds the tests that may run in one process.
 */
public final class WorldSteps {
	private WorldSteps() {
	}

	/** The start with the tutorial over; the map places its objects when it has loaded. */
	static void startPastTheTutorial(Host host) throws Exception {
		host.start(8000);
		TutorialManager.getInstance().setStatus(-1);
		TutorialManager.getInstance().setInTutorial(false);
		host.settle(500);
	}

	/** The player's finger on a map object: a release on its touch area. */
	public static void tap(Host host, String code) throws Exception {
		MapArtefactControllerRoomPortal controller = (MapArtefactControllerRoomPortal) MapArtefactData.MapArtefactStorage.getControllerByCode(code);
		controller.getMapArtefactItem().getTouchArea().onAreaTouched(TouchEvent.obtain(1, 1, TouchEvent.ACTION_UP, 0, null), 1, 1);
		host.settle(1000);
	}

	/** Items arriving in the inventory the way a gift or a drop brings them. */
	public static void give(int artikulId, int count) {
		HashMap<String, Object> gift = new HashMap<String, Object>();
		gift.put(InventoryCollection.KEY_ADD, Artifact.artifact_add(artikulId, count));
		new InventoryCollection(gift).addToInventory(true);
	}

	@SuppressWarnings("unchecked")
	static <T extends Dialog> T shown(Class<T> type) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (type.isInstance(dialog) && dialog.isShowing())
				return (T) dialog;
		return null;
	}

	/** Waits for a window of the type that the server's answer opens, on the game's thread. */
	public static <T extends Dialog> T awaitShown(Host host, final Class<T> type) throws Exception {
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return shown(type) != null;
			}
		}, 20000);
		return shown(type);
	}

	/** Waits for the window to close, as it does on the server's answer, on the game's thread. */
	static void awaitClosed(Host host, final Dialog window) throws Exception {
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return !window.isShowing();
			}
		}, 20000);
	}

	static String text(Dialog window, int id) {
		return ((TextView) window.findViewById(id)).getText().toString();
	}

	/** The bunker built the way its build window builds it, at the level it needs (3), from its part. */
	static void buildTheBunker(Host host) throws Exception {
		UserStorage.setLevel(3);
		give(952, 1);
		final MapArtefactData bunker = MapArtefactData.MapArtefactStorage.getMapArtefact("crypt_bunker", 0);
		bunker.doMapObjectCreateCommand(new MapArtefactData.OnSuccessCommandListener() {
			@Override
			public boolean onSuccessCommand(HashMap<String, Object> result) {
				bunker.onSuccessMapObjectCreateCommand(result);
				return true;
			}
		});
		host.settle(500);
	}

	/** Taps the built bunker: the first time the game asks for a name and an avatar, then opens the battle. */
	static BossBattleWindow openTheBattle(Host host) throws Exception {
		return openTheBattle(host, "crypt_bunker");
	}

	/** Taps the built crypt of that code: the first time the game asks for a name and an avatar, then opens the battle. */
	static BossBattleWindow openTheBattle(Host host, String code) throws Exception {
		tap(host, code);
		register(host);
		tap(host, code);
		BossBattleWindow battle = awaitShown(host, BossBattleWindow.class);
		assertTrue("the crypt opens the boss battle", battle != null);
		return battle;
	}

	/** The first fight asks for a name and an avatar: Anna, with the third avatar. */
	static void register(Host host) throws Exception {
		RegisterDialog register = awaitShown(host, RegisterDialog.class);
		assertTrue("the fight needs a registered player", register != null);
		((EditText) register.findViewById(R.id.register_input_player)).setText("Anna");
		register.findViewById(R.id.bttn_ok).performClick();
		SelectAvatarDialog avatars = awaitShown(host, SelectAvatarDialog.class);
		avatars.findViewById(R.id.avatar_3).performClick();
		avatars.findViewById(R.id.bttn_ok).performClick();
		awaitClosed(host, avatars);
	}

	/** The player's finger at the centre of a window's view, with the window laid out on the screen. */
	public static void touchAtCentre(Host host, Dialog window, View view) throws Exception {
		host.layOut(window);
		ProgressSteps.touchAtCentre(view);
		host.settle(300);
	}

	/** A slow drag of 400 px up from near the view's bottom. */
	public static void dragUp(Host host, View view) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() - 20;
		View root = view.getRootView();
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 100, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_UP, x, y - 400, 0));
		host.settle(300);
	}

	/** The device's Back key on a window. */
	public static void back(Host host, Dialog window) throws Exception {
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.settle(300);
	}

	/** The instant kill for diamonds, confirmed: the fight is won and its reward window opens. */
	static BossRewardWindow winTheBattle(Host host, BossBattleWindow battle) throws Exception {
		battle.findViewById(R.id.boss_instant_kill_btn).performClick();
		host.settle(300);
		ShadowDialog.getLatestDialog().findViewById(R.id.bttn_blue).performClick();
		return awaitShown(host, BossRewardWindow.class);
	}
}
