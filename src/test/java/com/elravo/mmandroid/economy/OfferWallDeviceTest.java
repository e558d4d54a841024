package com.elravo.mmandroid.economy;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elravo.mmandroid.components.OfferWindow;
import com.elravo.mmandroid.testutil.Host;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The offer wall on a device whose model name has a space, as many have. Alone in its class: the offer wall's state stays with the process. */
@RunWith(RobolectricTestRunner.class)
public class OfferWallDeviceTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The offer wall's request names the device; a model name with a space still brings the wall's game. */
	@Test
	public void aDeviceWhoseModelNameHasASpaceIsShownTheOfferWallsGame() throws Exception {
		ShadowBuild.setModel("Galaxy Nexus");
		GameServer.start();
		GameServer.addOffer("com.example.othergame", 7);
		host.start(8000);
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return offerShown();
			}
		}, 10000);
		assertTrue("the offer wall's game is offered", offerShown());
	}

	private static boolean offerShown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof OfferWindow && dialog.isShowing())
				return true;
		return false;
	}
}
