/*
 * Checks the elevator's yard floor and how the yard zooms. The test starts past the tutorial and
 * pinches the house to its largest zoom, 1.5. Below level 5, the yard button answers with a
 * MessageBox and the player stays indoors. At level 5 the same button moves the player outdoors at
 * zoom 1.0, where pinching out and back lands on 1.5 and 1.0, and the first floor returns the
 * player to the house. Each pinch is built from raw two-pointer MotionEvents sent to the map's
 * surface.
 */
package com.elravo.mmandroid.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.game.GameObjectManager;

import org.anddev.andengine.engine.camera.SmoothCamera;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The elevator takes the player to the yard from level 5, and back to the house; the yard zooms as the house does. */
@RunWith(RobolectricTestRunner.class)
public class ElevatorTest extends MapScreenTest {

	@Test
	public void theYardOpensFromLevelFiveAndTheFirstFloorLeadsBack() throws Exception {
		startPastTutorial();
		// the house zoomed in by a pinch to its highest
		SmoothCamera camera = GameObjectManager.get().getCamera();
		pinch(100, 200);
		// The pinch doubles the distance between the fingers, yet the zoom reads 1.5.
		assertEquals(1.5f, camera.getZoomFactor(), 0.01f);

		click(R.id.elevator_button_main);
		click(R.id.elevator_button3);
		assertTrue(ShadowDialog.getLatestDialog() instanceof MessageBox);
		assertFalse(LiquidStorage.isOnOutdoorMap());
		// The message is dismissed and the host settled before the level changes, so no leftover
		// window stands over the elevator.
		ShadowDialog.getLatestDialog().dismiss();
		host.settle(300);

		UserStorage.setLevel(5);
		// Only the yard button is pressed again: the main button is not clicked a second time
		// before it.
		click(R.id.elevator_button3);
		assertTrue(LiquidStorage.isOnOutdoorMap());
		// the yard comes at the plain scale, and pinches keep it within 1.0..1.5
		assertEquals(1f, camera.getZoomFactor(), 0.01f);
		pinch(100, 200);
		assertEquals(1.5f, camera.getZoomFactor(), 0.01f);
		// Pinching from 200 to 100 halves the spacing and brings the yard back to 1.0.
		pinch(200, 100);
		assertEquals(1f, camera.getZoomFactor(), 0.01f);

		click(R.id.elevator_button_main);
		click(R.id.elevator_button1);
		assertTrue(LiquidStorage.isOnMap() && !LiquidStorage.isOnOutdoorMap());
	}

	private void click(int id) throws Exception {
		host.current.findViewById(id).performClick();
		host.settle(1000);
	}

	/** Two fingers on the map's surface, from the distance apart to the other. */
	private void pinch(float from, float to) throws Exception {
		View surface = surface();
		float x = surface.getWidth() / 2f, y = surface.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// The first finger goes down from/2 left of centre, the second joins as pointer index 1
		// (set in the action's pointer-index bits), the pair moves to the new spacing, and both
		// lift. For from=100 and to=200, the fingers start at x-50 and x+50 and end at x-100 and
		// x+100.
		touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - from / 2, y, 0));
		touch(fingers(now, 20, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, from));
		touch(fingers(now, 40, MotionEvent.ACTION_MOVE, x, y, to));
		touch(fingers(now, 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, to));
		// The last finger lifts at its final left position, 80 ms after the first touch went down.
		touch(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x - to / 2, y, 0));
		host.settle(500);
	}

	/**
	 * Builds one event with pointers 0 and 1 placed apart/2 to each side of (x, y); down is the
	 * gesture's down time, and after is the offset of this event from it.
	 */
	private static MotionEvent fingers(long down, long after, int action, float x, float y, float apart) {
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++) {
			ids[i].id = i;
			at[i].x = x + (i == 0 ? -apart : apart) / 2;
			at[i].y = y;
		}
		// The pointer count of 2 matches both arrays; precision is 1 on each axis, and every other
		// state, the device, the edge flags, the source and the flags are 0.
		return MotionEvent.obtain(down, down + after, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
