package com.elravo.mmandroid.map;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.RoomButton;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.scene.Scene.ITouchArea;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The user's hand on the map screen: the start past the tutorial, and touches on the map's surface.
 * One started test a class: the game keeps its state in statics, and each class has a JVM of its own.
 */
public abstract class MapScreenTest {

	protected final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	protected void startPastTutorial() throws Exception {
		host.start(8000);
		// the tutorial left, then its status set as the game stores a passed tutorial
		TutorialManager.getInstance().stopTutorial();
		UserStorage.setTutorialStatus(-1);
		TutorialManager.setNullTutorial();
		host.settle(200);
	}

	/** A tap over the upper left of the room's outline (a friend may stand at its middle), the map scrolled to it. */
	protected void tapRoom(int roomId) throws Exception {
		for (final RoomButton rb : RoomButton.roomButtons) {
			if (rb.rd.id == roomId) {
				final float[] at = rb.shape.convertLocalToSceneCoordinates(rb.shape.getWidth() * 0.15f, rb.shape.getHeight() * 0.25f);
				GameObjectManager.get().getCamera().setCenterDirect(at[0], at[1]);
				// a monster or a friend walking over the point takes the finger: it goes down once the room is first there
				host.settleUntil(new Host.Condition() {
					public boolean holds() {
						return takesTheTouch(rb.shape, at[0], at[1]);
					}
				}, 5000);
				tap(at[0], at[1]);
				return;
			}
		}
		throw new AssertionError("no room " + roomId + " on the map");
	}

	/** Whether the area is the first to take a finger at the scene point (x, y), as the map's scene looks them up. */
	protected static boolean takesTheTouch(ITouchArea area, float x, float y) {
		List<ITouchArea> areas = GameObjectManager.get().getCurrentGameObject().getScene().getTouchAreas();
		for (int i = areas.size() - 1; i >= 0; i--)
			if (areas.get(i).contains(x, y))
				return areas.get(i) == area;
		return false;
	}

	/** The kitchen opened from its card with its key (artifact 4960 of data.xml), as a key-locked room is; it gives the first quest. */
	protected void openTheKitchen() throws Exception {
		WorldSteps.give(4960, 1);
		tapRoom(755);
		ShadowDialog.getLatestDialog().findViewById(R.id.user_items2_button).performClick();
		host.settle(1000);
	}

	/** A finger down and up on the map's surface where the scene point (x, y) shows; confirmed once no second tap follows. */
	protected void tap(float x, float y) throws Exception {
		float[] at = surfacePoint(x, y);
		long now = SystemClock.uptimeMillis();
		touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		touch(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, at[0], at[1], 0));
		host.settle(800);
	}

	protected float[] surfacePoint(float x, float y) {
		View surface = surface();
		Camera camera = GameObjectManager.get().getCamera();
		return new float[] {(x - camera.getMinX()) / camera.getWidth() * surface.getWidth(), (y - camera.getMinY()) / camera.getHeight() * surface.getHeight()};
	}

	protected void touch(MotionEvent event) {
		surface().dispatchTouchEvent(event);
	}

	protected View surface() {
		return host.current.findViewById(R.id.surface_map_view);
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
