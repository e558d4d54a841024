package com.elravo.mmandroid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.FzView;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.MarathonWindow;
import com.elravo.mmandroid.components.SettingsWindow;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.integration.gicenter.GiCenterManager;
import com.elravo.mmandroid.progress.ProgressSteps;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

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

	/** The GI icon touched on the map's amulet panel once the panel has it (the panel's icons left to right: facebook, then the GI center); the page it shows. */
	private FzView showThePage() throws Exception {
		final ViewGroup panel = (ViewGroup) host.current.findViewById(R.id.amulet_panel);
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return panel.getChildCount() >= 2;
			}
		}, 5000);
		ProgressSteps.touchAtCentre(panel.getChildAt(1));
		host.settle(100);
		assertTrue(GiCenterManager.isShow());
		return GiCenterManager.getInstance().getFzView();
	}

	private boolean settingsOpen() throws Exception {
		ProgressSteps.touchAtCentre(host.current.findViewById(R.id.button_settings));
		host.settle(100);
		return ShadowDialog.getLatestDialog() instanceof SettingsWindow && ShadowDialog.getLatestDialog().isShowing();
	}

	/** The GI icon shows the GI center over the map; windows wait while it is shown; a new map screen (Home, then the launcher) opens its windows and its GI icon shows the page on it; back closes it. */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void theGiCenterCoversTheMapUntilBack() throws Exception {
		ProgressSteps.startPastTutorial(host);
		// the panel was left empty while the tutorial ran; the next change of the list fills it (off the UI thread)
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
		FzView page = showThePage();
		assertTrue(page.getParent() != null);
		assertEquals(Constants.GI_CENTER_URL, shadowOf(page).getLastLoadedUrl());
		assertFalse(settingsOpen());

		// Home, then the launcher over the open page: a new map screen
		Activity last = host.current;
		new Instrumentation().callActivityOnPause(last);
		new Instrumentation().callActivityOnStop(last);
		map = host.start(8000);
		new Instrumentation().callActivityOnDestroy(last);
		// the new map screen's windows open: the visits' bonus first
		assertTrue(ShadowDialog.getLatestDialog() instanceof MarathonWindow && ShadowDialog.getLatestDialog().isShowing());
		WorldSteps.back(host, ShadowDialog.getLatestDialog());
		page = showThePage();
		assertEquals(map.findViewById(R.id.root), page.getParent());

		pressBack(page);
		assertFalse(GiCenterManager.isShow());
		assertEquals(null, page.getParent());
		assertTrue(settingsOpen());
	}
}
