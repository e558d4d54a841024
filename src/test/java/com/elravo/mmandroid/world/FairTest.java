package com.elravo.mmandroid.world;

import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.EventTentNeedStaminaWindow;
import com.elravo.mmandroid.components.FairWindow;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FairTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** Once the tent is up, tapping it opens the fair with its offers. */
	@Test
	public void theBuiltTentOpensTheFair() throws Exception {
		startPastTheTutorial(host);
		new EventTentNeedStaminaWindow.TentStorage().setChargeCount(9);
		tap(host, "tent");
		shown(EventTentNeedStaminaWindow.class).findViewById(R.id.buy_close).performClick();
		// the fair's watch runs on the wall clock, which has to pass the second the fair opened in
		Thread.sleep(1100);
		host.settle(500);
		ShadowDialog.getLatestDialog().dismiss();
		host.settle(300);

		tap(host, "tent");
		assertTrue(host.describe(), shown(FairWindow.class) != null);
	}
}
