/*
 * Holds one exchange offer read from JSON: the ids of its two map objects, its start and finish
 * times, and its trade items keyed by item id. The JSON constructor reads items under the keys "1"
 * to n, where n is the number of keys in the "items" object. A JSONException is printed and stops
 * parsing, keeping whatever was read before it. The no-argument constructor builds a fixed offer
 * with four items and a finish time 1000 after now. ExchangeItemData.isEnabled combines the
 * server's active flag with the user's per-item count from UserExchangeDataStorage.
 */
package com.elravo.mmandroid.managers.exchange;

import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeData {
	public int id;
	public int mapObjectActiveId;
	public int mapObjectPassiveId;
	public long ctime;
	public long ftime;
	public HashMap<Integer, ExchangeItemData> items = new HashMap<Integer, ExchangeItemData>();
	
	/**
	 * An inner, non-static class, so each item is created through an ExchangeData instance, as
	 * both constructors here do.
	 */
	public class ExchangeItemData {
		public int id;
		public int exchangeId;
		public int exchangeType; 	
		public int value1;
		public int value2;
		public int value3;
		public int value4;
		public int exchangeCnt;
		public int timeWait;
		public int priceSpeedUp;
		public int bonusId;
		public boolean active;
		
		/**
		 * A missing or non-integer key throws, leaving that field and the later ones at zero or
		 * false.
		 */
		public ExchangeItemData(JSONObject jsItem) {
			try {
				id = jsItem.getInt("id");
				exchangeId = jsItem.getInt("exchange_id");
				exchangeType = jsItem.getInt("exchange_type");
				value1 = jsItem.getInt("value1");
				value2 = jsItem.getInt("value2");
				value3 = jsItem.getInt("value3");
				value4 = jsItem.getInt("value4");
				exchangeCnt = jsItem.getInt("exchange_cnt");
				timeWait = jsItem.getInt("time_wait");
				priceSpeedUp = jsItem.getInt("price_speedup");
				bonusId = jsItem.getInt("bonus_id");
				// Only the value 1 counts as active.
				active = jsItem.getInt("active")==1;
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * Builds one of four fixed items. Any index outside 1 to 4 leaves all fields at zero and
		 * active false.
		 */
		public ExchangeItemData(int index) {
			if (index==1) {
				id = 1;
				exchangeId = 1;
				exchangeType = 1;
				value1 = 5196; 
				value2 = 6479;
				value3 = 10;
				value4 = 1;
				exchangeCnt = 25;
				timeWait = 3600;
				priceSpeedUp = 1;
				bonusId = 0; 
				active = true;
			}
			if (index==2) {
				id = 2;
				exchangeId = 1;
				exchangeType = 2;
				value1 = 2;
				value2 = 1;
				value3 = 0;
				value4 = 0;
				exchangeCnt = 1;
				timeWait = 2;
				priceSpeedUp = 2;
				bonusId = 3; 
				active = true;
			}
			if (index==3) {
				id = 3;
				exchangeId = 1;
				exchangeType = 1;
				value1 = 5196; 
				value2 = 6479;
				value3 = 30;
				value4 = 3;
				exchangeCnt = 1;
				timeWait = 2;
				priceSpeedUp = 3;
				bonusId = 3; 
				active = true;
			}
			if (index==4) {
				id = 4;
				exchangeId = 1;
				exchangeType = 1;
				value1 = 5196; 
				value2 = 6479;
				value3 = 40;
				value4 = 4;
				exchangeCnt = 1;
				timeWait = 2;
				priceSpeedUp = 4;
				bonusId = 3; 
				active = true;
			}
		}
		
		public boolean isTypeArtikul() {
			return exchangeType == 1;
		}
		
		public boolean isTypeGoldsForDiamonds() {
			return exchangeType == 2;
		}
		
		/**
		 * True only when the user has a stored record and its count has reached the limit, e.g.
		 * countChange 25 with exchangeCnt 25. With no record the item is never treated as used up.
		 */
		public boolean isExchangeCountEnd() {
			UserExchangeData uData = UserExchangeData.UserExchangeDataStorage.get().getUserExchangeData(id);
			if( uData != null && uData.countChange >= exchangeCnt )
			{
				return true;
			}
			return false;
		}
		
		public boolean isEnabled() {
			return active && !isExchangeCountEnd();
		}
	}
	
	public ExchangeData(JSONObject jsExchange) {
		try {
			JSONObject info = jsExchange.getJSONObject("info");
			id = info.getInt("id");
			mapObjectActiveId = info.getInt("map_object_active_id");
			mapObjectPassiveId = info.getInt("map_object_passive_id");
			ctime = info.getLong("ctime");
			ftime = info.getLong("ftime");
			JSONObject jsItems = jsExchange.getJSONObject("items");
			int cnt = jsItems.length();
			// Keys must run consecutively from "1", because a missing key throws and ends the
			// loop.
			for (int i=1; i<=cnt; i++) {
				JSONObject jsItem = jsItems.getJSONObject(""+i);
				if (jsItem != null) {
					ExchangeItemData item = new ExchangeItemData(jsItem);
					// Items with the same id overwrite each other, so the map can end up holding
					// fewer items than keys were read.
					items.put(item.id, item);
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	public ExchangeData() {
		id = 1;
		mapObjectActiveId = 1;
		mapObjectPassiveId = 2;
		ctime = MiscFuncs.getSystemTime();
		ftime = MiscFuncs.getSystemTime() + 1000;
		items.put(1, new ExchangeItemData(1));
		items.put(2, new ExchangeItemData(2));
		items.put(3, new ExchangeItemData(3));
		items.put(4, new ExchangeItemData(4));
	}
	
	@Override
	public String toString() {
		// Produces text such as "id=1:1 2 3 4 ", with the item ids in the HashMap's iteration
		// order.
		String s = "id="+id+":";
		Iterator<Integer> it = items.keySet().iterator();
		while (it.hasNext()) {
			s += it.next() + " ";
		}
		return s;
	}
}
