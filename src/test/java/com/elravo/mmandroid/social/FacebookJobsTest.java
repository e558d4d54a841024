/*
 * Drives the share window shown for a passed tutorial. Its Facebook button signs in and pays a
 * first sign-in reward in money_real. A post with only Facebook ticked then pays the post bonus in
 * money. Both amounts are read from the stored user row.
 */
package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The share window signs in to Facebook (first sign-in reward), posts on the wall, and the game gives the post bonus. */
	@Test
	public void aFacebookPostFromTheShareWindowGivesThePostBonus() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		new SocialPost(map).postTutorPassed();
		host.settle(200);
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof SocialNetPostWindow);

		int gems = SocialPostJobsTest.stored("money_real");
		share.findViewById(R.id.btn_facebook).performClick();
		// Polls in 50 ms steps for at most 3000 ms and stops at the first change, so the assert
		// sees only the first credit.
		for (int spent = 0; spent < 3000 && SocialPostJobsTest.stored("money_real") == gems; spent += 50)
			host.settle(50);
		assertEquals("the first Facebook sign-in is rewarded in diamonds", gems + 5, SocialPostJobsTest.stored("money_real"));

		((CheckBox) share.findViewById(R.id.img_check_facebook)).setChecked(true);
		((CheckBox) share.findViewById(R.id.img_check_vk)).setChecked(false);
		((CheckBox) share.findViewById(R.id.img_check_twitter)).setChecked(false);
		int money = SocialPostJobsTest.stored("money");
		share.findViewById(R.id.bttn_red).performClick();
		// The same poll as above, this time on the coin column.
		for (int spent = 0; spent < 3000 && SocialPostJobsTest.stored("money") == money; spent += 50)
			host.settle(50);
		assertEquals("the post bonus is paid in coins", money + 100, SocialPostJobsTest.stored("money"));
	}

}
