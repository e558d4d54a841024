/*
 * Queues named game events as JSON strings, each with a creation time, in the user_events table
 * and uploads them to the server in batches. Each typed helper builds a flat key/value array that
 * addEvent(String, Object[]) turns into a JSON object with a "name" key, and addEvent(JSONObject)
 * stamps the time and saves it. sendEvents reads up to MAX_SEND_COUNT stored events, adds each
 * creation time as "date", posts them through NetworkProtocol.sendEvents and deletes exactly those
 * ids once the response status is not "error". The sending flag keeps a second upload from
 * starting before that callback runs.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserEventData extends AbstractDatas.IntKeyStorageData {
	public static class UserEventStorage extends AbstractIntKeyUserStorage<UserEventData> {
		/**
		 * Upper limit of events per upload; the rest stay stored for later sendEvents calls.
		 */
		public static final int MAX_SEND_COUNT = 50;
		
		/**
		 * Codes written into each event's "name" field by the helper methods below.
		 */
		public static final String EVENT_TUTORIAL_STATUS = "ets";
		public static final String EVENT_TUTORIAL_COMPLETED = "etc";
		public static final String EVENT_LEVELUP = "elu";
		public static final String EVENT_LEVELUP_ENLIGHTMENT = "ele";
		public static final String EVENT_ACTION_START = "eas";
		public static final String EVENT_ACTION_END = "eae";
		public static final String EVENT_PAYMENT = "ep";
		public static final String EVENT_SPEC_ITEM_BOUGHT = "ebi";
		public static final String EVENT_COIN_ITEM_BOUGHT = "eci";
		public static final String EVENT_SILVER_ITEM_BOUGHT = "esi";
		public static final String EVENT_GEM_ITEM_BOUGHT = "egi";
		public static final String EVENT_GEM_ITEM_BOUGHT_SALE = "egs";
		public static final String EVENT_CONTENT_GET = "epg";
		public static final String EVENT_CONTENT_OPENED = "eco";
		public static final String EVENT_MO_BOSS = "emb";
		public static final String EVENT_PAYMENT_GJ = "epj";
		public static final String EVENT_PAYMENT_AD = "epa";
		public static final String EVENT_PREMIUM_BOSS_INVITE_COMMITED = "epi";
		public static final String EVENT_ROOM_UNLOCKED = "eru";
		public static final String EVENT_ROOM_ROB = "err";
		public static final String EVENT_QUEST_FINAL = "eqf";
		public static final String EVENT_DRAGON_DIAMONDS_GET = "edd";
		public static final String EVENT_DRAGON_BONUS_CHEST_SPEED_UP = "eds";
		public static final String EVENT_DRAGON_BONUS_CHEST_GET = "edb";
		public static final String EVENT_EXCHANGE_MAKE = "eeu";
		public static final String EVENT_EXCHANGE_SPEED_UP = "ees";

		public static final String EVENT_SESSION_START = "ess";
		public static final String EVENT_SESSION_END = "ese";
		
		public static UserEventStorage _instance = null;
		public static UserEventStorage get(){ return _instance; }
		public UserEventStorage(SQLiteDatabase database) {
			super(database, "user_events", "ctime,json");
			_instance = this;
		}
		@Override
		protected boolean fillSaveData(UserEventData object, ContentValues map) {
			map.put("ctime", object.ctime);
			map.put("json", object.json);
			return true;
		}

		@Override
		protected UserEventData fillData(AbstractWindowedCursor cursor) throws Exception {
			UserEventData obj = new UserEventData();
			// Cursor columns 1 and 2 follow the "ctime,json" order given to the constructor.
			obj.ctime = cursor.getLong(1);
			obj.json = cursor.getString(2);
			
			return obj;
		}
		
		/**
		 * Set when a batch is built and cleared in the HTTP callback; while it is set, further
		 * sendEvents calls return at once.
		 */
		private boolean sending = false;
		public void sendEvents(){
			if (sending || all().size() == 0) return;
			sending = true;
			
			JSONArray data;
			// Ids of exactly the events put into this batch, used by the callback so events queued
			// after the batch was built are not deleted.
			final ArrayList<Integer> ids = new ArrayList<Integer>();
			try{
				data = new JSONArray();
				for (UserEventData ev : this.all()){
					ids.add(ev.id);
					// Each stored json is parsed again and given "date" = ctime, which replaces
					// any "date" the event already had, such as the one contentPackDownloaded
					// writes.
					JSONObject obj = new JSONObject(ev.json);
					obj.put("date", ev.ctime);
					data.put(obj);
					
					// Example: with 120 stored events, the first call sends 50 and the other 70
					// wait for later calls.
					if (ids.size() >= MAX_SEND_COUNT) break;
				}
			} catch (JSONException e){
				// One stored event that cannot be parsed stops the whole batch, so nothing is sent
				// or removed.
				Log.e("UserEventStorage|send", "Cant load json: "+e.toString());
				return;
			}
			if (data != null && ids.size() != 0){
				Log.d("UserEventStorage|send", String.format("Sending %d events", ids.size()));
				Log.d("UserEventStorage|send", data.toString());
				NetworkProtocol.sendEvents(data.toString(), new IHTTPCallback() {
					public void httpCallback(HashMap<String, Object> response) {
						// Any status other than "error" counts as success and removes the sent
						// rows.
						if (response.get("status").equals("error")){
							Log.e("UserEventStorage|send", "Cant send events: "+response.get("textError"));
						} else {
							for (Integer id : ids){
								remove(id);
							}
						}
						sending = false;
					}
				});
			} else {
				sending = false;
			}
		}
		
		public void addEvent(JSONObject json){
			UserEventData ev = new UserEventData();
			// The creation time is taken when the event is queued, not when it is sent.
			ev.ctime = MiscFuncs.getSystemTime();
			ev.json = json.toString();
			
			save(ev);
		}
		
		public void addEvent(String name, Object[] params){
			JSONObject obj = new JSONObject();
			try {
				obj.put("name", name);
				if (params != null) {
					// Params must be key/value pairs: an odd length only logs an error and queues
					// no event. Example: tutorialStatus(3, 10) gives
					// {"name":"ets","stage":3,"totalStages":10}.
					if (params.length%2 != 0) throw new Exception("Wrong params count");
					
					for (int i=0;i<params.length/2;++i){
						// Even positions are cast to String as keys; a key of another type throws,
						// is caught below, and the event is dropped.
						obj.put((String) params[i*2], params[i*2+1]);
					}
				}
			} catch (Exception ex){
				Log.e("UserEverntStorage", String.format("Error making event object %s: %s",name,ex.toString()));
				return;
			}

			addEvent(obj);
		}

		
		public void tutorialCompleted(){
			addEvent(EVENT_TUTORIAL_COMPLETED, null);
		}
		
		public void tutorialStatus(int stage, int totalStages){
			addEvent(EVENT_TUTORIAL_STATUS, new Object[]{"stage", stage, "totalStages", totalStages});
		}
		
		public void levelUp(int level){
			addEvent(EVENT_LEVELUP, new Object[]{"level",level});
		}
		public void levelUpEnlightment(int level){
			addEvent(EVENT_LEVELUP_ENLIGHTMENT, new Object[]{"level",level});
		}
		
		public void sessionStart(){
		}
		public void sessionEnd(){
		}
		
		public void actionStart(int eid){
			addEvent(EVENT_ACTION_START, new Object[]{"eid", eid});
		}
		public void actionEnd(int eid){
			addEvent(EVENT_ACTION_END, new Object[]{"eid", eid});
		}
		
		public void payment(){
			addEvent(EVENT_PAYMENT, null);
		}
		public void specItemBought(){
			addEvent(EVENT_SPEC_ITEM_BOUGHT, null);
		}
		public void coinsItemBought(int itemId, int cost){
			// Coin, silver and gem purchase events each read "current_money" from a different
			// UserStorage balance at the moment they are queued.
			addEvent(EVENT_COIN_ITEM_BOUGHT, new Object[]{
					"itemId",itemId,
					"cost",cost,
					"lvl", UserStorage.getLevel(),
					"current_money",UserStorage.getMoney()
			});
		}
		public void silverItemBought(int itemId, int cost){
			addEvent(EVENT_SILVER_ITEM_BOUGHT, new Object[]{
					"itemId",itemId,
					"cost",cost,
					"lvl", UserStorage.getLevel(),
					"current_money", UserStorage.getMoneyManager().getSerebro()
			});
		}
		/**
		 * Constants passed as the "type" value of gem purchase events.
		 */
		public enum CategoryPurchase{
			bi,
			ur,
			eq,
		}
		
		/**
		 * Uses the same event code as gemItemBought, adding the "final" field.
		 */
		public void gemItemBoughtQuest(CategoryPurchase purchaseCategory, int itemId, int cost, int isFinalQuest){
			addEvent(EVENT_GEM_ITEM_BOUGHT, new Object[]{
					"type", purchaseCategory,
					"itemId", itemId,
					"cost", cost,
					"lvl", UserStorage.getLevel(),
					"current_money",UserStorage.getRealMoney(),
					"final", isFinalQuest				
			});
		}
		
		public void gemItemBought(CategoryPurchase purchaseCategory, int itemId, int cost) {
			Log.d("Buy", "gemItemBought cost=" + cost + " itemId=" + itemId + " purchaseCategory=" + purchaseCategory);
			addEvent(EVENT_GEM_ITEM_BOUGHT, new Object[]{
					"type", purchaseCategory,
					"itemId", itemId,
					"cost", cost,
					"lvl", UserStorage.getLevel(),
					"current_money",UserStorage.getRealMoney(),
			});
		}

		public void gemItemBoughtWithDiscount(CategoryPurchase purchaseCategory, int itemId, int cost, int discount){
			Log.d("Buy", "gemItemBoughtWithDiscount cost=" + cost + " itemId=" + itemId + " purchaseCategory=" + purchaseCategory+" discount="+discount);
			// Uses its own code EVENT_GEM_ITEM_BOUGHT_SALE and adds the "discount" field.
			addEvent(EVENT_GEM_ITEM_BOUGHT_SALE, new Object[]{
					"type", purchaseCategory,
					"itemId", itemId,
					"cost", cost,
					"lvl", UserStorage.getLevel(),
					"current_money",UserStorage.getRealMoney(),
					"discount", discount
			});
		}
		
		public void gemItemBoughtOnContextSale(int contextDataId, int itemId, int cost){
			Log.d("Buy", "gemItemBoughtOnContextSale cost=" + cost +" contextDataId=" + contextDataId );
			// The "type" is "cs" plus the id, e.g. contextDataId 7 gives "cs7", under the same
			// code as the enum-typed purchases.
			addEvent(EVENT_GEM_ITEM_BOUGHT, new Object[]{
					"type", "cs"+contextDataId,
					"itemId", itemId,
					"cost", cost,
					"lvl", UserStorage.getLevel(),
					"current_money",UserStorage.getRealMoney(),
			});
		}

		
		public void contentPackDownloaded(String packName, Long dateLoading){
			addEvent(EVENT_CONTENT_GET, new Object[]{
					"pack", packName,
					"date", dateLoading
			});
		}
		
		public void roomUnlocked(int roomId, int level){
			addEvent(EVENT_ROOM_UNLOCKED, new Object[]{
					"roomId", roomId,
					"level", level
			});
		}
		
		public void contentGroupOpened(int groupId, int level){
			addEvent(EVENT_CONTENT_OPENED, new Object[]{
					"groupId", groupId,
					"level", level
			});
		}

		public void mapObjectComplete(int moId, int moLevel, int bossId){
			addEvent(EVENT_MO_BOSS, new Object[]{
					"moId", moId,
					"moLevel", moLevel,
					"bossId", bossId
			});
		}
		
		public void paymentGetJar(String productId, String transId, int value, int valueGJ){
			addEvent(EVENT_PAYMENT_GJ, new Object[]{
					"product_id", productId,
					"trans_id", transId,
					"value", value,
					"value_gj", valueGJ
			});
		}
		public void paymentAdvert(int money_type, String ad_type, int value){
			addEvent(EVENT_PAYMENT_AD, new Object[]{
					"money_type", money_type,
					"ad_type", ad_type,
					"value", value
			});
		}
		
		public void bossWallPostPremiumBy(int msgId){
			addEvent(EVENT_PREMIUM_BOSS_INVITE_COMMITED, new Object[]{
					"msgId", msgId
			});
		}

		public void roomRob(int roomId, int moneyType, int moneyAmount){
			addEvent(EVENT_ROOM_ROB, new Object[]{
					"money_type", moneyType,
					"money", moneyAmount,
					"room_id", roomId
			});
		}

		
		public void dragonDiamondsGet(int diamonds, int level){
			addEvent(EVENT_DRAGON_DIAMONDS_GET, new Object[]{
					"diamonds", diamonds,
					"level", level
			});
		}
		public void dragonBonusChestGet(int bonus_id, int level){
			addEvent(EVENT_DRAGON_BONUS_CHEST_GET, new Object[]{
					"bonus_id", bonus_id,
					"level", level
			});
		}
		public void dragonBonusChestSpeedUp(int diamonds, int level){
			addEvent(EVENT_DRAGON_BONUS_CHEST_SPEED_UP, new Object[]{
					"diamonds", diamonds,
					"level", level
			});
		}

		public void exchangeMake(int exchangeId, int objId){
			addEvent(EVENT_EXCHANGE_MAKE,new Object[]{
					"exchangeId",exchangeId,
					"objId",objId,
					"level", UserStorage.getLevel(),
			});
		}
		public void exchangeCooldownSpeedUp(int diamonds,int exchangeId, int objId){
			addEvent(EVENT_EXCHANGE_SPEED_UP,new Object[]{
					"exchangeId",exchangeId,
					"objId",objId,
					"diamonds",diamonds,
					"level", UserStorage.getLevel(),
			});
		}
		
	}

	/**
	 * Creation time from MiscFuncs.getSystemTime(), sent as "date" on upload.
	 */
	public long ctime;
    /**
     * Event body as JSON text, parsed again when a batch is built.
     */
    public String json;
}
