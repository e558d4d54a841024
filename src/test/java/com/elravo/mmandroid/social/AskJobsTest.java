/*
 * Checks that asking a friend for an item, through the call the game's ask buttons use, ends as a
 * gift wish on that friend's wall on the server. The test befriends a second player and opens the
 * friend chooser. It picks the only friend and waits until that friend's request time is stamped.
 * It then reads the friend's wall back through NetworkProtocol and checks the entry's type, code
 * and sender.
 */
package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.FriendsGiftWindow;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.wall.WallMessagePost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AskJobsTest {

	/**
	 * JUnit builds a new test object for each test, so each test gets its own Host, which tearDown
	 * stops.
	 */
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** An "ask" for an item, sent to a friend picked in the friend chooser, is a gift wish on that friend's wall. */
	@Test
	public void anItemAskedOfAFriendPickedInTheChooserIsAWishOnHisWall() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		final int bob = VisitJobsTest.befriendBob(host, map);
		VisitJobsTest.awaitFriendsListed(host, map);

		// what the "ask" buttons of quests, prerequisites and event windows call
		new WallMessagePost(map).showAskGiftWindow(951);
		FriendsGiftWindow chooser = VisitJobsTest.awaitShown(host, FriendsGiftWindow.class);
		assertTrue(host.describe(), chooser != null);
		GridView grid = (GridView) chooser.findViewById(R.id.friends_grid);
		// Only one friend exists, so the grid has one cell and cell 0 is that friend.
		assertEquals(1, grid.getAdapter().getCount());
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.avatar).performClick();
		// Polls for up to 10000 ms until the stamp appears; the assert below repeats the condition
		// so that a timeout fails with its message.
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return FriendStorage.getFriendSocialInfoData(bob).giftRequestTime > 0;
			}
		}, 10000);
		assertTrue("the friend is not asked again the same day", FriendStorage.getFriendSocialInfoData(bob).giftRequestTime > 0);
		// The only friend has already been asked, so no friend is left who can be asked for a
		// gift.
		assertTrue(FriendStorage.getFriendsCanRequestGift().isEmpty());

		// A one-element holder lets the anonymous callback hand the reply back to the test.
		final JSONArray[] wall = new JSONArray[1];
		NetworkProtocol.wallMessageList(bob, new IHTTPCallback() {
			public void httpCallback(HashMap<String, Object> response) {
				wall[0] = (JSONArray) response.get("response");
			}
		});
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return wall[0] != null;
			}
		}, 5000);
		assertEquals(1, wall[0].length());
		JSONObject wish = wall[0].getJSONObject(0);
		assertEquals(NetworkProtocol.WALLGIFTWISH_TYPE_GIFT, wish.getInt("type"));
		// The code comes back as a string, though it was passed as the int 951.
		assertEquals("951", wish.getString("code"));
		assertEquals(UserStorage.socialInfoId, wish.getInt("uid"));
	}
}
