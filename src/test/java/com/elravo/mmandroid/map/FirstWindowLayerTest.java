package com.elravo.mmandroid.map;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.components.BonusItemInfoDialog;
import com.elravo.mmandroid.components.BuyPrerequisiteWindow;
import com.elravo.mmandroid.components.CollectionGatheredDialog;
import com.elravo.mmandroid.components.CollectionsSet;
import com.elravo.mmandroid.components.CollectionsWindow;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.managers.exchange.ExchangeManager;
import com.elravo.mmandroid.managers.exchange.ExchangeWindow;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 52 and 29 (issue 28): the first windows opened from the map open the windows they offer on the first press. */
@RunWith(RobolectricTestRunner.class)
public class FirstWindowLayerTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Dialog> T shown(Class<T> type) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (type.isInstance(dialog) && dialog.isShowing())
				return (T) dialog;
		return null;
	}

	/** Items arriving in the inventory the way a room's reward brings them. */
	private static void give(int artikulId) {
		HashMap<String, Object> drop = new HashMap<String, Object>();
		drop.put(InventoryCollection.KEY_ADD, Artifact.artifact_add(artikulId, 1));
		new InventoryCollection(drop).addToInventory(false);
	}

	private static CollectionsSet shelf(View view) {
		if (view instanceof CollectionsSet)
			return (CollectionsSet) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CollectionsSet found = shelf(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The collections window's first shelf once its list is in, laid out at its size. */
	private CollectionsSet firstShelf(Dialog window) throws Exception {
		final ListView list = (ListView) window.findViewById(R.id.items_list);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return list.getAdapter() != null;
			}
		}, 5000);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getLayoutParams().width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getLayoutParams().height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
		return shelf(list);
	}

	@Test
	public void theExchangesAndTheGatheredSetsWindowsOpenWhatTheyOffer() throws Exception {
		host.start(8000);
		TutorialManager.getInstance().setStatus(-1);
		TutorialManager.getInstance().setInTutorial(false);
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return ExchangeManager.get().isExchangeActive();
			}
		}, 10000);

		// the exchange, the first window from the map: a free exchange of planks the player lacks offers to buy them
		WorldSteps.tap(host, "exchange");
		ExchangeWindow exchange = shown(ExchangeWindow.class);
		assertTrue("the exchange window opens", exchange != null);
		exchange.findViewById(R.id.item1).performClick();
		exchange.findViewById(R.id.btn_green).performClick();
		host.settle(300);
		BonusItemInfoDialog buy = shown(BonusItemInfoDialog.class);
		assertTrue(host.describe(), buy != null);
		buy.cancel();
		exchange.cancel();
		host.settle(300);

		// the collections from the menu, where the photo album's needs window opens and closes
		host.current.findViewById(R.id.button_collections).performClick();
		host.settle(300);
		CollectionsWindow collections = shown(CollectionsWindow.class);
		firstShelf(collections).findViewById(R.id.needs_button).performClick();
		host.settle(300);
		BuyPrerequisiteWindow needs = shown(BuyPrerequisiteWindow.class);
		assertTrue(host.describe(), needs != null);
		needs.findViewById(R.id.bttn_close).performClick();
		host.settle(300);
		collections.findViewById(R.id.bttn_close).performClick();
		host.settle(300);

		// the photo album gathered: its window's Charge opens the collections
		give(160);
		for (int artikulId = 101; artikulId <= 105; artikulId++)
			give(artikulId);
		host.settle(300);
		CollectionGatheredDialog gathered = shown(CollectionGatheredDialog.class);
		assertTrue(host.describe(), gathered != null);
		gathered.findViewById(R.id.bttn_blue).performClick();
		host.settle(300);
		assertTrue(host.describe(), shown(CollectionsWindow.class) != null);
	}
}
