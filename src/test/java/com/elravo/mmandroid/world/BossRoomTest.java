package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import android.widget.GridView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BossBattleWindow;
import com.elravo.mmandroid.components.BossRewardWindow;
import com.elravo.mmandroid.components.NewXmasTreeNeedsWindows;
import com.elravo.mmandroid.components.PrerequisiteItem;
import com.elravo.mmandroid.components.SecretRoomWindow;
import com.elravo.mmandroid.components.UnlockRoomWindow;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.dataex.UserBossRoomData;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.utils.MiscFuncs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BossRoomTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The won bunker becomes its vault, whose card counts down to the boss's return and offers the skip for the delete price; the skip brings the boss back, after a second win too. */
	@Test
	public void theWonBunkersVaultCountsDownToTheBoss() throws Exception {
		startPastTheTutorial(host);
		buildTheBunker(host);
		UserStorage.setRealMoney(25);
		BossBattleWindow first = openTheBattle(host);
		final long opened = MiscFuncs.getSystemTime();
		takeTheReward(winTheBattle(host, first));

		// the won crypt's vault is assembled first, which gives its key
		tap(host, "crypt_bunker");
		UnlockRoomWindow door = shown(UnlockRoomWindow.class);
		assertEquals("Collect", text(door, R.id.user_items2_button));
		door.findViewById(R.id.user_items2_button).performClick();
		host.settle(1000);
		GridView needs = (GridView) shown(NewXmasTreeNeedsWindows.class).findViewById(R.id.needs);
		((PrerequisiteItem) needs.getAdapter().getView(0, null, needs)).mGiftButton.performClick();
		host.settle(1500);
		door.dismiss();

		tap(host, "crypt_bunker");
		UnlockRoomWindow key = shown(UnlockRoomWindow.class);
		assertEquals("the crypt's key opens the vault", "Open", text(key, R.id.user_items2_button));
		key.findViewById(R.id.user_items2_button).performClick();
		// the window opens the room on a thread of its own, which starts the vault's countdown last
		final int vault = MapArtefactData.MapArtefactStorage.getMapArtefactWithRoom("crypt_bunker").room_id;
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return UserBossRoomData.UserBossRoomStorage.get().itemByUniqueIndex(0, vault) != null;
			}
		}, 20000);

		tap(host, "crypt_bunker");
		SecretRoomWindow card = shown(SecretRoomWindow.class);
		assertTrue("the vault's mode needs a candle", card != null);
		assertEquals("Bunker vault", text(card, R.id.room_title));
		assertTrue(text(card, R.id.timer), text(card, R.id.timer).startsWith("00:59:"));
		assertEquals("10", text(card, R.id.boss_back_btn_text2));

		// the countdown skipped for diamonds: the crypt steps back to its boss, whose fight opens again
		card.findViewById(R.id.boss_back_btn).performClick();
		host.settle(4000);
		assertEquals(5, UserStorage.getRealMoney());
		assertEquals(0, MapArtefactData.MapArtefactStorage.getLevelArtefactMap("crypt_bunker"));
		// the game opens no second battle window within three seconds (of the device's clock, by the second) of the last
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return MiscFuncs.getSystemTime() - opened > 3;
			}
		}, 10000);
		tap(host, "crypt_bunker");
		BossBattleWindow battle = awaitShown(host, BossBattleWindow.class);
		assertTrue("the bunker's boss is back to fight", battle != null);
		assertEquals("1000/1000", text(battle, R.id.boss_hp_count));

		// won again: the vault's room is open already, so the won crypt's card counts down at once; its skip brings the boss back again
		UserStorage.setRealMoney(25);
		takeTheReward(winTheBattle(host, battle));
		tap(host, "crypt_bunker");
		shown(SecretRoomWindow.class).findViewById(R.id.boss_back_btn).performClick();
		host.settle(4000);
		assertEquals(5, UserStorage.getRealMoney());
		assertEquals(0, MapArtefactData.MapArtefactStorage.getLevelArtefactMap("crypt_bunker"));
	}

	/** The reward window closes on the server's answer; the won fight then blocks taps on the map for four seconds. */
	private void takeTheReward(BossRewardWindow reward) throws Exception {
		reward.findViewById(R.id.take_button).performClick();
		awaitClosed(host, reward);
		host.settle(4000);
	}
}
