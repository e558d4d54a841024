/*
 * Covers the elevator's offer for the cellar's floor. Both tests start past the tutorial, set
 * level 7 and press the elevator's main button and then its second floor, which must bring up a
 * ConfirmWindow. One test presses the blue "Learn more" button and expects an EventMessageWindow
 * headed "Cellar", while the player stays off the cellar map. The other closes the offer with a
 * touch on its close button, then waits until DialogManager's layer count is back to the number it
 * had before the elevator was opened.
 */
package com.elravo.mmandroid.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.social.ConfirmWindow;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The cellar's floor: without its access bought, the elevator offers it, and "Learn more" opens the cellar's event (301). */
@RunWith(RobolectricTestRunner.class)
public class ElevatorLearnMoreTest extends MapScreenTest {

	@Test
	public void learnMoreOpensTheCellarEvent() throws Exception {
		startPastTutorial();
		// The level is set before any elevator button is pressed, so the offer below is shown to a
		// level-7 player.
		UserStorage.setLevel(7);

		click(R.id.elevator_button_main);
		click(R.id.elevator_button2);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(String.valueOf(offer), offer instanceof ConfirmWindow);
		assertEquals("Learn more", ((TextView) offer.findViewById(R.id.bttn_blue)).getText().toString());
		assertEquals("Buy access to the cellar for 50 diamonds.", ((TextView) offer.findViewById(R.id.text_message)).getText().toString());
		offer.findViewById(R.id.bttn_blue).performClick();
		host.settle(1000);

		Dialog event = ShadowDialog.getLatestDialog();
		// host.describe() serves as the failure message, so a wrong or hidden dialog prints the
		// screen's state.
		assertTrue(host.describe(), event instanceof EventMessageWindow && event.isShowing());
		assertEquals("Cellar", ((TextView) event.findViewById(R.id.action_header)).getText().toString());
		assertFalse(LiquidStorage.isOnCellarMap());
	}

	/** The elevator's offer closed with its Close leaves no window layer behind, so later windows wait their turn as before. */
	@Test
	public void theClosedOfferLeavesNoLayerBehind() throws Exception {
		startPastTutorial();
		UserStorage.setLevel(7);
		// The layer count is taken before anything is opened, and the closed offer must bring it
		// back to exactly this number.
		final int layers = DialogManager.getInstance().getLayers().size();

		click(R.id.elevator_button_main);
		click(R.id.elevator_button2);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(String.valueOf(offer), offer instanceof ConfirmWindow);
		// A touch at the button's centre, rather than performClick, sends the close through the
		// dialog's own touch handling.
		WorldSteps.touchAtCentre(host, offer, offer.findViewById(R.id.bttn_close));
		// The host settles until the count matches or 5000 ms pass; if it never matches, the
		// assertion below fails.
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return DialogManager.getInstance().getLayers().size() == layers;
			}
		}, 5000);

		assertFalse(offer.isShowing());
		assertEquals(layers, DialogManager.getInstance().getLayers().size());
	}

	/**
	 * Clicks a view of the current activity, then lets the game settle for a second before the
	 * next step reads the screen.
	 */
	private void click(int id) throws Exception {
		host.current.findViewById(id).performClick();
		host.settle(1000);
	}
}
