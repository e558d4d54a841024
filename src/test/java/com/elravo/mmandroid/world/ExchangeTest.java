package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elravo.mmandroid.managers.exchange.ExchangeData;
import com.elravo.mmandroid.managers.exchange.ExchangeManager;
import com.elravo.mmandroid.net.StatProtocol;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.utils.MiscFuncs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** Job 52: the exchanges the server's statistics reply hands out are loaded, and the exchange runs until its end time. */
	@Test
	public void theServersExchangeIsLoadedAndRuns() throws Exception {
		WorldSteps.startPastTheTutorial(host);
		assertFalse(ExchangeManager.get().isExchangeActive());
		long now = MiscFuncs.getSystemTime();
		JSONObject item = new JSONObject().put("id", 7).put("exchange_id", 1).put("exchange_type", 1).put("value1", 951).put("value2", 952)
				.put("value3", 2).put("value4", 1).put("exchange_cnt", 3).put("time_wait", 60).put("price_speedup", 1).put("bonus_id", 0).put("active", 1);
		JSONObject exchange = new JSONObject().put("info", new JSONObject().put("id", 1).put("map_object_active_id", 0).put("map_object_passive_id", 0)
				.put("ctime", now).put("ftime", now + 3600)).put("items", new JSONObject().put("1", item));

		StatProtocol.processActions(new JSONArray().put(new JSONObject().put("action", "exchanges").put("exchanges", new JSONObject().put("1", exchange))));
		host.settle(300);

		assertTrue(ExchangeManager.get().isExchangeActive());
		assertTrue(ExchangeManager.get().getSecondsRemain() > 3500);
		ExchangeData.ExchangeItemData offer = ExchangeManager.get().getEnchangeData().items.get(7);
		assertEquals(952, offer.value2);
		assertTrue(offer.isEnabled());
	}
}
