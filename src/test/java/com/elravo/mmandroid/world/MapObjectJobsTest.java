/*
 * Drives two map objects through their windows as the player would: the bottle's build window and
 * the planted tree's bonus window. Each test starts past the tutorial, gives the items a step
 * needs, taps the object by its code, presses the window's buttons and then checks storage: spent
 * parts, the completed map object, the controller's data, the diamonds left and the gifts gained.
 * Each test runs on a fresh Host that tearDown stops.
 */
package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.EventMessageArtefactWindow;
import com.elravo.mmandroid.components.NewYearBonusWindow;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.economy.StoreJobsTest;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapObjectJobsTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The bottle's event window lists its parts; with them all owned, "create" builds it and spends them. */
	@Test
	public void theBottleIsBuiltFromItsParts() throws Exception {
		WorldSteps.startPastTheTutorial(host);
		WorldSteps.give(951, 2);
		WorldSteps.give(952, 1);

		WorldSteps.tap(host, "bottle");
		EventMessageArtefactWindow window = WorldSteps.shown(EventMessageArtefactWindow.class);
		assertTrue("the bottle opens its build window", window != null);
		// With both parts owned the timer field reads 100%; the build button is pressed only after
		// this.
		assertEquals("100%", WorldSteps.text(window, R.id.action_timer));
		window.findViewById(R.id.buy_button).performClick();
		// The settle gives the build's answer time to close the window and update storage.
		host.settle(1000);

		assertFalse(window.isShowing());
		assertTrue(MapArtefactData.MapArtefactStorage.completeMapArts.containsKey("bottle"));
		assertEquals(0, Artifact.artifact_count(951, true, 3));
		assertEquals(0, Artifact.artifact_count(952, true, 3));
		// After the build the bottle's controller holds map artefact data with id 2.
		assertEquals(2, MapArtefactData.MapArtefactStorage.getControllerByCode("bottle").getMapArtefactData().id);
	}

	/** The planted tree, tapped, shows its countdown; a speed-up for diamonds makes the gift ready and "take" grants it. */
	@Test
	public void thePlantedTreesGiftIsSpedUpAndTaken() throws Exception {
		// Called before the host starts, as MonsterJobsTest does in its own start.
		StoreJobsTest.forgetOpenWindows();
		WorldSteps.startPastTheTutorial(host);
		WorldSteps.give(951, 1);
		WorldSteps.tap(host, "Xmas_Tree");
		// This first tap and press plant the tree, spending the one item 951, so the next tap
		// opens the bonus window instead.
		WorldSteps.shown(EventMessageArtefactWindow.class).findViewById(R.id.buy_button).performClick();
		host.settle(1000);
		// Five diamonds; three left after the speed-up means it cost two.
		UserStorage.setRealMoney(5);
		int gifts = Artifact.artifact_count(301, true, 3);

		WorldSteps.tap(host, "Xmas_Tree");
		NewYearBonusWindow bonus = WorldSteps.shown(NewYearBonusWindow.class);
		assertTrue("the tree opens its bonus window", bonus != null);
		assertEquals(View.VISIBLE, bonus.findViewById(R.id.timer_container).getVisibility());
		bonus.findViewById(R.id.btn_buy).performClick();
		// The timer hides on the press itself, with no settle, so the gift is ready before it is
		// taken.
		assertEquals(View.GONE, bonus.findViewById(R.id.timer_container).getVisibility());
		// This press takes the gift: the count of item 301 rises by exactly one and the window
		// closes.
		bonus.findViewById(R.id.bttn_red).performClick();
		host.settle(500);

		assertFalse(bonus.isShowing());
		assertEquals(3, UserStorage.getRealMoney());
		assertEquals(gifts + 1, Artifact.artifact_count(301, true, 3));
	}
}
