/*
 * Repeats the friend-request flow with the default locale switched to Persian, whose numbers are
 * written with their own digits. It checks that the asking player, and then the accepted friend,
 * are stored with the right status and nickname. The locale is changed after startup, so the
 * request, the register step and the friends window all run under it.
 */
package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.UserSocialInfoCommand;
import com.elravo.mmandroid.commands.serverlogic.UserSocialInfo;
import com.elravo.mmandroid.components.RegisterDialog;
import com.elravo.mmandroid.components.SocialWindow;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FriendsLocaleTest {

	private final Host host = new Host();
	/**
	 * The locale in force when the test object is built; tearDown restores it, so later tests in
	 * the same JVM see the usual one.
	 */
	private final Locale own = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(own);
		host.stop();
	}

	/** A friend request on a device set to Persian, whose numbers have digits of their own: the asking player and then the friend are kept. */
	@Test
	public void aFriendAcceptedOnAPersianDeviceIsKept() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		Locale.setDefault(new Locale("fa", "IR"));
		final int bob = FriendsJobsTest.bobAsksToBeFriends(new GiftsJobsTest.Device(host));

		map.findViewById(R.id.button_friends).performClick();
		// registerAs asserts that the register dialog is already shown, so the test first waits up
		// to 5000 ms for it.
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return GiftsJobsTest.shown(RegisterDialog.class) != null;
			}
		}, 5000);
		GiftsJobsTest.registerAs(host, "Anna");
		// A one-element holder lets the condition both find the window and hand it back.
		final SocialWindow[] friends = new SocialWindow[1];
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return (friends[0] = GiftsJobsTest.shown(SocialWindow.class)) != null;
			}
		}, 5000);
		friends[0].findViewById(R.id.social_tab3).performClick();
		final ListView list = (ListView) friends[0].findViewById(R.id.social_list);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() > 0;
			}
		}, 5000);
		// The status is read from UserSocialInfo rather than the adapter, so the stored record
		// itself is checked.
		assertEquals(UserSocialInfoCommand.SOCIAL_STATUS_FRIENDSHIP_REQUESTED, UserSocialInfo.social_info_get(bob).status);

		final UserSocialInfoData asking = (UserSocialInfoData) list.getAdapter().getItem(0);
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.social_item_button_blue).performClick();
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return asking.status == UserSocialInfoCommand.SOCIAL_STATUS_FRIEND;
			}
		}, 5000);
		assertEquals(UserSocialInfoCommand.SOCIAL_STATUS_FRIEND, UserSocialInfo.social_info_get(bob).status);
		assertEquals("Bob", UserSocialInfo.social_info_get(bob).nickname);
	}
}
