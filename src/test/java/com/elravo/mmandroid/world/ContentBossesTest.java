/*
 * Chooses the club crypt's second boss and opens its battle to count its weapons. It then raises
 * the level to 10 and checks that the expedition button opens the boss wall's introduction window.
 */
package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import android.widget.GridView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.BossBattleWindow;
import com.elravo.mmandroid.components.EventMessageCryptWindow;
import com.elravo.mmandroid.components.EventMessageWindowBossWall;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentBossesTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The boss chosen in the club is fought with its weapons; at level 10 the expedition introduces the boss wall. */
	@Test
	public void theClubsBossHasWeaponsAndTheExpeditionIntroducesTheWall() throws Exception {
		startPastTheTutorial(host);
		tap(host, "crypt_club");
		// Choosing a boss builds the club, as CryptBossChoiceTest checks, so its battle can be
		// opened next.
		shown(EventMessageCryptWindow.class).findViewById(R.id.boss_btn_2).performClick();
		host.settle(1000);

		BossBattleWindow battle = openTheBattle(host, "crypt_club");
		// The chosen boss's weapon grid holds two entries.
		assertEquals(2, ((GridView) battle.findViewById(R.id.weapon_grid)).getAdapter().getCount());
		battle.dismiss();
		// The battle is dismissed and given time to close before the map's button is clicked.
		host.settle(300);

		// Level 10 is set directly, and the introduction window is only checked, not entered.
		UserStorage.setLevel(10);
		host.current.findViewById(R.id.button_expedition).performClick();
		host.settle(1000);
		EventMessageWindowBossWall intro = shown(EventMessageWindowBossWall.class);
		// host.describe() is the failure message, so a missing window reports the host's state.
		assertTrue(host.describe(), intro != null);
		assertEquals("Expedition", text(intro, R.id.title));
	}
}
