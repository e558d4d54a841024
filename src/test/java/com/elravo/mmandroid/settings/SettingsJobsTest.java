package com.elravo.mmandroid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.InventoryWindow;
import com.elravo.mmandroid.components.SettingsWindow;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.integration.getjar.GetJarPageProducer;
import com.elravo.mmandroid.integration.getjar.GetJarPurchaseWindow;
import com.elravo.mmandroid.integration.getjar.GetJarSDKManager;
import com.elravo.mmandroid.integration.gpgs.GooglePlayServiceEventWindow;
import com.elravo.mmandroid.integration.rate.Rate;
import com.elravo.mmandroid.integration.rate.RateStore;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	private final Host host = new Host();
	private Activity map;

	@After
	public void tearDown() throws Exception {
		IntegrationsTest.closeWindowsAndStop(host);
	}

	/** A column of the player's row in the user database. */
	private static int stored(String column) {
		SQLiteDatabase db = DataBaseHelper_v2.userDatabase().getReadableDatabase();
		Cursor c = db.rawQuery("select " + column + " from users", null);
		try {
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/** The settings button opens the settings window; the sound switch turns sound off, and OK saves it; the device's Back key closes it, saving a switched sound as OK does; the inventory closes by a touch on its Close and by Back. */
	@Test
	public void theSoundSwitchIsSavedByOkAndByBackAndTheInventoryCloses() throws Exception {
		map = IntegrationsTest.startPastTheTutorial(host);
		boolean soundWas = SoundManager.isSoundOn();

		map.findViewById(R.id.button_settings).performClick();
		host.settle(200);
		Dialog settings = ShadowDialog.getLatestDialog();
		assertTrue(settings instanceof SettingsWindow);
		settings.findViewById(R.id.sound_tumbler).performClick();
		assertEquals(!soundWas, SoundManager.isSoundOn());
		settings.findViewById(R.id.dialog_settings_button_ok).performClick();
		host.settle(100);
		assertFalse(settings.isShowing());
		assertEquals(soundWas ? 2 : 0, stored("adjustments") & 2);

		map.findViewById(R.id.button_settings).performClick();
		host.settle(200);
		settings = ShadowDialog.getLatestDialog();
		settings.findViewById(R.id.sound_tumbler).performClick();
		WorldSteps.back(host, settings);
		assertFalse(settings.isShowing());
		assertEquals(soundWas ? 0 : 2, stored("adjustments") & 2);

		map.findViewById(R.id.button_inventory).performClick();
		host.settle(500);
		Dialog inventory = ShadowDialog.getLatestDialog();
		assertTrue(inventory instanceof InventoryWindow);
		WorldSteps.touchAtCentre(host, inventory, inventory.findViewById(R.id.bttn_close));
		assertFalse(inventory.isShowing());
		map.findViewById(R.id.button_inventory).performClick();
		host.settle(500);
		inventory = ShadowDialog.getLatestDialog();
		WorldSteps.back(host, inventory);
		assertFalse(inventory.isShowing());
	}

	/** The rate window (with the server's bonus) opens the store page, marks the game rated and credits the bonus. */
	@Test
	public void rateOpensTheStoreMarksRatedAndCreditsTheBonus() throws Exception {
		map = IntegrationsTest.startPastTheTutorial(host);
		// the player has reached level 3, as a level-up sets it
		UserStorage.setLevel(3);
		int coins = stored("money");

		Rate.show(map);
		Dialog rate = null;
		for (int i = 0; i < 100 && !(rate instanceof Rate); i++) {
			host.settle(50);
			Thread.sleep(20);
			rate = ShadowDialog.getLatestDialog();
		}
		assertTrue(rate instanceof Rate);
		rate.findViewById(R.id.buy_button).performClick();

		Intent opened = shadowOf(map).getNextStartedActivity();
		assertEquals("market://details?id=com.elravo.mmandroid", String.valueOf(opened.getData()));
		assertTrue(RateStore.isRated(map));
		assertFalse(rate.isShowing());
		assertEquals(coins + 500, stored("money"));
	}

	/** The rate window is offered from level 3 only, and never once the game is rated. */
	@Test
	public void rateIsNotOfferedBelowLevel3NorOnceRated() throws Exception {
		map = IntegrationsTest.startPastTheTutorial(host);

		UserStorage.setLevel(2);
		Rate.show(map);
		host.settle(300);
		assertFalse(ShadowDialog.getLatestDialog() instanceof Rate);

		UserStorage.setLevel(3);
		RateStore.rate(map);
		Rate.show(map);
		host.settle(300);
		assertFalse(ShadowDialog.getLatestDialog() instanceof Rate);
	}

	/** A GetJar page the player closes without paying credits nothing and shows no purchase window. */
	@Test
	public void aClosedGetJarPageCreditsNothing() throws Exception {
		map = IntegrationsTest.startPastTheTutorial(host);
		int coins = stored("money");
		int gems = stored("money_real");

		GetJarSDKManager.getInstance().enable();
		GetJarSDKManager.getInstance().showPage(GetJarPageProducer.GetJarPageType.COINS_0);
		host.settle(300);

		assertEquals(coins, stored("money"));
		assertEquals(gems, stored("money_real"));
		assertFalse(ShadowDialog.getLatestDialog() instanceof GetJarPurchaseWindow);
	}

	/** The Play Games window signs the player in, then opens the achievements screen; opened again, its Exit signs the player out. */
	@Test
	public void playGamesSignsInThenShowsAchievements() throws Exception {
		map = IntegrationsTest.startPastTheTutorial(host);
		EventMessageData event = new EventMessageData();
		event.code = "gpgs";
		event.title = "gsw.settings";

		GooglePlayServiceEventWindow window = new GooglePlayServiceEventWindow(map, event);
		window.show();
		assertFalse(window.findViewById(R.id.achievs).isEnabled());
		window.findViewById(R.id.login).performClick();
		host.settle(100);
		assertTrue(window.findViewById(R.id.achievs).isEnabled());
		window.findViewById(R.id.achievs).performClick();

		ShadowActivity.IntentForResult shown = shadowOf(map).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());
		window.dismiss();

		window = new GooglePlayServiceEventWindow(map, event);
		window.show();
		Button login = (Button) window.findViewById(R.id.login);
		assertEquals("Выход", login.getText().toString());
		WorldSteps.touchAtCentre(host, window, login);
		assertFalse(window.findViewById(R.id.achievs).isEnabled());
		assertEquals("Авторизация", login.getText().toString());
	}
}
