package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.SocialServiceWindow;
import com.elravo.mmandroid.components.SocialWindow;
import com.elravo.mmandroid.commands.UserSocialInfoCommand;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.graph.FriendWalkerManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** A friend request from another player is accepted in the friends window's invites tab, he is put on the map and walks it once freed, and he is listed as a friend on both sides. */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void aFriendRequestAcceptedInTheFriendsWindowMakesBothFriends() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		final int me = UserStorage.socialInfoId;
		final GiftsJobsTest.Device other = new GiftsJobsTest.Device(host);
		final int bob = bobAsksToBeFriends(other);

		map.findViewById(R.id.button_friends).performClick();
		host.settle(200);
		GiftsJobsTest.registerAs(host, "Anna");
		SocialWindow friends = null;
		for (int spent = 0; spent < 3000 && (friends = GiftsJobsTest.shown(SocialWindow.class)) == null; spent += 50)
			host.settle(50);
		friends.findViewById(R.id.social_tab3).performClick();
		ListView list = (ListView) friends.findViewById(R.id.social_list);
		for (int spent = 0; spent < 3000 && list.getAdapter().getCount() == 0; spent += 50)
			host.settle(50);
		assertEquals(1, list.getAdapter().getCount());
		UserSocialInfoData asking = (UserSocialInfoData) list.getAdapter().getItem(0);
		assertEquals(bob, asking.id);
		assertEquals(UserSocialInfoCommand.SOCIAL_STATUS_FRIENDSHIP_REQUESTED, asking.status);
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.social_item_button_blue).performClick();
		for (int spent = 0; spent < 3000 && asking.status != UserSocialInfoCommand.SOCIAL_STATUS_FRIEND; spent += 50)
			host.settle(50);
		host.settle(300);
		// the new friend is on the map at once, locked in one of its rooms; a round won there frees him
		// (FinishRoomWindow), and back on the map (ContentManager.backFromTheRoom resumes it) he walks free
		String scene = host.describe().split("-- engine scene --")[1].split("-- window")[0];
		assertTrue(scene, scene.contains("Bob"));
		FriendWalkerManager walkers = GameObjectManager.get().getMapObject().friendWalkerManager;
		assertEquals(bob, walkers.getLockedFriend().id);
		walkers.unlockFriend();
		((MapActivity) map).onResume();
		assertNull(walkers.getLockedFriend());
		scene = host.describe().split("-- engine scene --")[1].split("-- window")[0];
		assertTrue(scene, scene.contains("Bob"));

		friends.findViewById(R.id.social_tab2).performClick();
		host.settle(300);
		assertEquals(1, list.getAdapter().getCount());
		UserSocialInfoData friend = (UserSocialInfoData) list.getAdapter().getItem(0);
		assertEquals("Bob", friend.nickname);
		assertEquals(UserSocialInfoCommand.SOCIAL_STATUS_FRIEND, friend.status);
		final JSONArray[] bobs = new JSONArray[1];
		other.run(new Runnable() {
			public void run() {
				NetworkProtocol.friendList(new IHTTPCallback() {
					public void httpCallback(HashMap<String, Object> response) {
						bobs[0] = (JSONArray) response.get("response");
					}
				});
			}
		});
		for (int spent = 0; spent < 3000 && bobs[0] == null; spent += 50)
			host.settle(50);
		assertEquals(1, bobs[0].length());
		assertEquals(me, bobs[0].getJSONObject(0).getInt("uid"));
		assertEquals(UserSocialInfoCommand.SOCIAL_STATUS_FRIEND, bobs[0].getJSONObject(0).getInt("status"));

		// the services tab's first row shows the player's own code to share, with no input or button beside it
		friends.findViewById(R.id.social_tab4).performClick();
		host.layOut(friends);
		WorldSteps.touchAtCentre(host, friends, list.getChildAt(0).findViewById(R.id.social_item_button_green));
		SocialServiceWindow code = null;
		for (int spent = 0; spent < 3000 && (code = GiftsJobsTest.shown(SocialServiceWindow.class)) == null; spent += 50)
			host.settle(50);
		assertTrue(host.describe(), host.describe().contains("socsvc_text_code: FR" + me));
		assertNull(code.findViewById(R.id.bttn_ok));
		assertNull(code.findViewById(R.id.socsvc_input_code));

		// the next rows (the list scrolled to its end) take a friend's code and a present code, without Twitter or VK
		// icons that do nothing
		for (int service = 1; service <= 2; service++) {
			WorldSteps.back(host, code);
			WorldSteps.dragUp(host, list);
			WorldSteps.touchAtCentre(host, friends, list.getChildAt(service).findViewById(R.id.social_item_button_green));
			code = GiftsJobsTest.shown(SocialServiceWindow.class);
			assertTrue(code.findViewById(R.id.socsvc_input_code).isShown());
			assertNull(code.findViewById(R.id.socsvc_image_tw));
			assertNull(code.findViewById(R.id.socsvc_image_vk));
		}
	}

	/** Bob registers on the other device and asks the player to be friends; returns his id. */
	static int bobAsksToBeFriends(final GiftsJobsTest.Device other) throws Exception {
		final int me = UserStorage.socialInfoId;
		final int bob = other.register("Bob");
		final JSONObject[] reply = new JSONObject[1];
		other.run(new Runnable() {
			public void run() {
				NetworkProtocol.communityFriendAdd(me, other.keep(reply));
			}
		});
		other.await(reply);
		return bob;
	}

}
