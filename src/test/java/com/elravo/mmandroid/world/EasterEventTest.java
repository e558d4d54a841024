/*
 * Opens the Easter event window twice. First four of its five needs are held, and collect only
 * closes the window. Then the fifth is given, and collect pays one prize item.
 */
package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.EventEaster;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EasterEventTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** With one egg's needs short "collect" only closes; with all five met it grants the event's prize. */
	@Test
	public void theEggsPrizeComesOnlyWithAllNeedsMet() throws Exception {
		startPastTheTutorial(host);
		EventMessageData easter = EventMessageData.EventMessageStorage.get().getData(16);
		// Four items are owned and 902 is held back, so detail_counter5 reads 0/1.
		give(951, 1);
		give(952, 1);
		give(503, 1);
		give(901, 1);
		int prizes = Artifact.artifact_count(301, true, 3);

		EventMessageWindow.createAndOpenActionWindow(host.current, easter);
		host.settle(300);
		EventEaster window = shown(EventEaster.class);
		assertTrue("the easter event opens its window", window != null);
		assertEquals("0/1", text(window, R.id.detail_counter5));
		window.findViewById(R.id.button_collect).performClick();
		host.settle(300);
		assertFalse(window.isShowing());
		// The collect with a need unmet closes the window without changing the count of item 301.
		assertEquals(prizes, Artifact.artifact_count(301, true, 3));

		// Giving 902 meets the fifth need.
		give(902, 1);
		// The window is opened afresh so that it shows the new counts.
		EventMessageWindow.createAndOpenActionWindow(host.current, easter);
		host.settle(300);
		window = shown(EventEaster.class);
		assertEquals("1/1", text(window, R.id.detail_counter5));
		window.findViewById(R.id.button_collect).performClick();
		host.settle(500);

		assertFalse(window.isShowing());
		// Exactly one more prize: the count of 301 rises by one.
		assertEquals(prizes + 1, Artifact.artifact_count(301, true, 3));
	}
}
