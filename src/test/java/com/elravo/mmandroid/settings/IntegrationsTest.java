package com.elravo.mmandroid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.InformationWindow;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.integration.ads.AdEventWindow;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class IntegrationsTest {

	private final Host host = new Host();
	private Activity map;

	@After
	public void tearDown() throws Exception {
		closeWindowsAndStop(host);
	}

	/** The windows left open are closed, as the player would, so the dialog manager's layer is free for the next test. */
	static void closeWindowsAndStop(Host host) throws Exception {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				d.dismiss();
			}
		}
		host.settle(100);
		host.stop();
	}

	/** The map after the first start, with the tutorial passed as the game stores it. */
	static Activity startPastTheTutorial(Host host) throws Exception {
		Activity map = host.start(8000);
		TutorialManager.getInstance().setStatus(-1);
		TutorialManager.getInstance().restartTutor();
		host.settle(200);
		return map;
	}

	private Dialog top() {
		return ShadowDialog.getLatestDialog();
	}

	/** The messages button opens the information window; its FAQ tab shows the bundled help page. */
	@Test
	public void informationShowsTheBundledFaq() throws Exception {
		map = startPastTheTutorial(host);

		map.findViewById(R.id.button_messages).performClick();
		host.settle(200);
		Dialog info = top();
		assertTrue(info instanceof InformationWindow);
		info.findViewById(R.id.information_tab_2).performClick();

		String url = shadowOf((WebView) info.findViewById(R.id.web_content)).getLastLoadedUrl();
		assertEquals("file:///android_asset/html/mm_help_en.html", url);
		InputStream page = map.getAssets().open(url.substring("file:///android_asset/".length()));
		assertTrue(page.read() >= 0);
		page.close();
	}

	/** The video offer's button on a device where no ad is available tells the player so. */
	@Test
	public void aVideoOfferWithNoAdTellsThePlayer() throws Exception {
		map = startPastTheTutorial(host);
		EventMessageData offer = new EventMessageData();
		offer.code = "ad_adcolony";
		offer.title = "ad.reward";

		AdEventWindow window = new AdEventWindow(map, offer);
		window.show();
		window.findViewById(R.id.advert_btn).performClick();
		host.settle(200);

		assertTrue(host.describe(), host.describe().contains(Lang.text("no.video")));
	}
}
