package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import android.widget.GridView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BossBattleWindow;
import com.elravo.mmandroid.components.NewXmasTreeNeedsWindows;
import com.elravo.mmandroid.components.PrerequisiteItem;
import com.elravo.mmandroid.components.SecretRoomWindow;
import com.elravo.mmandroid.components.UnlockRoomWindow;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.testutil.Host;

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

	/** Job 25: the won bunker becomes its vault, whose card counts down to the boss's return and offers the skip for the delete price; the skip brings the boss back, after a second win too. */
	@Test
	public void theWonBunkersVaultCountsDownToTheBoss() throws Exception {
		startPastTheTutorial(host);
		buildTheBunker(host);
		UserStorage.setRealMoney(25);
		winTheBattle(host, openTheBattle(host)).findViewById(R.id.take_button).performClick();
		// the won fight blocks taps on the map for four seconds
		host.settle(4000);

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
		host.settle(1500);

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
		// the game opens no second battle window within three seconds (of the device's clock) of the last
		Thread.sleep(3500);
		tap(host, "crypt_bunker");
		BossBattleWindow battle = shown(BossBattleWindow.class);
		assertTrue("the bunker's boss is back to fight", battle != null);
		assertEquals("1000/1000", text(battle, R.id.boss_hp_count));

		// won again: the vault's room is open already, so the won crypt's card counts down at once; its skip brings the boss back again
		UserStorage.setRealMoney(25);
		winTheBattle(host, battle).findViewById(R.id.take_button).performClick();
		host.settle(4000);
		tap(host, "crypt_bunker");
		shown(SecretRoomWindow.class).findViewById(R.id.boss_back_btn).performClick();
		host.settle(4000);
		assertEquals(5, UserStorage.getRealMoney());
		assertEquals(0, MapArtefactData.MapArtefactStorage.getLevelArtefactMap("crypt_bunker"));
	}
}
