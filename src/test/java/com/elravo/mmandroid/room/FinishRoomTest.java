package com.elravo.mmandroid.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.FinishRoomWindow;
import com.elravo.mmandroid.components.LevelUpDialog;
import com.elravo.mmandroid.components.OpenRoomWindow;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.components.roomui.DropItem;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserRoomStorage;
import com.elravo.mmandroid.dataex.UserSkillData;
import com.elravo.mmandroid.game.RoomGameObject;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.map.MapScreenTest;
import com.elravo.mmandroid.testutil.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;


@RunWith(RobolectricTestRunner.class)
public class FinishRoomTest extends MapScreenTest {

	@Before
	public void setUp() throws Exception {
		RoomPlayTest.startPastTutorial(host);
	}

	@Test
	public void winningTheRoundShowsTheRewardsCountsTheRoomAndReturnsToTheMap() throws Exception {
		int count = RoomDataStorage.getUserRoom(1).totalCount;
		// the round, in the Silhouette mode whose share it pays, raises the living room's mastery: its progress stands one round short
		UserRoomData userRoom = RoomDataStorage.getUserRoom(1);
		userRoom.count = (int) Math.ceil(100.0 / userRoom.getMasterLevelData().percentPerExec) - 1;
		userRoom._nextModeId = 2;
		UserRoomStorage.get().save(userRoom);
		RoomGameObject room = RoomPlayTest.enterLivingRoom(host);
		RoomPlayTest.findAllItems(host, room);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() instanceof FinishRoomWindow && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 20000);

		final Dialog window = ShadowDialog.getLatestDialog();
		assertTrue(window instanceof FinishRoomWindow);
		assertEquals(View.VISIBLE, window.findViewById(R.id.user_congrat_text_header_success).getVisibility());
		assertTrue(text(window, R.id.user_congrat_found_text).matches("\\D*(\\d+)\\D+\\1\\D*"));
		int coins = Integer.parseInt(text(window, R.id.user_reward_coins_val));
		assertTrue(coins > 0);
		assertEquals(count + 1, RoomDataStorage.getUserRoom(1).totalCount);
		// the mastery rose, and the window shows the experience the round paid at the level it was played at with its mode's
		// share, above what its clicks dropped in the room: what the database holds above the panel until it drops on the map
		assertEquals(1, RoomDataStorage.getUserRoom(1).masterLevel);
		assertEquals(UserSkillData.UserSkillStorage.get().getSkillValue("EXP") - UserStorage.getExp(), Long.parseLong(text(window, R.id.user_reward_exp_val)));

		window.findViewById(R.id.cancel_bttn).performClick();
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return !window.isShowing();
			}
		}, 10000);
		assertEquals(LiquidStorage.STATES.ON_MAP, LiquidStorage.currentState);
		// the round's rewards come down on the map as drops
		assertEquals(null, LiquidStorage.finishRoomCommandResult);
		assertTrue(MapDropItemManager.areItemsOnMap(-1));

		// the round's experience brings a new level; that window closed, the bubble is gone and a tap on the
		// map picks up the coins where they fell
		Dialog levelUp = ShadowDialog.getLatestDialog();
		assertTrue(levelUp instanceof LevelUpDialog && levelUp.isShowing());
		levelUp.findViewById(R.id.btn_share).performClick();
		host.settle(1000);
		assertEquals(View.GONE, LiquidStorage.getMapActivity().bubbleWidget.getVisibility());
		// the quest the round finished shows its window back on the map
		Dialog quest = ShadowDialog.getLatestDialog();
		assertTrue(quest instanceof QuestInfoWindow && quest.isShowing());
		ArrayList<DropItem> drops = new ArrayList<DropItem>(MapDropItemManager.dropList);
		quest.findViewById(R.id.ok_button).performClick();
		host.settle(1000);
		int money = UserStorage.getMoney();
		for (DropItem drop : drops) {
			// a coin that fell over it takes the first tap
			for (int taps = 0; drop.drop_type == MapDropItemManager.TYPE_MONEY && MapDropItemManager.dropList.contains(drop); taps++) {
				assertTrue(taps < 3);
				float[] at = drop.coin.convertLocalToSceneCoordinates(drop.coin.getWidth() / 2, drop.coin.getHeight() / 2);
				tap(at[0], at[1]);
			}
		}
		// with the quest's reward coins, where they fell on the round's
		assertTrue(UserStorage.getMoney() >= money + coins);
		// and no room card opened behind a coin
		assertFalse(ShadowDialog.getLatestDialog() instanceof OpenRoomWindow && ShadowDialog.getLatestDialog().isShowing());

		// the coins and experience the panel shows are the ones kept: the same after a restart
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return !MapDropItemManager.areItemsOnMap(-1);
			}
		}, 10000);
		money = UserStorage.getMoney();
		int exp = UserStorage.getExp();
		RoomPlayTest.restart(host);
		assertEquals(money, UserStorage.getMoney());
		assertEquals(exp, UserStorage.getExp());
	}
}
