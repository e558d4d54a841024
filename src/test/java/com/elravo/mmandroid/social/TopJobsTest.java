/*
 * Registers Bob from a second device and the player as Anna, then opens the rating window's player
 * tab and waits for the server's list to fill. Anna's row comes first, marked as the player, and
 * Bob's comes second with a visit button, with no third row shown.
 */
package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.TopWindow;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopJobsTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The overall rating lists the registered players from the server, the player marked as "you" and another with a visit button. */
	@Test
	public void theOverallRatingListsThePlayerAndAnother() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		new GiftsJobsTest.Device(host).register("Bob");

		map.findViewById(R.id.button_rating).performClick();
		host.settle(200);
		// The first press of the rating button is followed by registering as Anna; the window
		// awaited is the one from the second press.
		GiftsJobsTest.registerAs(host, "Anna");
		map.findViewById(R.id.button_rating).performClick();
		TopWindow top = null;
		for (int spent = 0; spent < 3000 && (top = GiftsJobsTest.shown(TopWindow.class)) == null; spent += 50)
			host.settle(50);
		top.findViewById(R.id.top_button_player).performClick();
		View first = top.findViewById(R.id.top_item1), second = top.findViewById(R.id.top_item2);
		// Rows fill once the server answers; the wait is on Bob's name in the second row, for up
		// to 3000 ms.
		for (int spent = 0; spent < 3000 && !"Bob".equals(text(second, R.id.top_text_name)); spent += 50)
			host.settle(50);
		assertEquals("Anna", text(first, R.id.top_text_name));
		assertEquals(View.VISIBLE, first.findViewById(R.id.top_text_you).getVisibility());
		assertEquals("Bob", text(second, R.id.top_text_name));
		assertEquals(View.VISIBLE, second.findViewById(R.id.top_button_visit).getVisibility());
		assertTrue(top.findViewById(R.id.top_item3).getVisibility() != View.VISIBLE);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
