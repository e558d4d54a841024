/*
 * Checks two ways enlightenment rises: a server gift message applied through
 * StatProtocol.processActions, and a cellar room played to its end. Each path sets the
 * enlightenment experience just under the next level, triggers the gain and waits for the level-up
 * window. The gift path then compares the diamonds in the database, memory and map panel. The
 * cellar path reads the light energy maximum before the round, so the raise the window shows can
 * be checked against it. Windows are awaited by polling ShadowDialog.getLatestDialog within time
 * limits.
 */
package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import android.widget.TextView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.components.ActionMessageWindow;
import com.elravo.mmandroid.components.CollectionsWindow;
import com.elravo.mmandroid.components.DailyBonusWindow;
import com.elravo.mmandroid.components.achiev.AchievWindow;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.EnlightmentLevelData;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.components.FinishRoomWindow;
import com.elravo.mmandroid.components.LevelUpDialog;
import com.elravo.mmandroid.components.QuestInfoWindow;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserQuestData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.room.RoomPlayTest;
import com.elravo.mmandroid.social.SocialPostJobsTest;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EnlightenmentLevelUpTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	// a round in the cellar brings enlightenment; back on the cellar map its drops land
	// and the new enlightenment level shows
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void enlightenmentGainRaisesTheEnlightenmentLevel() throws Exception {
		ProgressSteps.startPastTutorial(host);
		// the server's gift message, taken, raises enlightenment by a level with its window too,
		// and that level's diamond reaches the panel as well as the database; its bonus 64 adds 100, 30 past the next level
		int gifted = UserStorage.getLevelManager().getEnlightLevel();
		// At 70 under the threshold, the gift's 100 crosses it, and the assertion below expects
		// exactly one level from it, gifted + 1.
		UserStorage.getLevelManager().setEnlightExp(EnlightmentLevelData.get_exp_on_level(gifted) - 70);
		StatProtocol.processActions(new JSONArray().put(new JSONObject().put("action", StatProtocol.ACTION_SHOW_MESSAGE).put("text", "A gift for you").put("text1", "Take").put("bonus_id", 64)));
		// awaitWindow also takes the focus from the map, as opening a window over it would.
		ActionMessageWindow message = ProgressSteps.awaitWindow(host, ActionMessageWindow.class);
		WorldSteps.touchAtCentre(host, message, message.findViewById(R.id.bttn_blue));
		LevelUpDialog window = ProgressSteps.awaitWindow(host, LevelUpDialog.class);
		assertEquals(gifted + 1, UserStorage.getLevelManager().getEnlightLevel());
		WorldSteps.touchAtCentre(host, window, window.findViewById(R.id.btn_share));
		assertTrue(!window.isShowing());
		// The diamonds saved in the database must equal both the value in memory and the crystals
		// counter text.
		int stored = SocialPostJobsTest.stored("money_real");
		assertEquals(stored, UserStorage.getRealMoney());
		assertEquals(String.valueOf(stored), ((TextView) host.current.findViewById(R.id.crystals)).getText().toString());

		ProgressSteps.enterTheCellar(host);
		// ten points short of the next enlightenment level
		int level = UserStorage.getLevelManager().getEnlightLevel();
		// At ten under the threshold, a round paying ten or more crosses it, which the level + 1
		// check after the round relies on.
		UserStorage.getLevelManager().setEnlightExp(EnlightmentLevelData.get_exp_on_level(level) - 10);
		long lightMax = UserStorage.getEnergyManager().getEnergyLightMax();

		// Room 24 is the one enterTheCellar opened; finding all its items ends the round with the
		// finish window.
		RoomPlayTest.findAllItems(host, RoomPlayTest.enterRoom(host, 24));
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() instanceof FinishRoomWindow && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 20000);
		// Cancelling the finish window returns to the cellar map, where the level-up window then
		// appears.
		ProgressSteps.top().findViewById(R.id.cancel_bttn).performClick();
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() instanceof LevelUpDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 10000);

		assertTrue(LiquidStorage.isOnCellarMap());
		// The level has already risen while the enlightenment experience still lies on the map as
		// drops.
		assertTrue(MapDropItemManager.areItemsOnMap(MapDropItemManager.TYPE_EXP_ENLIGHT));
		assertEquals(level + 1, UserStorage.getLevelManager().getEnlightLevel());
		assertTrue(ProgressSteps.top() instanceof LevelUpDialog);
		// the window shows the light it adds
		String gain = ((TextView) ProgressSteps.top().findViewById(R.id.energy_up)).getText().toString();
		assertTrue(gain, Integer.parseInt(gain) > 0);
		// The maximum read before the round plus the shown gain must equal the new maximum, so the
		// window shows exactly what was added.
		assertEquals(lightMax + Integer.parseInt(gain), UserStorage.getEnergyManager().getEnergyLightMax());
	}
}
