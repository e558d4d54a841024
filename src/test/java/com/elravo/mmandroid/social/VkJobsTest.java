package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.SettingsWindow;
import com.elravo.mmandroid.social.vksdk.VKManager;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class VkJobsTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** A Russian player sees texts, not their keys, on the map, in the settings with their VK block and in the information window. */
	@Test
	public void aRussianPlayerSeesTextsOnTheMapInTheSettingsAndTheInformation() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		assertNoKeys(host.describe());

		map.findViewById(R.id.button_settings).performClick();
		host.settle(200);
		Dialog settings = ShadowDialog.getLatestDialog();
		assertTrue(settings instanceof SettingsWindow);
		assertTrue(settings.findViewById(R.id.btn_vk_group).isShown());
		assertNoKeys(host.describe());
		settings.findViewById(R.id.dialog_settings_button_ok).performClick();
		host.settle(100);

		// the information window's pages are the Russian ones
		map.findViewById(R.id.button_messages).performClick();
		host.settle(200);
		Dialog info = ShadowDialog.getLatestDialog();
		for (int tab : new int[] { R.id.information_tab_2, R.id.information_tab_3, R.id.information_tab_4 }) {
			info.findViewById(tab).performClick();
			String url = shadowOf((WebView) info.findViewById(R.id.web_content)).getLastLoadedUrl();
			assertTrue(url, url.endsWith("_ru.html"));
			map.getAssets().open(url.substring("file:///android_asset/".length())).close();
		}
		assertNoKeys(host.describe());
		info.findViewById(R.id.bttn_close).performClick();
		host.settle(100);
	}

	/** No text on the screen is a language key like "gsw.settings" or "MBunker_enter_btn". */
	static void assertNoKeys(String screen) {
		for (String line : screen.split("\n")) {
			String text = line.replaceFirst("^\\s+(\\[button\\] )?[a-z0-9_]*: ", "").trim();
			assertFalse(screen, text.matches("[A-Za-z][A-Za-z0-9]*([._][A-Za-z0-9]+)+"));
		}
	}

	/** On a Russian device the share window signs in to VK through its login screen, posts on the wall, and the game gives the post bonus. */
	@Test
	public void aVkPostFromTheShareWindowGivesThePostBonus() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		new SocialPost(map).postTutorPassed();
		host.settle(200);
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof SocialNetPostWindow);
		assertTrue(share.findViewById(R.id.vk_container).isShown());
		assertNoKeys(host.describe());

		share.findViewById(R.id.btn_vk).performClick();
		// Android runs the login screen the game starts and hands its result back to the map
		ShadowActivity.IntentForResult login = shadowOf(map).getNextStartedActivityForResult();
		Activity screen = Robolectric.buildActivity(Class.forName(login.intent.getComponent().getClassName()).asSubclass(Activity.class), login.intent).setup().get();
		assertTrue(screen.isFinishing());
		shadowOf(map).receiveResult(login.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		host.settle(100);
		assertTrue(VKManager.get().isLoggedIn());

		((CheckBox) share.findViewById(R.id.img_check_facebook)).setChecked(false);
		((CheckBox) share.findViewById(R.id.img_check_twitter)).setChecked(false);
		((CheckBox) share.findViewById(R.id.img_check_vk)).setChecked(true);
		int money = SocialPostJobsTest.stored("money");
		share.findViewById(R.id.bttn_red).performClick();
		for (int spent = 0; spent < 3000 && SocialPostJobsTest.stored("money") == money; spent += 50)
			host.settle(50);
		assertEquals("the post bonus is paid in coins", money + 100, SocialPostJobsTest.stored("money"));
	}
}
