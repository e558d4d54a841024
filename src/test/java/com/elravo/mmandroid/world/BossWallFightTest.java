package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.bosswall.BossWallWindow;
import com.elravo.mmandroid.components.EventMessageCryptWindow;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.BossData;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.social.GiftsJobsTest;
import com.elravo.mmandroid.testutil.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The boss wall's posts of another player; a process of its own, as the player registers here on a fresh server. */
@RunWith(RobolectricTestRunner.class)
public class BossWallFightTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** "fight" on another player's post, for a crypt the player has not built, opens that crypt's window. */
	@Test
	public void aFightForACryptNotBuiltOpensTheCryptsWindow() throws Exception {
		startPastTheTutorial(host);
		final GiftsJobsTest.Device bob = new GiftsJobsTest.Device(host);
		bob.register("Bob");
		final BossData boss = BossData.BossStorage.get().getData(MapArtefactData.MapArtefactStorage.getMapArtefact("crypt_bunker", 0).bossId);
		final JSONObject[] reply = new JSONObject[1];
		bob.run(new Runnable() {
			public void run() {
				NetworkProtocol.bossCreate(boss, null, bob.keep(reply));
			}
		});
		final int fight = bob.await(reply).getJSONObject("boss").getInt("id");
		bob.run(new Runnable() {
			public void run() {
				NetworkProtocol.bossWallCreateInvite(fight, bob.keep(reply));
			}
		});
		bob.await(reply);
		// level 10, as a level-up brings it: the bunker's site, not built, comes on the map
		UserStorage.setLevel(10);
		MapArtefactData.MapArtefactStorage.updateAllMapArtefactControllersByLevel();
		LiquidStorage.setTutorBossWall(-1);
		host.current.findViewById(R.id.button_expedition).performClick();
		register(host);
		final BossWallWindow wall = awaitShown(host, BossWallWindow.class);
		wall.findViewById(R.id.all_players_button).performClick();
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return wall.findViewById(R.id.friend_name) != null;
			}
		}, 20000);
		assertEquals("Bob", text(wall, R.id.friend_name));
		touchAtCentre(host, wall, wall.findViewById(R.id.fight));
		assertTrue("the crypt's window opens", awaitShown(host, EventMessageCryptWindow.class) != null);
	}
}
