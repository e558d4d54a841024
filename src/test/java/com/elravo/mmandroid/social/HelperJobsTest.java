package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.RoomButton;
import com.elravo.mmandroid.components.FriendFreeWindow;
import com.elravo.mmandroid.components.FriendTakeWindow;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.game.MapGameObject;
import com.elravo.mmandroid.graph.FriendWalkerManager;
import com.elravo.mmandroid.graph.GraphWalker;
import com.elravo.mmandroid.graph.WalkerVisualComponent;
import com.elravo.mmandroid.map.MapScreenTest;
import com.elravo.mmandroid.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelperJobsTest extends MapScreenTest {

	/** Jobs 24, 63: a tap on the room that holds the locked friend offers to free him; a friend freed from the room he was locked in walks on the map; tapping him and taking him in the window makes him the helping friend. */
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
		// the tap the walker's touch handling reports
		Method click = WalkerVisualComponent.class.getDeclaredMethod("clickHappened");
		click.setAccessible(true);
		click.invoke(walking.get(friend).visual);
		FriendTakeWindow take = VisitJobsTest.awaitShown(host, FriendTakeWindow.class);
		assertTrue(host.describe(), take != null);
		host.layOut(take);
		take.findViewById(R.id.bttn_blue).performClick();
		host.settle(200);

		assertTrue(walkers.isFriendHelps());
		assertEquals(bob, walkers.getHelpingFriend().id);
		assertTrue(FriendStorage.getFriendSocialInfoData(bob).helps);
	}
}
