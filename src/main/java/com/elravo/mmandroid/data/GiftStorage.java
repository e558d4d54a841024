/*
 * Keeps the client's gift state in static lists: which articles can be sent as gifts, what was
 * sent today, which bag gifts are unlocked, the gifts and compliments received, and per-recipient
 * mystery gift counters. init fills the gift table from the database, builds and sorts the
 * sendable list, loads today's sends, starts a server check and subscribes to the one-second
 * timer. Each tick compares the clock with nextCheckTime, re-checks every interval and rolls the
 * gift day over after 86400, clearing today's sends. Sending from the bag is a two-request
 * exchange: add, then commit the id the add returned.
 */
package com.elravo.mmandroid.data;

import android.util.Log;

import com.elravo.mmandroid.commands.GiftsCommand;
import com.elravo.mmandroid.commands.serverlogic.Gift;
import com.elravo.mmandroid.components.GiftsWindow;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.data.events.IGameEvent;
import com.elravo.mmandroid.managers.SoundManager;
import com.elravo.mmandroid.mhnative.NativeCollection;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.net.RequestManager;
import com.elravo.mmandroid.utils.MiscFuncs;
import com.elravo.mmandroid.wall.WallMessagePost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class GiftStorage implements IStorages, IGameEvent {

    @Override
    public void init() throws Exception {
        new GiftsCommand().fillFromDB();
    	initGiftSendList();   
    	loadSendsGifts();
    	// checkGifts runs before the timer listener is added, so nextCheckTime already lies in the
    	// future at the first tick; left at its initial 0, the first tick would start a check at
    	// once.
    	checkGifts();
    	
    	GameEvents.addListener(GameEvents.Events.UPDATE_SECOND_TIMER, this);
    	StorageManager.postInitFrom(this);
    }
    	
	/**
	 * Interval in the units of MiscFuncs.getSystemTime, the same clock the 86400 day step uses: 15
	 * * 60 = 900.
	 */
	public static final int DEFAULT_CHECK_INTERVAL = 15 * 60;
	/**
	 * Gift type codes compared with ArtikulData.getGiftType and GiftSendsData.type; bag and free
	 * sends are counted separately below.
	 */
	public static final int GIFT_TYPE_BAG = 1;
	public static final int GIFT_TYPE_FREE = 2;
	public static final int GIFT_TYPE_MONEY = 3;
	public static final int COMPLIMENT_TYPE_MONEY = 4;     
	public static final int COMPLIMENT_TYPE_FREE = 5;  	
	
	/**
	 * Ids of articles offered for sending, filled by addGiftToSendList during init and ordered by
	 * sortingGiftSendList.
	 */
	public static final ArrayList<Integer> giftSendList = new ArrayList<Integer>();
	/**
	 * Ids that may be listed despite the random-gift flag; being in this pool also admits an
	 * article whose type is neither free nor money.
	 */
	public static ArrayList<Integer> giftRndPool = new ArrayList<Integer>();
	public static final ArrayList<Integer> giftUnlocks = new ArrayList<Integer>();
	public static final ArrayList<GiftData> giftsList = new ArrayList<GiftData>();
	/**
	 * Today's sends: replaced by loadSendsGifts, emptied on the day rollover, filtered by
	 * clearAllGifts.
	 */
	public static final ArrayList<GiftSendsData> giftSendsList = new ArrayList<GiftSendsData>();
	/**
	 * Gifts moved out of giftsList by takeGift once their state reaches 2.
	 */
	public static final ArrayList<GiftData> giftTookList = new ArrayList<GiftData>(); 
	public static final ArrayList<ComplimentData> complimentsList = new ArrayList<ComplimentData>();
	/**
	 * Recipient user id to a mystery counter; on load the value is taken from the artikulId field
	 * of mystery records.
	 */
	public static final HashMap<Integer, Integer> mysterySend = new HashMap<Integer, Integer>();
    /**
     * Start of the current gift day, from the server's time_start; onGameEvent advances it by
     * 86400.
     */
    public static long startOfToday;
    /**
     * Clock value after which the next timer tick calls checkGifts.
     */
    public static long nextCheckTime = 0;
	
	/**
	 * Check whether the gift can be send to a friend
	 * @param artikul
	 * @return true - if we can send it
	 */
	public static boolean addGiftToSendList(ArtikulData artikul) {
		// The result tells initGiftSendList whether the id was added; duplicates are not checked,
		// so adding the same article twice lists it twice.
		boolean sended = false;
		if (giftSendList != null) {
			if ((artikul.flags & ArtikulStorage.ARTIFACT_FLAG_STORE_ADMIN) == 0 && (artikul.flags & ArtikulStorage.ARTIFACT_FLAG_GIFT_INVISIBLE) == 0 
					&& (!artikul.changeable().blockGiftContentGroup)) {
				int gift_type = artikul.getGiftType();
				if (artikul.getGiftVisible() == true) {
					// Past the flag, content-group and visibility tests, the type must be free or
					// money, or the id must be in the pool. Example: a money gift with the random
					// flag that is not in the pool passes this test but fails the next, so it is
					// not added.
					if ((gift_type == GIFT_TYPE_FREE) || (gift_type == GIFT_TYPE_MONEY) || (giftRndPool.contains(artikul.id))) {
						if (((artikul.flags & ArtikulStorage.ARTIFACT_FLAG_GIFT_RND) == 0) || (giftRndPool.contains(artikul.id))) { // remove all flaged
							giftSendList.add(artikul.id);
							sended = true;
						}
					}
				}
			}
		}
		return sended;
	}
	
	public static void removeGiftFromSendList(ArtikulData artikul) {
		if (artikul != null && giftSendList != null) {
			int index = giftSendList.indexOf(artikul.id);
			// indexOf compares the boxed id by value, and remove takes the int index, so only the
			// first matching entry goes.
			if (index != -1) giftSendList.remove(index);
		}
	}

	public static void sortingGiftSendList() {
		// Ascending by gift type, then giftFriends, then giftLevel, then giftPrice; each tier
		// counts only when all earlier ones tie. Example: two free gifts needing 0 and 3 friends
		// give 0 - 3 = -3, so the first sorts ahead whatever its level or price.
		Collections.sort(giftSendList, new Comparator<Integer>() {
			@Override
			public int compare(Integer item1, Integer item2) {
				ArtikulData a1 = ArtikulStorage.getArtikul(item1);
				ArtikulData a2 = ArtikulStorage.getArtikul(item2);
				int gift_type1 = a1.getGiftType();
				int gift_type2 = a2.getGiftType();
				
				if (gift_type1 == gift_type2) {
					gift_type1 = a1.giftFriends;
					gift_type2 = a2.giftFriends;
					if (gift_type1 == gift_type2) {
						gift_type1 = a1.giftLevel;
						gift_type2 = a2.giftLevel;
						if (gift_type1 == gift_type2) {
							gift_type1 = a1.giftPrice;
							gift_type2 = a2.giftPrice;
						}
					}
				}
				return gift_type1 - gift_type2;
			}
		});
	}
	
	private void initGiftSendList() {
        ArtikulData artikul = new ArtikulData();
        for (NativeCollection.NativeIterator<ArtikulData> iter = (NativeCollection.NativeIterator<ArtikulData>) ArtikulStorage.get().all().iterator();iter.hasNext();) {
            artikul = iter.next(artikul);
            // the native iterator refills the passed object, so a fresh one is needed once it is stored
            if (addGiftToSendList(artikul))
            	artikul = new ArtikulData();
        }
        
        // Sorted once, after every article has been offered.
        sortingGiftSendList();
    }
	
	/**
	 * Load information about gifts sent / available
	 */
	public static void loadSendsGifts() {
		// Everything is cleared first, including the friends' received-gift counts, so a repeated
		// call replaces the old state rather than adding to it.
		giftUnlocks.clear();
		giftSendsList.clear();	
		mysterySend.clear();
		FriendStorage.resetReceivedGifts();
		
		HashMap<String, Object> data = new GiftsCommand().giftSendsInfo();
		startOfToday = (Long) data.get("time_start");
		
		ArrayList<GiftSendsData> r = (ArrayList<GiftSendsData>) data.get("gift_sends");
        for (GiftSendsData sendData: r) {
			// Mystery records feed only the counter map and never enter giftSendsList.
			if (sendData.type == Gift.GIFT_TYPE_NOT_SENDED_MYSTERY) { //Our magical friends.
				mysterySend.put(sendData.toUserId, sendData.artikulId);
			} else {
				ArtikulData artikul = ArtikulStorage.getArtikul(sendData.artikulId);
				// A send of an article with a nonzero limit group marks that group as used for the
				// recipient, even when the record fails isValid below.
				if (artikul != null && artikul.limitGroup != 0) {
					UserSocialInfoData info = FriendStorage.getFriendUserSocialInfo(sendData.toUserId);
					if (info != null) {
						info.sentArtikulsLimitGroups.put(artikul.limitGroup, 1);
					}
				}
				if (sendData.isValid()) {
					giftSendsList.add(sendData);
					FriendStorage.accountReceivedGift(sendData);
				}	
			}
        }
		
		Collection<Integer> gs = (Collection<Integer>) data.get("gift_unlocks");
		giftUnlocks.addAll(gs);
	}
	
	/**
	 * Gift Sends - free gift
	 * @return 
	 * Number of free gifts sent today
	 */
	public static int freeGiftsSentToday(int artikul_id) {
		int r = 0;
		// artikul_id 0 counts every free send; any other value counts only that article. Example:
		// free sends of articles 7, 7 and 9 give 3 for 0 and 2 for 7.
		for (GiftSendsData gift : Collections.unmodifiableList(giftSendsList)) {
		    if (gift.type == GIFT_TYPE_FREE) {
		    	if (artikul_id == 0) r++;
		    	else
		    		if (gift.artikulId == artikul_id) r++;		    	
		    }
		}
        return r;
	}

	/**
	 * Gift Sends - gift from bag
	 * @return 
	 */
	public static int bagGiftsSentToday() {
		int r = 0;
		for (GiftSendsData gift : Collections.unmodifiableList(giftSendsList)) {
		    if (gift.type == GIFT_TYPE_BAG) {
		    	r++;
		    }
		}
        return r;
	}	
	/**
	 * returns if bag gift is unlocked
	 * @param artikul_id
	 * @return true if artikul is unlocked
	 */
	public static boolean isUnlocked(int artikul_id) {
		return giftUnlocks.contains(artikul_id);
	}
	
	/**
	 * check for new gifts
	 */
	public static void checkGifts() {
        // The deadline moves 900 past now before the request, so onGameEvent waits a full interval
        // before the next check.
        nextCheckTime = MiscFuncs.getSystemTime() + DEFAULT_CHECK_INTERVAL;
		new GiftsCommand().execute(false);
	}
	
	/**
	 * Obtain GiftInfo by identifier
	 * @param giftUid
	 * @return gift info or null
	 */
	public static GiftData getGift(int giftUid) {
		// Linear search by id; null when no gift matches.
		for (GiftData g : giftsList) {
			if (g.id == giftUid) {
				return g;
			}
		}
			
		return null;
	}
	
    @Override
    public void onGameEvent(GameEvents.Events eventType) {
        // The day rollover is tested only inside the check branch, so it is noticed at most once
        // per check interval.
        if (nextCheckTime < MiscFuncs.getSystemTime()) {
            checkGifts();
            
            if( (startOfToday + 86400L) < MiscFuncs.getSystemTime())
            {
                // One day is added rather than resetting to now, so day starts stay aligned.
                // Example: startOfToday 1000 and now 90000: 87400 < 90000, so it becomes 87400 and
                // today's sends are cleared.
                startOfToday += 86400L;
                Gift.user_gift_clear(false);
                giftSendsList.clear();
        		FriendStorage.resetReceivedGifts();           
        	}
        }
    }

    /**
	 * Command wants to remove gifts
	 */
	public static void clearAllGifts(boolean isBag)
	{
		Gift.user_gift_clear(isBag, true);
		
	    // Each pass calls next exactly once, inside whichever branch runs: bag mode drops only bag
	    // sends, otherwise every non-bag send goes.
	    Iterator iter = giftSendsList.iterator();
	    while (iter.hasNext()) 
	    {
	    	if(isBag)
	    	{
	    		if (((GiftSendsData)iter.next()).type == GIFT_TYPE_BAG)
	    			iter.remove();
	    	} else if (((GiftSendsData)iter.next()).type != GIFT_TYPE_BAG)
	    			iter.remove();	    		
	    }
		
	    FriendStorage.resetReceivedGifts();
	}
	
	/**
	 * user took gift (clicked on it)
	 * @param gift
	 */
	public static void takeGift(GiftData gift) {
		// Only a gift still in giftsList is handled. The first take moves state 0 to 1, a later
		// take sets 2, and a mystical gift goes straight to 2; at 2 it moves to giftTookList, so a
		// further call finds nothing.
		if (giftsList.indexOf(gift) >= 0) {
			if (gift.state == 0) {
				gift.state = 1;
			} else {
				gift.state = 2;
			}
			
			if (gift.isMystical()) gift.state = 2;
			
			if (gift.state == 2) {
				giftTookList.add(gift);
				giftsList.remove(gift);
			}
		}
	}
	
	/**
	 * 
	 * @return number of gifts in default Window
	 */
	public static int numGifts() {
		return giftsList.size();
	}
	
	/**
	 * 
	 * @param artikul_id
	 * @return количество комплиментов указанного предмета
	 */
	public static int complimentsArtsCnt(int artikul_id) {
		int r = 0;
		for (ComplimentData c : complimentsList) {
			if (c.artikulId == artikul_id) r++;
		}
		return r;
	}

	
	/****************************************************
	 *               Mystical gifts
	 ****************************************************/
	
	
	/**
	 * Notify the server that we do not send the gift (attempt limit);
	 * @param toUid
	 */
	public static void mysteryNotSended(int toUid) {
		// A known recipient has its counter raised and the new value sent; a new one starts at 1
		// and a not-sent mystery record is saved instead.
		if (mysterySend.containsKey(toUid)) {
			mysterySend.put(toUid, mysterySend.get(toUid) + 1);
			Gift.user_gift_update_mystery(toUid, mysterySend.get(toUid));
		}
		else {
			mysterySend.put(toUid, 1);
			GiftSendsData myst = new GiftSendsData(1, toUid, Gift.GIFT_TYPE_NOT_SENDED_MYSTERY);
			Gift.user_gift_send_save(myst);
		}
	}
	
	/**
	 * Notify the server that we've sent a gif
	 * @param toUid
	 */
	public static void mysterySended(int toUid) {
		// Precondition: toUid has an entry. Example: 2 becomes 1 and stays; 1 becomes 0, the entry
		// is removed, and 0 is still reported.
		int n = mysterySend.get(toUid) - 1;
		if (n == 0) {
			mysterySend.remove(toUid);
		}
		else {
			mysterySend.put(toUid, n);
		}
		Gift.user_gift_update_mystery(toUid, n);
	}
	
	public static void sendGiftFromBag(final int artikulId, final int friendNativeId,final WallMessagePost.OnGiftSendListener onGiftSend){
		final InventoryData inventoryData = InventoryStorage.getItem(artikulId);
		// An article not in the inventory only logs and returns.
		if(inventoryData == null){ 
			Log.d("gift","inventoryData == null [artikulId = "+ artikulId+ "]");
			return;
		}
		ArtikulData gift = inventoryData.getArtikul();
		UserSocialInfoData socialInfo = FriendStorage.getFriendUserSocialInfo(friendNativeId);
		// isGiftable gives GIFTS_AVAILABLE or a reason code that GiftsWindow turns into the
		// message shown.
		int notGiftableNum = gift.isGiftable(socialInfo,true);
		if (notGiftableNum != ArtikulData.GIFTS_AVAILABLE) {
			MessageBox.showMessage(GiftsWindow.notGiftableDescription(notGiftableNum,gift));
			return;
		}
		NetworkProtocol.giftAdd(friendNativeId, Integer.toString(artikulId), false, new IHTTPCallback(){
			@Override
			public void httpCallback(HashMap<String, Object> response) {
				try {
					// A status other than OK becomes an exception so the catch below shows
					// textError.
					if (!response.get("status").equals("OK"))
						throw new Exception((String) response.get("textError"));
					JSONObject respObj = (JSONObject) response.get("response");
					int[] giftAddedIds = new int[1];
					giftAddedIds[0] = respObj.getInt("id");
					NetworkProtocol.giftCommit(giftAddedIds, false, new IHTTPCallback() {
						@Override
						public void httpCallback(HashMap<String, Object> response) {
							// The dialog is hidden whatever the commit status; any status but
							// error counts as success, which records the send locally, plays a
							// sound and passes the article id as a string to the listener, if one
							// was given.
							RequestManager.RequestManagerImpl.get().hideDialog();
							if (!response.get("status").equals("error")) {
								new GiftsCommand().giftSent(inventoryData,true,friendNativeId);
								SoundManager.playFX("Music_Purchase");
								if(onGiftSend != null){
									onGiftSend.onGiftSend(0,friendNativeId,Integer.toString(artikulId));
								}
							} else {
								MessageBox.showMessage((String) response.get("textError"));
							}
						}
					});	
				} catch (Exception e) {
					MessageBox.showMessage(e.getMessage());
				}
			}
		});
	}
}
