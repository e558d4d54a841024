/*
 * Drives the map surface with raw touch events, through the shared touch and surface helpers. It
 * reads the camera before and after each gesture. A drag toward the upper left must move the
 * camera centre right and down. Two double taps must step the zoom factor from the plain scale to
 * 1.5.
 */
package com.elravo.mmandroid.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.game.GameObjectManager;

import org.anddev.andengine.engine.camera.SmoothCamera;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A finger dragged over the map moves it; a double tap zooms it. */
@RunWith(RobolectricTestRunner.class)
public class MoveMapTest extends MapScreenTest {

	@Test
	public void draggingMovesTheMapAndDoubleTapsZoomIt() throws Exception {
		startPastTutorial();
		// the map's side panels, mini-actions among them, are shown
		assertEquals(View.VISIBLE, host.current.findViewById(R.id.miniaction_panel).getVisibility());
		SmoothCamera camera = GameObjectManager.get().getCamera();
		// The centre is taken before the drag so the assertions can compare against it.
		float x = camera.getCenterX(), y = camera.getCenterY();

		View surface = surface();
		float sx = surface.getWidth() / 2f, sy = surface.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sx, sy, 0));
		// There are five moves, each 20 px left and 10 px up, ending 100 px left and 50 px up of
		// the start, where the UP event lifts the finger.
		for (int i = 1; i <= 5; i++) {
			touch(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, sx - 20 * i, sy - 10 * i, 0));
		}
		touch(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, sx - 100, sy - 50, 0));
		// The settle gives the game time to apply the drag before the camera is read.
		host.settle(500);

		// The message shows the new centre against the old one if the camera did not move.
		assertTrue(camera.getCenterX() + " after " + x, camera.getCenterX() > x);
		assertTrue(camera.getCenterY() + " after " + y, camera.getCenterY() > y);

		// the first double tap sets the plain scale, the second zooms in
		doubleTap(sx, sy);
		assertEquals(1f, camera.getZoomFactor(), 0.01f);
		doubleTap(sx, sy);
		assertEquals(1.5f, camera.getZoomFactor(), 0.01f);
	}

	private void doubleTap(float sx, float sy) throws Exception {
		long now = SystemClock.uptimeMillis();
		touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sx, sy, 0));
		touch(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, sx, sy, 0));
		// The second press comes 100 ms after the first release, so the four events read as one
		// double tap, not two single taps.
		touch(MotionEvent.obtain(now + 150, now + 150, MotionEvent.ACTION_DOWN, sx, sy, 0));
		touch(MotionEvent.obtain(now + 150, now + 200, MotionEvent.ACTION_UP, sx, sy, 0));
		// The settle lets the zoom finish before the caller reads the zoom factor.
		host.settle(1000);
	}
}
