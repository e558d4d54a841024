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
import com.elravo.mmandroid.social.ConfirmWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 10, the cellar's floor: without its access bought, the elevator offers it, and "Learn more" opens the cellar's event (301). */
@RunWith(RobolectricTestRunner.class)
public class ElevatorLearnMoreTest extends MapScreenTest {

	@Test
	public void learnMoreOpensTheCellarEvent() throws Exception {
		startPastTutorial();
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
		assertTrue(host.describe(), event instanceof EventMessageWindow && event.isShowing());
		assertEquals("Cellar", ((TextView) event.findViewById(R.id.action_header)).getText().toString());
		assertFalse(LiquidStorage.isOnCellarMap());
	}

	private void click(int id) throws Exception {
		host.current.findViewById(id).performClick();
		host.settle(1000);
	}
}
