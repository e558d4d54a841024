package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BunkerVaultTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The window of that type shown last. */
	@SuppressWarnings("unchecked")
	private static <T extends Dialog> T latest(Class<T> type) {
		T found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (type.isInstance(dialog) && dialog.isShowing())
				found = (T) dialog;
		return found;
	}

	/** Job 25: the won bunker's vault is assembled and opened; its countdown skipped for diamonds, the crypt steps back to its boss, whose fight opens again. */
	@Test
	public void theSkippedVaultCountdownBringsTheBossBack() throws Exception {
		startPastTheTutorial(host);
		buildTheBunker(host);
		UserStorage.setRealMoney(25);
		winTheBattle(host, openTheBattle(host)).findViewById(R.id.take_button).performClick();
		// the won fight blocks taps on the map for four seconds
		host.settle(4000);

		tap(host, "crypt_bunker");
		UnlockRoomWindow door = latest(UnlockRoomWindow.class);
		assertEquals("the won crypt's vault is still to assemble", "Collect", text(door, R.id.user_items2_button));
		door.findViewById(R.id.user_items2_button).performClick();
		host.settle(1000);
		GridView needs = (GridView) latest(NewXmasTreeNeedsWindows.class).findViewById(R.id.needs);
		((PrerequisiteItem) needs.getAdapter().getView(0, null, needs)).mGiftButton.performClick();
		host.settle(1500);
		door.dismiss();

		tap(host, "crypt_bunker");
		UnlockRoomWindow key = latest(UnlockRoomWindow.class);
		assertEquals("Open", text(key, R.id.user_items2_button));
		key.findViewById(R.id.user_items2_button).performClick();
		host.settle(1500);
		tap(host, "crypt_bunker");
		SecretRoomWindow card = latest(SecretRoomWindow.class);
		assertEquals("10", text(card, R.id.boss_back_btn_text2));
		card.findViewById(R.id.boss_back_btn).performClick();
		host.settle(4000);

		assertEquals(5, UserStorage.getRealMoney());
		assertEquals(0, MapArtefactData.MapArtefactStorage.getLevelArtefactMap("crypt_bunker"));
		// the game opens no second battle window within three seconds (of the device's clock) of the last
		Thread.sleep(3500);
		tap(host, "crypt_bunker");
		BossBattleWindow battle = latest(BossBattleWindow.class);
		assertTrue("the bunker's boss is back to fight", battle != null);
		assertEquals("1000/1000", text(battle, R.id.boss_hp_count));
	}
}
