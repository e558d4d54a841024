package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.LevelUpDialog;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.room.RoomPlayTest;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ContentRewardsTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** A collection item picked up from the map shows its set's panel of five; the welcome gift is taken once. */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void aPickedUpItemShowsItsSetAndTheWelcomeGiftIsTakenOnce() throws Exception {
		ProgressSteps.startPastTutorial(host);
		HashMap<String, Object> drop = new HashMap<String, Object>();
		drop.put(InventoryCollection.KEY_ADD, Artifact.artifact_add(112, 1));
		InventoryCollection found = new InventoryCollection(drop);
		found.addToInventory(false);
		MapDropItemManager.addInvAddedOnMap(found.getAdded());
		host.settle(300);
		MapDropItemManager.takeAllDrop();
		host.settle(500);
		assertTrue(host.describe(), host.describe().contains("Spices"));

		EventMessageData welcome = EventMessageData.EventMessageStorage.get().getData(1);
		int gold = UserStorage.getMoney();
		// taken at 95 of level 1's 100 experience, its 10 pass the level with the level's window, and the panel
		// and memory then hold what the database keeps
		UserStorage.doAddExp(95);
		EventMessageWindow.createAndOpenActionWindow(host.current, welcome);
		EventMessageWindow taken = WorldSteps.awaitShown(host, EventMessageWindow.class);
		WorldSteps.touchAtCentre(host, taken, taken.findViewById(R.id.take_button));
		LevelUpDialog levelUp = WorldSteps.awaitShown(host, LevelUpDialog.class);
		WorldSteps.touchAtCentre(host, levelUp, levelUp.findViewById(R.id.btn_share));
		assertEquals(2, UserStorage.getLevel());
		ProgressSteps.assertStoredOnceDropsAreTaken(host);
		for (int i = 0; i < 2; i++) {
			EventMessageWindow.createAndOpenActionWindow(host.current, welcome);
			host.settle(300);
			EventMessageWindow window = (EventMessageWindow) ProgressSteps.top();
			window.findViewById(R.id.take_button).performClick();
			host.settle(500);
			MapDropItemManager.takeAllDrop();
			host.settle(300);
		}
		assertEquals(gold + 100, UserStorage.getMoney());

		// the gift's coins and experience are the ones kept: the same after a restart
		int exp = UserStorage.getExp();
		RoomPlayTest.restart(host);
		assertEquals(gold + 100, UserStorage.getMoney());
		assertEquals(exp, UserStorage.getExp());
	}
}
