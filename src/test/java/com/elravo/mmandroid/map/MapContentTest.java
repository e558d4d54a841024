package com.elravo.mmandroid.map;

import static org.junit.Assert.assertTrue;

import com.elravo.mmandroid.game.GameObjectManager;
import com.elravo.mmandroid.managers.MapArtefactItemManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's content as the map shows it: its rooms named from lang_en.xml, monsters walking, map objects standing. */
@RunWith(RobolectricTestRunner.class)
public class MapContentTest extends MapScreenTest {

	@Test
	public void theMapShowsItsNamedRoomsAMonsterAndAMapObject() throws Exception {
		startPastTutorial();

		String screen = host.describe();
		assertTrue(screen, screen.contains("Living room"));
		assertTrue(screen, screen.contains("Bedroom"));
		assertTrue(MapArtefactItemManager.getInstance().mlayerArtItemsImage.getChildCount() > 0);

		// monsters come with the quests, the first of which opening the kitchen gives
		openTheKitchen();
		assertTrue(GameObjectManager.get().getMapObject().walkerManager.getCount() > 0);
	}
}
