/*
 * Raises the level to 3 so the bunker's site comes onto the map, then gives its one part. It
 * builds the bunker from its crypt window and checks that the next tap asks for a name before any
 * fight.
 */
package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.EventMessageCryptWindow;
import com.elravo.mmandroid.components.RegisterDialog;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptBuildTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}


	/** The unbuilt bunker opens its crypt window; with its part owned, "create" builds it, and the next tap leads to the fight. */
	@Test
	public void theBunkerIsBuiltFromItsCryptWindow() throws Exception {
		startPastTheTutorial(host);
		UserStorage.setLevel(3);
		// The controllers are brought up to the new level, as a level-up does, so the unbuilt
		// bunker can be tapped.
		MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersByLevel();
		give(952, 1);

		tap(host, "crypt_bunker");
		EventMessageCryptWindow window = shown(EventMessageCryptWindow.class);
		assertTrue("the unbuilt bunker opens its crypt window", window != null);
		// The single 952 meets the bunker's need, so the window shows 100%.
		assertEquals("100%", text(window, R.id.action_timer));
		window.findViewById(R.id.buy_button).performClick();
		host.settle(1000);

		assertTrue(MapArtefactData.MapArtefactStorage.completeMapArts.containsKey("crypt_bunker"));
		// Building uses up the part: 952 goes from one to zero.
		assertEquals(0, Artifact.artifact_count(952, true, 3));
		tap(host, "crypt_bunker");
		// No name is registered yet, so the tap on the built bunker shows RegisterDialog.
		assertTrue("the built bunker asks for a name before the fight", shown(RegisterDialog.class) != null);
	}
}
