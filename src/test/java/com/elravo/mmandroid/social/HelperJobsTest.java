package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.RoomButton;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.FinishRoomWindow;
import com.elravo.mmandroid.components.FriendFreeWindow;
import com.elravo.mmandroid.components.FriendTakeWindow;
import com.elravo.mmandroid.components.LevelUpDialog;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.graph.FriendWalkerManager;
import com.elravo.mmandroid.graph.GraphWalker;
import com.elravo.mmandroid.map.MapScreenTest;
import com.elravo.mmandroid.room.RobRoomTest;
import com.elravo.mmandroid.room.RoomPlayTest;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.anddev.andengine.entity.scene.Scene.ITouchArea;
import org.anddev.andengine.entity.shape.IShape;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelperJobsTest extends MapScreenTest {

	/** A tap on the room that holds the locked friend offers to free him; a friend freed from the room he was locked in walks on the map; tapping him and taking him in the window makes him the helping friend; a round and a rob with a helper show the coins they pay; rested after the help, a touch on him offers the alarm clock for its diamonds, which wakes him to help again. */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void aFriendWalkingOnTheMapIsTakenAsHelper() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		final int bob = VisitJobsTest.befriendBob(host, map);
		VisitJobsTest.awaitFriendsListed(host, map);
		// a new friend waits locked in one of the player's rooms; finishing that room frees him
		final FriendWalkerManager walkers = GameObjectManager.get().getMapObject().friendWalkerManager;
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

		// Carl, a second friend, waits locked in the living room; a round there with Bob's help frees him, and its
		// window shows the coins it paid, which the database holds above the panel until they drop on the map
		final int carl = VisitJobsTest.befriend(host, "Carl");
		VisitJobsTest.awaitFriendsListed(host, map);
		walkers.updateFriends();
		assertEquals(carl, walkers.getLockedFriend().id);
		int due = coinsToDrop();
		RoomPlayTest.findAllItems(host, RoomPlayTest.enterRoom(host, 1));
		Dialog round = VisitJobsTest.awaitShown(host, FinishRoomWindow.class);
		assertEquals(due + Integer.parseInt(text(round, R.id.user_reward_coins_val)), coinsToDrop());

		// Carl, freed, walks once a load of the map's friends puts him on his walk (a load passes over as many
		// friends as already walk); taken as helper, so does a rob with his help
		round.findViewById(R.id.cancel_bttn).performClick();
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				walkers.updateFriends();
				return walking.size() == 2;
			}
		}, 20000);
		GraphWalker carls = null;
		for (UserSocialInfoData walks : walking.keySet())
			if (walks.id == carl) carls = walking.get(walks);
		take(carls);
		assertEquals(carl, walkers.getHelpingFriend().id);
		// the rob's 10 coins in hand, whatever the round's series of clicks paid
		UserStorage.doAddMoney(1, 10);
		due = coinsToDrop();
		Dialog rob = RobRoomTest.robTheRoom(host, 1);
		assertEquals(due + Integer.parseInt(text(rob, R.id.user_reward_coins_val)), coinsToDrop());

		// Bob, rested after his round, offers the alarm clock for its diamonds (7 credited, as a payment is)
		User.user_make_payment(2, 7);
		UserStorage.addRealMoney(7);
		final int left = UserStorage.getRealMoney() - 5;
		// the rob's window and the level-up over it closed, a finger on Bob while Carl, drawn above him and walking the
		// same way, and the map's monsters are clear of him (the map takes a tap a moment after the finger leaves)
		WorldSteps.touchAtCentre(host, rob, rob.findViewById(R.id.cancel_bttn));
		LevelUpDialog up = GiftsJobsTest.shown(LevelUpDialog.class);
		if (up != null)
			WorldSteps.touchAtCentre(host, up, up.findViewById(R.id.btn_share));
		final GraphWalker bobWalks = walking.get(friend);
		final GraphWalker carlWalks = carls;
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				if (carlWalks.visual.mClip.collidesWith(bobWalks.visual.mClip))
					return false;
				for (ITouchArea area : GameObjectManager.get().getCurrentGameObject().getScene().getTouchAreas())
					if (area != bobWalks.visual.mClip && area instanceof IShape && bobWalks.visual.mClip.collidesWith((IShape) area))
						return false;
				return true;
			}
		}, 20000);
		FriendTakeWindow take = touchWalker(bobWalks);
		assertTrue(host.describe(), take != null);
		assertTrue(host.describe(), host.describe().contains("green_title: Bob"));
		assertEquals("5", text(take, R.id.energize_diamonds));
		WorldSteps.touchAtCentre(host, take, take.findViewById(R.id.energize_button));
		final UserSocialInfoData bobs = FriendStorage.getFriendSocialInfoData(bob);
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return bobs.helpedTime == 0;
			}
		}, 20000);
		assertEquals(0, bobs.helpedTime);
		assertEquals(left, UserStorage.getRealMoney());
		assertEquals(String.valueOf(left), ((TextView) host.current.findViewById(R.id.crystals)).getText().toString());
		assertEquals(left, SocialPostJobsTest.stored("money_real"));
		assertEquals(0, InventoryStorage.getItemCnt(5000));
		// awake, he is taken as the helper again
		take = VisitJobsTest.awaitShown(host, FriendTakeWindow.class);
		WorldSteps.touchAtCentre(host, take, take.findViewById(R.id.bttn_blue));
		assertEquals(bob, walkers.getHelpingFriend().id);
	}

	/** A finger on the friend where he walks on the map, the map scrolled to him: the window he opens. */
	private FriendTakeWindow touchWalker(GraphWalker walker) throws Exception {
		float[] at = walker.visual.mClip.convertLocalToSceneCoordinates(walker.visual.mClip.getWidth() / 2, walker.visual.mClip.getHeight() / 2);
		GameObjectManager.get().getCamera().setCenterDirect(at[0], at[1]);
		tap(at[0], at[1]);
		return VisitJobsTest.awaitShown(host, FriendTakeWindow.class);
	}

	/** A finger on a walking friend, and Take in his window. */
	private void take(GraphWalker walker) throws Exception {
		FriendTakeWindow take = touchWalker(walker);
		assertTrue(host.describe(), take != null);
		WorldSteps.touchAtCentre(host, take, take.findViewById(R.id.bttn_blue));
	}

	/** The coins the database holds above the panel: those of a room's window, until they drop on the map. */
	private static int coinsToDrop() {
		return SocialPostJobsTest.stored("money") - UserStorage.getMoney();
	}
}
