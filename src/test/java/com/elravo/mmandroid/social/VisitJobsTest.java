package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.RoomButton;
import com.elravo.mmandroid.commands.OpenRoomCommand;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.components.FirstFriendBonusWindow;
import com.elravo.mmandroid.components.MarathonWindow;
import com.elravo.mmandroid.components.SocialWindow;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.OtherUserStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.map.MapScreenTest;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.UserInfoDumper;
import com.elravo.mmandroid.progress.ProgressSteps;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.world.WorldSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class VisitJobsTest extends MapScreenTest {

	/** The player registers from the friends window; Bob, past the tutorial on a second device, saves his short info and becomes the player's friend. */
	/** The friends window's friends tab, opened until the server's friend list fills it, and closed. */
	static void awaitFriendsListed(Host host, Activity map) throws Exception {
		friendsListed(host, map, 1);
		GiftsJobsTest.shown(SocialWindow.class).findViewById(R.id.bttn_close).performClick();
		host.settle(200);
	}

	/** The friends window's friends tab, opened until the server's friend list fills that many rows: its list. */
	static ListView friendsListed(Host host, Activity map, final int rows) throws Exception {
		map.findViewById(R.id.button_friends).performClick();
		SocialWindow friends = awaitShown(host, SocialWindow.class);
		friends.findViewById(R.id.social_tab2).performClick();
		final ListView list = (ListView) friends.findViewById(R.id.social_list);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() >= rows;
			}
		}, 5000);
		return list;
	}

	static int befriendBob(Host host, Activity map) throws Exception {
		// the player registers from the friends window, as its first opening asks
		map.findViewById(R.id.button_friends).performClick();
		host.settle(200);
		GiftsJobsTest.registerAs(host, "Anna");
		awaitShown(host, SocialWindow.class).findViewById(R.id.bttn_close).performClick();
		host.settle(200);
		return befriend(host, "Bob");
	}

	/** A friend on a second device, past the tutorial, saves his short info and becomes the player's friend. */
	static int befriend(Host host, String nick) throws Exception {
		final int me = UserStorage.socialInfoId;
		final GiftsJobsTest.Device other = new GiftsJobsTest.Device(host);
		final int friend = other.register(nick);
		// the friend's game saves the short info of a player past the tutorial
		other.run(new Runnable() {
			public void run() {
				UserInfoDumper.sendShortInfo(false, false);
			}
		});
		final JSONObject[] reply = new JSONObject[1];
		other.run(new Runnable() {
			public void run() {
				NetworkProtocol.communityFriendAdd(me, other.keep(reply));
			}
		});
		other.await(reply);
		NetworkProtocol.friendRequestAnswer(friend, true, other.keep(reply));
		other.await(reply);

		// as the program's callers of these requests do once they are answered
		com.elravo.mmandroid.net.RequestManager.RequestManagerImpl.get().hideDialog();
		return friend;
	}

	static <T extends android.app.Dialog> T awaitShown(Host host, final Class<T> type) throws Exception {
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return GiftsJobsTest.shown(type) != null;
			}
		}, 5000);
		return GiftsJobsTest.shown(type);
	}

	/** A friend is visited from the friends window, the bonus of his visit taken on the panel and in memory as the database keeps it, and a finger on a room he opened helps there, counted, its coins and stamina on the panel as the database keeps them; the arrows beside his map take the player to the next friend and back; Home leaves none of his panels on the player's map, and the menu and quests where they were; after Back and a new launch the arrows beside a friend between two show both, with the reputation levels the friends window shows, and take a touch. */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void aFriendVisitedFromTheFriendsWindowIsHelpedInHisOpenedRoom() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		// as the tutorial leaves the house: the first room opened, the kitchen key its first play grants, the kitchen opened
		new OpenRoomCommand().room_open(1);
		new InventoryCollection(Bonus.bonus_apply(209)).addToInventory(false);
		new OpenRoomCommand().room_open(755);
		// a player who drew the third profession, which Bob's save, made in this process, names too
		UserStorage.professionId = 3;
		// and who spent stamina
		UserStorage.setEndurance(12);
		final int bob = befriendBob(host, map);
		final int carl = befriend(host, "Carl");
		int[] menuAt = new int[2], questsAt = new int[2], at = new int[2];
		map.findViewById(R.id.button_friends).getLocationInWindow(menuAt);
		map.findViewById(R.id.quests_list).getLocationInWindow(questsAt);

		ListView list = friendsListed(host, map, 2);
		assertEquals(2, list.getAdapter().getCount());
		boolean bobFirst = ((UserSocialInfoData) list.getAdapter().getItem(0)).id == bob;
		View row = list.getAdapter().getView(bobFirst ? 0 : 1, null, list);
		row.findViewById(R.id.social_item_button_green).performClick();
		for (int spent = 0; spent < 3000 && LiquidStorage.currentState != LiquidStorage.STATES.ON_FRIEND_MAP; spent += 50)
			host.settle(50);
		host.settle(300);
		assertEquals(LiquidStorage.STATES.ON_FRIEND_MAP, LiquidStorage.currentState);
		assertEquals(bob, OtherUserStorage.id);
		assertEquals(View.VISIBLE, map.findViewById(R.id.guest_right_panel).getVisibility());
		assertTrue(map.findViewById(R.id.friendname).isShown());
		assertEquals("Scientist", ((TextView) map.findViewById(R.id.guest_right_bottom_panel_600).findViewById(R.id.profession_value)).getText().toString());
		assertFalse("the player's own stats", map.findViewById(R.id.name).isShown() || map.findViewById(R.id.strength).isShown());

		RoomButton room = null;
		for (RoomButton rb : RoomButton.roomButtons)
			if (rb.rd.id == 1)
				room = rb;
		assertTrue("a help marker on the friend's opened room", room.helpClip != null);
		awaitShown(host, FirstFriendBonusWindow.class).findViewById(R.id.bttn_ok).performClick();
		// the friend bonus taken: its coins, experience and stamina on the panel and in memory as the database keeps them
		awaitPaid(map);
		// a finger on each room he opened helps there: the coins and stamina its bonus pays, on the panel as the database keeps them
		int helps = 0;
		for (int roomId : new int[] {1, 755}) {
			tapRoom(roomId);
			assertEquals(++helps, OtherUserStorage.getHelpActionCount());
			awaitPaid(map);
		}
		assertEquals(1, room.helpClip.stat);

		// the arrow beside Bob's map takes the player to Carl's, and the other one back
		int toCarl = bobFirst ? R.id.arrow_right_go_to_friend : R.id.arrow_left_go_to_friend;
		int toBob = bobFirst ? R.id.arrow_left_go_to_friend : R.id.arrow_right_go_to_friend;
		for (int[] step : new int[][] {{toCarl, carl}, {toBob, bob}}) {
			ProgressSteps.touchAtCentre(map.findViewById(step[0]));
			for (int spent = 0; spent < 3000 && OtherUserStorage.id != step[1]; spent += 50)
				host.settle(50);
			host.settle(300);
			assertEquals(step[1], OtherUserStorage.id);
		}

		ProgressSteps.touchAtCentre(map.findViewById(R.id.button_go_home));
		host.settle(1000);
		assertEquals(LiquidStorage.STATES.ON_MAP, LiquidStorage.currentState);
		awaitPaid(map);
		for (int id : new int[] {R.id.guest_right_bottom_panel_600, R.id.friendname, R.id.stars, R.id.hearts, R.id.friend_avatar, R.id.arrow_left_friend_name,
				R.id.arrow_right_friend_name, R.id.arrow_left_friend_ava, R.id.arrow_right_friend_level, R.id.arrow_left_friend_replevel, R.id.help_icon_hand_txt})
			assertFalse(map.findViewById(id).isShown());
		map.findViewById(R.id.button_friends).getLocationInWindow(at);
		assertEquals("the menu where it was", menuAt[1], at[1]);
		map.findViewById(R.id.quests_list).getLocationInWindow(at);
		assertEquals("the quests where they were", questsAt[1], at[1]);

		// Back on the map and the launcher again; the new screen's arrows beside the middle of three friends
		befriend(host, "Dana");
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		map = host.start(8000);
		WorldSteps.back(host, awaitShown(host, MarathonWindow.class));
		list = friendsListed(host, map, 3);
		String repBefore = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.social_item_repa)).getText().toString();
		String repAfter = ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.social_item_repa)).getText().toString();
		int after = ((UserSocialInfoData) list.getAdapter().getItem(2)).id;
		list.getAdapter().getView(1, null, list).findViewById(R.id.social_item_button_green).performClick();
		for (int spent = 0; spent < 3000 && LiquidStorage.currentState != LiquidStorage.STATES.ON_FRIEND_MAP; spent += 50)
			host.settle(50);
		host.settle(300);
		assertTrue(map.findViewById(R.id.arrow_left_go_to_friend).isShown() && map.findViewById(R.id.arrow_right_go_to_friend).isShown());
		assertEquals("the reputation level the friends window shows", repBefore, ((TextView) map.findViewById(R.id.arrow_left_friend_replevel)).getText().toString());
		assertEquals(repAfter, ((TextView) map.findViewById(R.id.arrow_right_friend_replevel)).getText().toString());
		ProgressSteps.touchAtCentre(map.findViewById(R.id.arrow_right_go_to_friend));
		for (int spent = 0; spent < 3000 && OtherUserStorage.id != after; spent += 50)
			host.settle(50);
		assertEquals(after, OtherUserStorage.id);
	}

	/** The coins dropped on the map taken: the panel's and memory's gold what the database keeps, and the stamina and experience too. */
	private void awaitPaid(final Activity map) throws Exception {
		final TextView money = (TextView) map.findViewById(R.id.money);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return UserStorage.getMoney() == SocialPostJobsTest.stored("money") && money.getText().toString().equals(MiscFuncs.separateDigitGroups(String.valueOf(UserStorage.getMoney())));
			}
		}, 10000);
		assertEquals(SocialPostJobsTest.stored("money"), UserStorage.getMoney());
		assertEquals(MiscFuncs.separateDigitGroups(String.valueOf(UserStorage.getMoney())), money.getText().toString());
		assertEquals(UserSkillData.UserSkillStorage.get().getSkillValue("ENDURANCE"), UserStorage.getEndurance());
		assertEquals(UserStorage.getEndurance() + "/" + UserStorage.getEnduranceMax(), ((TextView) map.findViewById(R.id.strength)).getText().toString());
		ProgressSteps.assertStoredOnceDropsAreTaken(host);
	}

}
