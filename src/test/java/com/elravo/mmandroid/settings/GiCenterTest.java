package com.elravo.mmandroid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.FzView;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.SettingsWindow;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.integration.gicenter.GiCenterManager;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Alone in its class: the amulet panel and the GI center keep the first map they were built on. */
@RunWith(RobolectricTestRunner.class)
public class GiCenterTest {

	private final Host host = new Host();
	private Activity map;

	@After
	public void tearDown() throws Exception {
		IntegrationsTest.closeWindowsAndStop(host);
	}

	/**
	 * The back key's release on a focused web view. Robolectric's web view keeps keys to its own part, so the key goes
	 * to the view's key listener as Android's View.dispatchKeyEvent hands it on.
	 */
	private static void pressBack(View view) {
		Object listeners = ReflectionHelpers.getField(view, "mListenerInfo");
		View.OnKeyListener listener = ReflectionHelpers.getField(listeners, "mOnKeyListener");
		listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Job 79: the GI icon shows the GI center over the map; windows wait while it is shown; back closes it. */
	@Test
	public void theGiCenterCoversTheMapUntilBack() throws Exception {
		map = IntegrationsTest.startPastTheTutorial(host);
		// the panel's icons left to right: facebook, then the GI center
		ViewGroup panel = (ViewGroup) map.findViewById(R.id.amulet_panel);
		// the panel was left empty while the tutorial ran; the next change of the list fills it (off the UI thread)
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
		for (int i = 0; i < 100 && panel.getChildCount() < 2; i++) {
			Thread.sleep(20);
			host.settle(50);
		}
		panel.getChildAt(1).performClick();
		host.settle(100);

		FzView page = GiCenterManager.getInstance().getFzView();
		assertTrue(GiCenterManager.isShow());
		assertTrue(page.getParent() != null);
		assertEquals(Constants.GI_CENTER_URL, shadowOf(page).getLastLoadedUrl());
		map.findViewById(R.id.button_settings).performClick();
		host.settle(100);
		assertFalse(ShadowDialog.getLatestDialog() instanceof SettingsWindow);

		pressBack(page);
		assertFalse(GiCenterManager.isShow());
		assertEquals(null, page.getParent());
		map.findViewById(R.id.button_settings).performClick();
		host.settle(100);
		assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsWindow);
	}
}
