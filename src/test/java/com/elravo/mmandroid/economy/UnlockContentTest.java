package com.elravo.mmandroid.economy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.GridView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.StoreWindow;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.ui.widgets.ItemTabView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's unlockContent action opens its content group for the time it names: the store sells the group's compass pack. */
@RunWith(RobolectricTestRunner.class)
public class UnlockContentTest {

	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
		StoreJobsTest.endProcess();
	}

	@Test
	public void theUnlockedGroupsPackComesIntoTheStore() throws Exception {
		Activity map = host.start(8000);
		StoreJobsTest.skipTutorial();
		assertFalse("the pack stays out of the store while its group is locked", toolInStore(map, "Five compasses"));

		StatProtocol.processActions(new JSONArray().put(new JSONObject().put("action", StatProtocol.ACTION_UNLOCK_CONTENT)
				.put("itemPacks", new JSONArray().put(new JSONObject().put("id", 1))).put("duration", 3600)));
		host.settle(500);

		assertTrue(toolInStore(map, "Five compasses"));
	}

	/** Whether the store's tools tab, opened from the map, lists the item in one of its rows; the store is closed again. */
	private boolean toolInStore(Activity map, String name) throws Exception {
		map.findViewById(R.id.button_shop).performClick();
		host.settle(1000);
		Dialog store = StoreJobsTest.shown(StoreWindow.class);
		StoreJobsTest.click(store, ItemTabView.ItemTab.TOOLS);
		host.settle(300);
		GridView rows = (GridView) store.findViewById(R.id.slider_grid);
		boolean listed = false;
		for (int row = 0; row < rows.getAdapter().getCount(); row++)
			listed |= StoreJobsTest.texts(rows.getAdapter().getView(row, null, rows)).contains(name);
		store.dismiss();
		host.settle(300);
		return listed;
	}
}
