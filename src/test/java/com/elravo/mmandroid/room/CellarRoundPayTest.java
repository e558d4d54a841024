package com.elravo.mmandroid.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.FinishRoomWindow;
import com.elravo.mmandroid.components.MiniStoreWindow;
import com.elravo.mmandroid.components.OpenRoomWindow;
import com.elravo.mmandroid.components.roomui.DropItem;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserRoomStorage;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.contextsale.ContextSaleWindow;
import com.elravo.mmandroid.map.MapScreenTest;
import com.elravo.mmandroid.progress.ProgressSteps;
import com.elravo.mmandroid.social.SocialPostJobsTest;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class CellarRoundPayTest extends MapScreenTest {

	// a cellar round pays its silver once and no gold, its drops picked up on the cellar map, all of it kept
	@Test
	public void aCellarRoundPaysItsSilverOnceAndNoGold() throws Exception {
		RoomPlayTest.startPastTutorial(host);
		ProgressSteps.enterTheCellar(host);

		// the room robbed from its card, its price in the silver he has, leaves him on the cellar map with its
		// drops and its quest's picked up there; the elevator then takes him home, where a room's card opens by a touch
		long before = UserStorage.getMoneyManager().getSerebro();
		int price = RoomDataStorage.getRoom(24).fin_btn_money;
		assertTrue(before >= price);
		Dialog rob = RobRoomTest.robTheRoom(host, 24);
		// the rob takes its price in silver and pays the silver its window shows
		assertEquals(before - price + Integer.parseInt(text(rob, R.id.user_reward_coins_val)), UserStorage.getMoneyManager().getSerebro());
		WorldSteps.touchAtCentre(host, rob, rob.findViewById(R.id.cancel_bttn));
		Dialog quest = ShadowDialog.getLatestDialog();
		WorldSteps.touchAtCentre(host, quest, quest.findViewById(R.id.ok_button));
		assertTrue(LiquidStorage.isOnCellarMap() && MapDropItemManager.areItemsOnMap(MapDropItemManager.TYPE_ALL));
		pickUpTheDrops();
		assertTrue(MapDropItemManager.dropList.isEmpty());
		// the light bar opens the mini store of the cellar's light; its wax candle is bought for
		// its 10 silver, and its Use gives 10 light, up to the most light there is
		long light = UserStorage.getEnergyManager().getEnergyLight();
		long purse = UserStorage.getMoneyManager().getSerebro();
		assertTrue(light < UserStorage.getEnergyManager().getEnergyLightMax());
		ProgressSteps.touchAtCentre(host.current.findViewById(R.id.energy_light_progress_bar));
		final Dialog mini = WorldSteps.awaitShown(host, MiniStoreWindow.class);
		final TextView candle = (TextView) mini.findViewById(R.id.ministore_item1).findViewById(R.id.ministore_button_use);
		assertEquals("Wax candle", text(mini, R.id.ministore_text_caption));
		WorldSteps.touchAtCentre(host, mini, candle);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return candle.getText().toString().equals("Use");
			}
		}, 10000);
		assertEquals(purse - 10, UserStorage.getMoneyManager().getSerebro());
		WorldSteps.touchAtCentre(host, mini, candle);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return !mini.isShowing();
			}
		}, 10000);
		assertEquals(Math.min(light + 10, UserStorage.getEnergyManager().getEnergyLightMax()), UserStorage.getEnergyManager().getEnergyLight());
		host.current.findViewById(R.id.elevator_button_main).performClick();
		host.current.findViewById(R.id.elevator_button1).performClick();
		host.settle(1000);
		// back on the house map, the living room's rob drops its coins and experience there, each taken by a touch
		Dialog home = RobRoomTest.robTheRoom(host, 1);
		WorldSteps.touchAtCentre(host, home, home.findViewById(R.id.cancel_bttn));
		quest = ShadowDialog.getLatestDialog();
		WorldSteps.touchAtCentre(host, quest, quest.findViewById(R.id.ok_button));
		assertTrue(MapDropItemManager.areItemsOnMap(MapDropItemManager.TYPE_MONEY));
		pickUpTheDrops();
		ProgressSteps.assertStoredOnceDropsAreTaken(host);
		assertEquals(SocialPostJobsTest.stored("money"), UserStorage.getMoney());
		assertEquals(String.valueOf(UserStorage.getMoney()), ((TextView) host.current.findViewById(R.id.money)).getText().toString());
		tapRoom(1);
		// from level 6 a card may come with an offer of a hint tool, drawn at random (ContextSaleManager): Back closes it
		if (ShadowDialog.getLatestDialog() instanceof ContextSaleWindow) {
			WorldSteps.back(host, ShadowDialog.getLatestDialog());
		}
		Dialog card = WorldSteps.awaitShown(host, OpenRoomWindow.class);
		assertTrue(card != null);
		WorldSteps.back(host, card);
		host.current.findViewById(R.id.elevator_button_main).performClick();
		host.current.findViewById(R.id.elevator_button2).performClick();
		host.settle(1000);

		int gold = UserStorage.getMoney();
		long silver = UserStorage.getMoneyManager().getSerebro();

		// the cellar room at its final master level, whose bonus (a compass) each round pays
		UserRoomData room = RoomDataStorage.getUserRoom(24);
		room.masterLevel = 1;
		UserRoomStorage.get().save(room);

		RoomPlayTest.findAllItems(host, RoomPlayTest.enterRoom(host, 24));
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() instanceof FinishRoomWindow && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 20000);
		final Dialog window = ShadowDialog.getLatestDialog();
		int coins = Integer.parseInt(text(window, R.id.user_reward_coins_val));
		assertTrue(coins > 0);
		// the round's silver is paid with the finish window, its coins gathered in the room with it
		long paid = UserStorage.getMoneyManager().getSerebro();
		assertTrue(paid >= silver + coins);
		window.findViewById(R.id.cancel_bttn).performClick();
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return !window.isShowing() && MapDropItemManager.areItemsOnMap(MapDropItemManager.TYPE_ALL);
			}
		}, 10000);
		host.settle(1000);
		assertTrue(LiquidStorage.isOnCellarMap());

		pickUpTheDrops();
		// no gold, and the silver counted once
		assertEquals(gold, UserStorage.getMoney());
		assertEquals(paid, UserStorage.getMoneyManager().getSerebro());
		// the round's experience is enlightenment: the panel's experience, and its gold, are the same after a restart
		int exp = UserStorage.getExp();
		RoomPlayTest.restart(host);
		assertEquals(exp, UserStorage.getExp());
		assertEquals(gold, UserStorage.getMoney());
	}

	/** Each drop taken by a touch on it, the newest first: it lies on top of the others. */
	private void pickUpTheDrops() throws Exception {
		while (!MapDropItemManager.dropList.isEmpty()) {
			DropItem drop = MapDropItemManager.dropList.get(MapDropItemManager.dropList.size() - 1);
			float[] at = drop.coin.convertLocalToSceneCoordinates(drop.coin.getWidth() / 2, drop.coin.getHeight() / 2);
			tap(at[0], at[1]);
			assertFalse(MapDropItemManager.dropList.contains(drop));
		}
	}
}
