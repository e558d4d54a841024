/*
 * Keeps the local gift state in step with the server and applies gifts to the player. execute
 * pulls incoming gifts into GiftStorage and the local DB and triggers resendMysterical for pending
 * mystery sends. fillFromDB rebuilds the gift lists from the DB, and takeGifts turns taken gifts
 * into inventory, currency and map drops. giftSent and giftOpenForReal charge the player and
 * record sends or unlocks. The class holds no state of its own: its methods read and write the
 * static storages and the server-logic helpers, so they all share that global state.
 */
package com.elravo.mmandroid.commands;

import android.util.Log;

import com.elravo.mmandroid.commands.serverlogic.Action;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.Gift;
import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.ComplimentData;
import com.elravo.mmandroid.data.FriendStorage;
import com.elravo.mmandroid.data.GiftData;
import com.elravo.mmandroid.data.GiftSendsData;
import com.elravo.mmandroid.data.GiftStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.dataex.ArtifactArtikulActionData;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftsCommand {
	
	/**
	 * Result codes; giftOpenForReal can return any of the three, while takeGifts and giftSent
	 * return STATUS_OK on every path.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_NO_MONEY = 1;
	public static final int STATUS_INTERNAL_ERROR = 2;

	
	public GiftsCommand() {
		// empty
	}
	
	/**
	 * Asks for gifts only when the user has social info. The mystery resend starts right after the
	 * request is issued, not after its response, and only on the first pass. If the first response
	 * stores new gifts, execute calls itself once with isSecondUpdate true, so the chain stops
	 * after two requests.
	 */
	public void execute(boolean isSecondUpdate) {
		if( UserStorage.getSocialInfo() != null ) {
			Log.d("GiftsCommand.execute", "ask social for new gifts");
			NetworkProtocol.giftList(isSecondUpdate, new IHTTPCallback() {
				@Override
				public void httpCallback(HashMap<String, Object> data) {
					boolean gotNewGift = false;
					Log.d("GiftCommand.exec", "giftList response : " + data.toString());
					if( data.get("status").equals("OK") ) {
						try {
							JSONArray inArr = (JSONArray)data.get("response");
							//parse it
							Log.v("GiftCommand.exec", "getted new gifts " + String.valueOf(inArr.length()) );
							for( int i=0; i<inArr.length(); i++) {
								JSONObject obj = inArr.getJSONObject(i);
								int id = obj.getInt("id");
								int uid = obj.getInt("uid");
								long time = obj.getLong("ctime");
								int artikulId = obj.getInt("giftCode");
								ArtikulData art = ArtikulStorage.getArtikul(artikulId);
								if( art != null ) {
									// A gift is FREE when the free-gift flag is set and MONEY
									// otherwise, and a bag gift type overrides both. For example,
									// an artikul with the free-gift flag whose gift type is bag
									// ends up as BAG.
									int type = (art.flags & ArtikulStorage.ARTIFACT_FLAG_FREE_GIFT) != 0 ? GiftStorage.GIFT_TYPE_FREE : GiftStorage.GIFT_TYPE_MONEY;
									if( art.getGiftType() == GiftStorage.GIFT_TYPE_BAG)
										type = GiftStorage.GIFT_TYPE_BAG;
									// Ids already in GiftStorage are skipped, so a repeated
									// response adds no duplicates.
									if( GiftStorage.getGift(id) == null) {
										GiftData gift = new GiftData(id, artikulId, uid, time, type);
										if(Gift.user_gift_save(gift)) {
											GiftStorage.giftsList.add(gift);
											gotNewGift = true;
										} else {
											Log.e("GiftCommand.exec", "Cant save gift");
											// A later successful save sets the flag again, so
											// after the loop gotNewGift reflects whether the last
											// new gift in the response was saved.
											gotNewGift = false;
										}
									} else {
										Log.d("giftCommand.exec", "gift already in DB " + String.valueOf(id));
									}
									
								} else {
									Log.e("GiftCommand.exec", "Artikul not found " + String.valueOf(artikulId));
								}
								
							}
						} catch(Exception e) {
							Log.e("GiftCommand.exec", "Error processing response: " + e.toString() );
							// Any parse error cancels the follow-up request.
							gotNewGift = false;
						}
						if( gotNewGift && !isSecondUpdate )
							GiftsCommand.this.execute(true);
						
					} else  {
						if( data.get("status").equals("error"))
							Log.w("GiftCommand.exec", "giftList Bad response status: " + data.toString());
					}
				}
			});
			
			if( !isSecondUpdate ) {				
				resendMysterical();
			}						
		} 
		
	}
	
	/**
	 * Sends each pending mystery gift again in two steps. giftAdd creates the gift, then
	 * giftCommit commits it by the returned id. The loop walks a copy of the pending map, so
	 * changes made to GiftStorage.mysterySend while requests are in flight do not disturb it. For
	 * example, an entry {42: 2} sends two separate gifts to user 42.
	 */
	public void resendMysterical() {
		Log.d("GiftCommand.exec", "Resending mysterical gifts");
		HashMap<Integer, Integer> mystCopy = new HashMap<Integer, Integer>(GiftStorage.mysterySend);
		for(final int user_id: mystCopy.keySet()) {
			int cnt =mystCopy.get(user_id);
			Log.d("GiftCommand.exec", String.format("Sending %d mystery gifts to %d", cnt, user_id));
			for(int i=0; i<cnt;i++) {
				NetworkProtocol.giftAdd(user_id, String.valueOf(SettingStorage.MYSTERY_GIFT), true, new IHTTPCallback() {
					
					@Override
					public void httpCallback(HashMap<String, Object> data) {
						
						try {
							
						
						if( !data.get("status").equals("OK")) {
							Log.d("GiftCommand.exec", "mystery resend: " + data.get("textError"));
						} else {
							JSONObject  respObj = (JSONObject)data.get("response");
							final int gift_id = respObj.getInt("id");
							
							NetworkProtocol.giftCommit(new int[]{gift_id}, true,  new IHTTPCallback() {
								
								@Override
								public void httpCallback(HashMap<String, Object> data) {
									// Any status other than "error" counts as a successful commit,
									// and only then is that one send marked as done for the user.
									if( !data.get("status").equals("error")) {
										Log.i("GiftCommand.exec", String.format("mystery gift resended to %d", user_id));
										GiftStorage.mysterySended(user_id);
									}
									
								}
							});
						}
						} catch(Exception e) {
							Log.e("GiftCommand.exec", "mystery resend: " + e.toString());
						}
						
					}
				});		
			}
			
		}
	}
	
	/**
	 * Rebuilds the gift lists from the DB. user_gift_list(true) gives gifts, which are kept only
	 * when valid and not already listed by id. user_gift_list(false) gives entries that are cast
	 * to ComplimentData, so any other type there throws a ClassCastException. The random pool is
	 * regenerated and the amulet list refreshed last.
	 */
	public void fillFromDB() {
		Gift.user_gift_clear(false);
		GiftStorage.giftsList.clear();
		GiftStorage.complimentsList.clear();
		GiftStorage.giftRndPool.clear();
	
		ArrayList<? extends GiftData> list = Gift.user_gift_list(true);
		for(GiftData gift: list ) {
			if( gift.isValid() && GiftStorage.getGift(gift.id) == null) {
				GiftStorage.giftsList.add(gift);				
			}

		}
		list = Gift.user_gift_list(false);
		for(GiftData gift: list ) {
			GiftStorage.complimentsList.add((ComplimentData)gift);
		}
		GiftStorage.giftRndPool = Gift.user_gift_pool_generate();
		
		
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST,false);
	}
	
	/**
	 * Bundles the sent-gift and unlock lists with the start of the current day and result 1.
	 */
	public HashMap<String, Object> giftSendsInfo() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("gift_sends", Gift.user_gift_send_list());
		data.put("gift_unlocks", Gift.user_gift_unlock_list());
		data.put("time_start", MiscFuncs.startTimeOfDay() );
		data.put("result", 1);
		return data;
	}
	
	/**
	 * Artikuls with giftPriceOpen below 1 return STATUS_OK without any charge. Otherwise the
	 * balance is checked before the payment. For example, a price of 5 against a balance of 3
	 * gives STATUS_NO_MONEY and changes nothing. Only after a successful payment are the DB
	 * unlock, the local balance and giftUnlocks updated.
	 */
	public int giftOpenForReal(int artikulId) {
		int result = STATUS_OK;
		ArtikulData arts = ArtikulStorage.getArtikul(artikulId);
		if( arts.giftPriceOpen >= 1) {
			Log.i("GiftCommand.open4real", String.format("Unlocking item %s(%d) for real %d", Lang.text(arts.title), arts.id, arts.giftPriceOpen));
			if( UserStorage.getRealMoney() < arts.giftPriceOpen ) {
				Log.e("GiftCommand.giftUnlock", "not enought money");
				result = STATUS_NO_MONEY;
			} else if(!User.user_make_payment(2, -arts.giftPriceOpen)) {
				Log.e("GiftCommand.giftUnlock", "Error cant make pay");
				result = STATUS_INTERNAL_ERROR;
			} else {      
				Gift.user_gift_unlock_save(artikulId);
				UserStorage.setRealMoney(UserStorage.getRealMoney()-arts.giftPriceOpen);
				GiftStorage.giftUnlocks.add(artikulId);
				//send to gicenter DevToDev
				UserStorage.sendDevToDevItemPurchaseForDiamonds("gift_artikul_"+artikulId, "gift_open", 1, arts.giftPriceOpen);
			}  
		}
		return result;
	}
	
	public int takeGifts() {
		return takeGifts(true);
	}
	
	public int takeGifts(boolean doDrop) {
		//take my gifts which is ready to current user inventory
		Log.d("GiftCommand.takeGifts", String.format("take gifts started with %d gifts", GiftStorage.giftTookList.size()) );		
		int cnt = 0;
		// The index advances only past gifts that are not in state 1. For a state-1 gift it stays
		// put, so the loop ends only if takeGift removes that gift from giftsList.
		for(cnt = 0; cnt < GiftStorage.giftsList.size(); ) {
			if( GiftStorage.giftsList.get(cnt).state == 1)
				 GiftStorage.takeGift(GiftStorage.giftsList.get(cnt));
			else cnt++;
		}
		
		int money = 0;
		int silver = 0;
		int cash = 0;		
		HashSet<Integer> pIds = new HashSet<Integer>();
		
		// With nothing taken it returns before any drop, event or quest check.
		if(GiftStorage.giftTookList.size()<1)
			return STATUS_OK;
		
		HashMap<String, Object> iData = new HashMap<String, Object>();
		HashMap<String, Object> mysteryIData = new HashMap<String, Object>();
		
		for(final GiftData gift: GiftStorage.giftTookList) {
			Log.i("GiftCommand.takeGifts", String.format("Taking gift artikul %d from user %d", gift.artikulId, gift.fromUserId));
		
			boolean removeMe = false;
			final ArtikulData artikul = gift.getArtikul();
			
			// Eggs are deleted without granting anything. Mystical gifts run their artikul's
			// action, and every other gift adds one artifact.
			if( artikul.isEgg() ) {
				removeMe = true;
			} else if( gift.isMystical() ) {
				//make mystical
				int actionId = 0;
				// Only the first action of the artikul is used; an id of 0 means there is none.
				if( artikul.actions() != null && artikul.actions().size()>0)
					actionId = artikul.actions().get(0).id;				
				if( actionId != 0 ) {
					Log.d("GiftCommand.takeGifts", "making action on mystery gift");
					ArtifactArtikulActionData actionData = Action.action_object_get("ARTIFACT_ARTIKUL", artikul.id, actionId);
					HashMap<String, Object> actResult = Action.action_do(actionData, null);
					if( ((Integer)actResult.get("result")).intValue() == Action.ACTION_STATUS_OK ) {									
						removeMe = true;
						
						if( actResult.containsKey("money")) {
							//ready list of money coming
							@SuppressWarnings("unchecked")
							ArrayList<LevelUpCommand.MoneyData> moneyList = (ArrayList<LevelUpCommand.MoneyData>) actResult.get("money");										
							// Amounts are summed by money type for the map drop: type 1 goes to
							// money, type 3 to silver, and any other type to cash. For example,
							// entries (1,10), (3,5), (2,1) give money 10, silver 5 and cash 1.
							for(LevelUpCommand.MoneyData md: moneyList) {
								if( md.moneyType == 1)
									money += md.amount;
								else if( md.moneyType == 3)
									silver += md.amount;
								else cash += md.amount;
							}
						}
						
						// mysteryIData builds up across mystery gifts. The first success copies
						// the whole action result; later ones merge only their artifacts_add
						// entries into the stored map. Each time, a collection is built from the
						// whole map and added to inventory.
						if( mysteryIData.get("artifacts_add") != null ) {
							HashMap<Integer, InventoryData> addInv = (HashMap<Integer, InventoryData>) mysteryIData.get("artifacts_add");
							addInv.putAll((HashMap<Integer, InventoryData>) actResult.get("artifacts_add"));
							mysteryIData.put("artifacts_add", addInv);
							InventoryCollection col = new InventoryCollection(mysteryIData);
							col.addToInventory(false);
							for(InventoryData inv: col.pAdded) {
								pIds.add(inv.artikulId);
							}
							
						} else {
							mysteryIData.putAll(actResult);
							InventoryCollection col = new InventoryCollection(mysteryIData);
							col.addToInventory(false);
							for(InventoryData inv: col.pAdded) {
								pIds.add(inv.artikulId);
							}
						}
						
						// Applies the parameter changes of each successful action.
						UserStorage.updateParamsFromSkill(actResult);																
					} else {
						Log.e("GiftCommand.takeGifts", String.format("action %d returns error %s", actionId, actResult.get("error")));
					}
				} else Log.e("GiftCommand.takeGifts", "No action for mystery gift artikul " + String.valueOf(artikul.id));
			} else {
				//not myst gift  
				if( iData.containsKey("artifacts_add")) {
					@SuppressWarnings("unchecked")
					HashMap<Integer, InventoryData> inv = (HashMap<Integer, InventoryData>) iData.get("artifacts_add");
					inv.putAll(Artifact.artifact_create(artikul.id, 1));
				} else {
					iData.put("artifacts_add", Artifact.artifact_create(artikul.id, 1));
				}
				// Adds the one artifact and records its artikul for the map drop.
				new InventoryCollection(iData).addToInventory(false);
				pIds.add(artikul.id);
				// Clearing iData keeps the next gift from adding this artifact a second time.
				iData.clear();
				removeMe = true;
			}
			// Handled gifts are deleted from the DB. A mystical gift whose action failed goes back
			// onto giftsList so it can be taken later.
			if( removeMe ) {
				Log.d("GiftCommang.take", "remove gift " + String.valueOf(gift.id));
				Gift.user_gift_delete(gift.id);
			} else GiftStorage.giftsList.add(gift);
		}		
		
		GiftStorage.giftTookList.clear();
		
		// Only artikuls still present in inventory are queued as map drops.
		for( Integer pid: pIds) {
			if( InventoryStorage.getItem(pid) != null)
				MapDropItemManager.addArtikul(pid);
		}
		pIds.clear();
		// With doDrop false, the summed currency is not dropped here, and the amulet event and
		// quest check are skipped; the no-argument overload passes true.
		if( doDrop ) {
			MapDropItemManager.dropInvInMapCenter(null, money, cash, silver);	
			GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
			Quest.check_quest_fin(0, null);
		}
	
		return STATUS_OK;
	}
	
	/**
	 * givenGift must be an InventoryData when isBag is true, and an Integer artikul id otherwise;
	 * the wrong type throws a ClassCastException. Free gifts skip both the removal and the payment
	 * and only record the send.
	 */
	public int giftSent(Object givenGift, boolean isBag, int toUserId) {
		ArtikulData artikul;
		if( isBag)
			artikul = ((InventoryData)givenGift).getArtikul();
		else artikul = ArtikulStorage.getArtikul((Integer)givenGift);
		int giftType = artikul.getGiftType();
		Log.i("GiftCommand.giftSent", String.format("Gift sent: %sartikul %d type %s to user %d. Updating DB and storages", isBag ? "artifact " : "", 
				artikul.id, 
				giftType == GiftStorage.GIFT_TYPE_BAG ? "BAG" : ( giftType == GiftStorage.GIFT_TYPE_FREE ? "FREE" : "MONEY" ), 
				toUserId));
		if( giftType == GiftStorage.GIFT_TYPE_BAG ) {
			//remove from storage
			HashMap<String, Object> iData = new HashMap<String, Object>(); 
			iData.put("artifacts_del", Artifact.artifact_remove(artikul.id, 1, 0));
			new InventoryCollection(iData).addToInventory(true);
		}
		// A failed payment is only logged; the balance update and record below still run.
		if( giftType == GiftStorage.GIFT_TYPE_MONEY ) {
			//make pay
			if(!User.user_make_payment(artikul.giftPriceType, -artikul.giftPrice)) {
				Log.e("GiftCommand.giftSend", "Error cant make pay");
			}
			int money = User.user_get_money_amount(artikul.giftPriceType, false);
			// Price type 1 updates money, type 3 leaves the local balance unchanged, and any other
			// type updates real money. For example, a read amount of 100 and a price of 15 sets
			// the balance to 85.
			if( artikul.giftPriceType == 1 ) {
				UserStorage.setMoney( money - artikul.giftPrice );
			} else if(artikul.giftPriceType != 3 ) {
				UserStorage.setRealMoney(money - artikul.giftPrice);
			}
			
			//send to GiCenter stat
			UserStorage.sendDevToDevItemPurchase("artikul_"+String.valueOf(artikul.id),  "gift_sent", 1, artikul.giftPrice, artikul.giftPriceType);
			
		}
		GiftSendsData gift = new GiftSendsData(artikul.id, toUserId, giftType);
		// The send is added to the in-memory list and counted for the friend only after the DB
		// save succeeds.
		if( Gift.user_gift_send_save(gift)) {
			GiftStorage.giftSendsList.add(gift);
			FriendStorage.accountReceivedGift(gift);
		} else {
			Log.e("GiftCommand.giftSent", "Cant save gift to db");
		}
		return STATUS_OK;
		
	}
	

}
