/*
 * Taps two of the map's content objects. The attic trunk shows its download window. The bottle is
 * built from owned parts and then shows its room card.
 */
package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;


import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.EventMessageArtefactWindow;
import com.elravo.mmandroid.components.EventMessageDownloadWindow;
import com.elravo.mmandroid.components.UnlockRoomWindow;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The windows that the content's own map objects open, from the player's taps. */
@RunWith(RobolectricTestRunner.class)
public class ContentRowsTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The attic trunk opens its event's window; the built bottle offers its room. */
	@Test
	public void theMapsObjectsOpenTheirWindows() throws Exception {
		startPastTheTutorial(host);
		tap(host, "treasure");
		EventMessageDownloadWindow pack = shown(EventMessageDownloadWindow.class);
		assertTrue("the trunk offers the attic pictures", pack != null);
		// The pack window is dismissed and settled so that the next tap reaches the map.
		pack.dismiss();
		host.settle(300);

		// Two of 951 and one of 952 are all the bottle needs, as BottlePartsTest shows, so its
		// button builds at once without buying.
		give(951, 2);
		give(952, 1);
		tap(host, "bottle");
		shown(EventMessageArtefactWindow.class).findViewById(R.id.buy_button).performClick();
		host.settle(1000);
		// The build yields one of item 171.
		assertEquals(1, Artifact.artifact_count(171, true, 3));
		tap(host, "bottle");
		UnlockRoomWindow card = shown(UnlockRoomWindow.class);
		assertTrue("the bottle opens its room card", card != null);
		// The built bottle's card offers "Open" as its action.
		assertEquals("Open", text(card, R.id.user_items2_button));
	}
}
