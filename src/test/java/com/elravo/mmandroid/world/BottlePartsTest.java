/*
 * Drives the bottle's map window through a Robolectric host. The player owns one part and buys the
 * rest for gold through a confirmation dialog, then builds the bottle with the same button. Gold,
 * part counts, the window's percentage and the finished-art map are checked after each step.
 */
package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.EventMessageArtefactWindow;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BottlePartsTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** "buy parts" in the bottle's window buys only the missing parts for gold, after a confirmation, the window reaches 100%, and its "create" builds the bottle (both by touch). */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void buyPartsBuysOnlyWhatIsMissing() throws Exception {
		startPastTheTutorial(host);
		give(951, 1);
		UserStorage.doAddMoney(1, 100);
		// Gold is read after the gift of 100, so the later check measures only what the purchase
		// costs.
		int gold = UserStorage.getMoney();

		tap(host, "bottle");
		EventMessageArtefactWindow window = shown(EventMessageArtefactWindow.class);
		// One of the bottle's three parts is owned, which shows as 33%.
		assertEquals("33%", text(window, R.id.action_timer));
		touchAtCentre(host, window, window.findViewById(R.id.buy_button));
		// The confirmation opens as a separate dialog, so the latest dialog is taken from the
		// shadow and its blue button confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.bttn_blue).performClick();
		host.settle(1000);

		// The missing parts are one 951 and one 952, which cost 20 gold together. The owned 951 is
		// not bought again, so 951 ends at two, not three.
		assertEquals(gold - 20, UserStorage.getMoney());
		assertEquals(2, Artifact.artifact_count(951, true, 3));
		assertEquals(1, Artifact.artifact_count(952, true, 3));
		assertEquals("100%", text(window, R.id.action_timer));
		assertTrue(window.isShowing());
		// With every part held, the same button now builds instead of buying.
		touchAtCentre(host, window, window.findViewById(R.id.buy_button));
		host.settle(1000);
		assertTrue(MapArtefactData.MapArtefactStorage.completeMapArts.containsKey("bottle"));
	}
}
