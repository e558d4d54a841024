package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;

import com.elravo.mmandroid.R;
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

	/** Jobs 68 and 70: on a Russian device the share window signs in to VK through its login screen, posts on the wall, and the game gives the post bonus. */
	@Test
	public void aVkPostFromTheShareWindowGivesThePostBonus() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		new SocialPost(map).postTutorPassed();
		host.settle(200);
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof SocialNetPostWindow);
		assertTrue(share.findViewById(R.id.vk_container).isShown());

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
