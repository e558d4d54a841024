/*
 * Walks the tent's stamina window from eight charges of ten: each press of its build button adds
 * one charge and spends stamina, the ninth leaves the fair unbuilt, and the tenth puts the tent
 * up, closes the window and builds the fair. The charge count is set directly through TentStorage
 * before the tap.
 */
package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.EventTentNeedStaminaWindow;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.managers.FairManager;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TentJobsTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** Each "build" in the tent window spends stamina for a charge; the tenth puts the tent up and opens the fair. */
	@Test
	public void theTenthChargePutsTheTentUpAndOpensTheFair() throws Exception {
		startPastTheTutorial(host);
		// Eight of ten charges, so exactly two presses reach ten.
		new EventTentNeedStaminaWindow.TentStorage().setChargeCount(8);
		int stamina = UserStorage.getEndurance();

		tap(host, "tent");
		EventTentNeedStaminaWindow window = shown(EventTentNeedStaminaWindow.class);
		assertTrue("the tent opens its stamina window", window != null);
		assertEquals("8/10", text(window, R.id.hp_text));
		window.findViewById(R.id.buy_close).performClick();
		// The counter text updates on the press itself, before any settle.
		assertEquals("9/10", text(window, R.id.hp_text));
		assertFalse(FairManager.get().wasBuilded());
		window.findViewById(R.id.buy_close).performClick();
		host.settle(500);

		assertFalse(window.isShowing());
		// Two presses cost 20 stamina in all, 10 for each charge.
		assertEquals(stamina - 20, UserStorage.getEndurance());
		assertTrue(MapArtefactData.MapArtefactStorage.completeMapArts.containsKey("tent"));
		assertTrue(FairManager.get().wasBuilded());
	}
}
