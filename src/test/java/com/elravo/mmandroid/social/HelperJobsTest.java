package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.RoomButton;
import com.elravo.mmandroid.components.FinishRoomWindow;
import com.elravo.mmandroid.components.FriendFreeWindow;
import com.elravo.mmandroid.components.FriendTakeWindow;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.MapGameObject;
import com.elravo.mmandroid.graph.FriendWalkerManager;
import com.elravo.mmandroid.graph.GraphWalker;
import com.elravo.mmandroid.graph.WalkerVisualComponent;
import com.elravo.mmandroid.map.MapScreenTest;
import com.elravo.mmandroid.room.RobRoomTest;
import com.elravo.mmandroid.room.RoomPlayTest;
import com.elravo.mmandroid.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelperJobsTest extends MapScreenTest {

	/** Jobs 24, 63: a tap on the room that holds the locked friend offers to free him; a friend freed from the room he was locked in walks on the map; tapping him and taking him in the window makes him the helping friend; jobs 21, 22: a round and a rob with a helper show the coins they pay. */
	@Test
	public void aFriendWalkingOnTheMapIsTakenAsHelper() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		final int bob = VisitJobsTest.befriendBob(host, map);
		VisitJobsTest.awaitFriendsListed(host, map);
		// a new friend waits locked in one of the player's rooms; finishing that room frees him
		final FriendWalkerManager walkers = ((MapGameObject) GameObjectManager.get().getMapObject()).friendWalkerManager;
		assertEquals(bob, walkers.getLockedFriend().id);
		for (RoomButton rb : RoomButton.roomButtons) {
			if (walkers.containsLockedFriend(rb.rd.code)) {
				tapRoom(rb.rd.id);
			}
		}
		FriendFreeWindow free = VisitJobsTest.awaitShown(host, FriendFreeWindow.class);
		host.layOut(free);
		assertTrue(host.describe(), host.describe().contains("green_title: Bob"));
		assertFalse("one close: the red Close", free.findViewById(R.id.bttn_close).isShown());
		free.findViewById(R.id.bttn_red).performClick();
		host.settle(200);
		walkers.unlockFriend();
		assertEquals(1, FriendStorage.getFreeFriends().size());
		// back on the map, which puts its friends on their walks as it does when it loads
		walkers.updateFriends();
		Field field = FriendWalkerManager.class.getDeclaredField("friendWalkers");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		final Map<UserSocialInfoData, GraphWalker> walking = (Map<UserSocialInfoData, GraphWalker>) field.get(walkers);
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return walking.size() == 1;
			}
		}, 20000);
		assertEquals(1, walking.size());
		UserSocialInfoData friend = walking.keySet().iterator().next();
		assertEquals(bob, friend.id);
		take(walking.get(friend));

		assertTrue(walkers.isFriendHelps());
		assertEquals(bob, walkers.getHelpingFriend().id);
		assertTrue(FriendStorage.getFriendSocialInfoData(bob).helps);

		// job 21: Carl, a second friend, waits locked in the living room; a round there with Bob's help frees him, and its
		// window shows the coins it paid, which the database holds above the panel until they drop on the map
		final int carl = VisitJobsTest.befriend(host, "Carl");
		VisitJobsTest.awaitFriendsListed(host, map);
		walkers.updateFriends();
		assertEquals(carl, walkers.getLockedFriend().id);
		int due = coinsToDrop();
		RoomPlayTest.findAllItems(host, RoomPlayTest.enterRoom(host, 1));
		Dialog round = VisitJobsTest.awaitShown(host, FinishRoomWindow.class);
		assertEquals(due + Integer.parseInt(text(round, R.id.user_reward_coins_val)), coinsToDrop());

		// job 22: Carl, freed, walks once a load of the map's friends puts him on his walk (a load passes over as many
		// friends as already walk); taken as helper, so does a rob with his help
		round.findViewById(R.id.cancel_bttn).performClick();
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				walkers.updateFriends();
				return walking.size() == 2;
			}
		}, 20000);
		for (UserSocialInfoData walks : walking.keySet())
			if (walks.id == carl) friend = walks;
		take(walking.get(friend));
		assertEquals(carl, walkers.getHelpingFriend().id);
		due = coinsToDrop();
		Dialog rob = RobRoomTest.robTheLivingRoom(host);
		assertEquals(due + Integer.parseInt(text(rob, R.id.user_reward_coins_val)), coinsToDrop());
	}

	/** The tap a walking friend's touch handling reports, and Take in his window. */
	private void take(GraphWalker walker) throws Exception {
		Method click = WalkerVisualComponent.class.getDeclaredMethod("clickHappened");
		click.setAccessible(true);
		click.invoke(walker.visual);
		FriendTakeWindow take = VisitJobsTest.awaitShown(host, FriendTakeWindow.class);
		assertTrue(host.describe(), take != null);
		host.layOut(take);
		take.findViewById(R.id.bttn_blue).performClick();
		host.settle(200);
	}

	/** The coins the database holds above the panel: those of a room's window, until they drop on the map. */
	private static int coinsToDrop() {
		return SocialPostJobsTest.stored("money") - UserStorage.getMoney();
	}
}
