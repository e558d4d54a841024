/*
 * Parses in-app offer definitions from a JSON array and keeps them grouped by numeric type id in
 * one shared storage. InAppPurchaseStorage.init builds one InAppPurchaseData per array element and
 * files it under its type's list. When every element was read, it sorts the SALE list by level,
 * enables InAppPurchaseManager and dispatches UPDATE_AMULETS_LIST. Lookups scan those lists in
 * order and return the first name match or null.
 */
package com.elravo.mmandroid.billing.inapp;

import android.util.Log;
import android.util.SparseArray;

import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager.InAppPurchaseType;
import com.elravo.mmandroid.data.events.GameEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData implements Comparable<InAppPurchaseData> {
	
	/**
	 * Lazily created singleton. The constructor pre-creates an empty list for every
	 * InAppPurchaseType, so get with any enum type id returns the stored list rather than the
	 * fallback.
	 */
	public static class InAppPurchaseStorage {
		
		public static final String TAG = "inapp";
		
		private static InAppPurchaseStorage instance;
		
		public static InAppPurchaseStorage getInstance() {
			if (instance == null) {
				instance = new InAppPurchaseStorage();
			}
			return instance;
		}
		
		private InAppPurchaseStorage() {
			for (InAppPurchaseManager.InAppPurchaseType inAppType : InAppPurchaseManager.InAppPurchaseType.values()) {
				inApps.put(inAppType.typeID, new ArrayList<InAppPurchaseData>());
			}
		}
		
		private SparseArray<ArrayList<InAppPurchaseData>> inApps = new SparseArray<ArrayList<InAppPurchaseData>>();
		
		
		/**
		 * Lists are not cleared first, so a second call appends to what is already stored. Parsing
		 * stops at the first element getJSONObject rejects: earlier elements stay stored, the
		 * manager is disabled, and neither the sort nor the event happens.
		 */
		public void init(JSONArray inapps) {
			int size = inapps.length();
			for (int i = 0; i < size; i++) {
				try {
					JSONObject jsonInApp = inapps.getJSONObject(i);
					InAppPurchaseData inappData = new InAppPurchaseData(jsonInApp);
					// A type_id that matches no InAppPurchaseType gets the temporary fallback
					// list, so that entry is not kept.
					inApps.get(inappData.typeId, new ArrayList<InAppPurchaseData>()).add(inappData);
				} catch (JSONException ex) {
					ex.printStackTrace();
					Log.e(TAG, "InAppPurchaseStorage|init exception for " + i);
					InAppPurchaseManager.getInstance().setEnable(false);
					return;
				}
			}
			InAppPurchaseManager.getInstance().setEnable(true);
			// Puts SALE offers in ascending level, so checkInApp, which takes the first passing
			// entry, meets lower-level sales first.
			Collections.sort(inApps.get(InAppPurchaseManager.InAppPurchaseType.SALE.typeID, new ArrayList<InAppPurchaseData>()));
			GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
		}
		
		public ArrayList<InAppPurchaseData> getInAppList(int typeId) {
			return inApps.get(typeId, new ArrayList<InAppPurchaseData>());
		}
		
		/**
		 * Returns the first entry of that type whose name equals productId, or null when none
		 * matches.
		 */
		public InAppPurchaseData getInApp(int typeId, String productId) {
			InAppPurchaseData inappData = null;
			Collection<InAppPurchaseData> collect = inApps.get(typeId, new ArrayList<InAppPurchaseData>());
			for (InAppPurchaseData inapp : collect) {
				if (inapp.productId.equals(productId)) {
					inappData = inapp;
					break;
				}
			}
			return inappData;
		}
	
		/**
		 * Searches types in enum declaration order, PREREQUISITE first and PAY_CONVERT last, and
		 * returns the first name match, or null.
		 */
		public InAppPurchaseData getInApp(String productId) {
			InAppPurchaseData inappData = null;
			InAppPurchaseType[] types = InAppPurchaseType.values();
			for (InAppPurchaseType type : types) {
				Collection<InAppPurchaseData> collect = inApps.get(type.typeID, new ArrayList<InAppPurchaseData>());
				for (InAppPurchaseData inapp : collect) {
					if (inapp.productId.equals(productId)) {
						inappData = inapp;
						return inappData;
					}
				}
			}
			return null;
		}
		
	}
	
	public int typeId;
	public String productId;
	public double price;
	public boolean active;
	public long activeTime;
	public int level;
	public int imgArtikulId;
	public int artikulId;
	public int bonusId;  //* id бонусного пакета
	public long periodTime;
	public int chance;
	public int currencyType;  //* 1 - Gold, 2 - Gems, 3 - Серебро
	public int currencyValue;  //* значение валюты, соответствующей currency_type
	public int floorId; //* 1- верхний, 2 -верхний и подвальный, 3- подвальный 
	public String lang_id;
	public long end_date;
	
	/** type_id - тип пакета
name - артикул в бильнге
active - активность
active_time - время активности
level - уровень игрока
img_artikul_id - id изображения
artikul_id - id артикула для лейбла (видимого)
bonus_id - id бонусного пакета
period_time - период показа пакета
chance -  (0-100) шанс получения
currency_type - валюта (1 - Gold, 2 - Gems, 3 - Серебро)
currency_value - количество валюты*/
	
	public InAppPurchaseType type;
	
	/**
	 * Every listed key is required. The first missing or mistyped key throws, the catch only logs
	 * it, and the object keeps just the fields read before that point; type stays null because
	 * postInit is skipped. active is true only for the value 1.
	 */
	public InAppPurchaseData(JSONObject jsonInApp) {
		try {
			typeId = jsonInApp.getInt("type_id");
			productId = jsonInApp.getString("name");
			price = jsonInApp.getDouble("price");
			int act = jsonInApp.getInt("active");
			active = act == 1;
			activeTime = jsonInApp.getLong("active_time");
			level = jsonInApp.getInt("level");
			imgArtikulId = jsonInApp.getInt("img_artikul_id");
			artikulId = jsonInApp.getInt("artikul_id");
			bonusId = jsonInApp.getInt("bonus_id");
			periodTime = jsonInApp.getLong("period_time");
			chance = jsonInApp.getInt("chance");
			currencyType = jsonInApp.getInt("currency_type");
			currencyValue = jsonInApp.getInt("currency_value");
			sale = jsonInApp.getInt("sale");
			floorId = jsonInApp.getInt("floor_id");
			lang_id = jsonInApp.getString("lang_id");
			end_date = jsonInApp.getLong("end_date");
			postInit();
		} catch (JSONException ex) {
			ex.printStackTrace();
			Log.e(InAppPurchaseStorage.TAG, "InAppPurchaseData|exception on parse json");
		}
	}
	
	//* скидка
	public int sale;
	
	/**
	 * type stays null when no enum constant has this typeId.
	 */
	private void postInit() {
		InAppPurchaseType[] types = InAppPurchaseType.values();
		for (InAppPurchaseType inAppType : types) {
			if (inAppType.typeID == typeId) {
				type = inAppType;
				break;
			}
		}
	}

	/**
	 * Orders by level alone, ascending. Equal levels compare as 0, and since Collections.sort is
	 * stable they keep their parsed order.
	 */
	@Override
	public int compareTo(InAppPurchaseData another) {
		return (level < another.level) ? -1 : ((level > another.level) ? 1: 0);
	}
	
	
}
