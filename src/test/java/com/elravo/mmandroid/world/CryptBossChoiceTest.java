package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.bosses.BossUtils;
import com.elravo.mmandroid.components.EventMessageCryptWindow;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptBossChoiceTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** Job 47: the club's crypt window offers its two bosses; choosing the second builds the club with that boss. */
	@Test
	public void theChosenBossIsTheClubsBoss() throws Exception {
		WorldSteps.startPastTheTutorial(host);

		WorldSteps.tap(host, "crypt_club");
		EventMessageCryptWindow window = WorldSteps.shown(EventMessageCryptWindow.class);
		assertTrue("the club opens its crypt window", window != null);
		assertEquals(View.VISIBLE, window.findViewById(R.id.boss_container).getVisibility());
		assertEquals("Choose the boss you will face.", WorldSteps.text(window, R.id.action_text));
		window.findViewById(R.id.boss_btn_2).performClick();
		host.settle(1000);

		assertFalse(window.isShowing());
		assertTrue(MapArtefactData.MapArtefactStorage.completeMapArts.containsKey("crypt_club"));
		assertEquals(8, BossUtils.getDance("crypt_club", 0));
	}
}
