/*
 * Holds one content group's member ids, sorted by the six object types, and switches all of those
 * objects between blocked and unblocked. The group starts empty and is filled through addElement.
 * setContentState walks the buckets in a fixed order (artikuls, events, monsters, quests, rooms,
 * map objects). It looks up each id in that type's storage, writes the block flag and, for several
 * types, copies the group's duration in as an end time. The caller must set duration before
 * unblocking. checkInGroup and groupWithMapObject only read the buckets.
 */
package com.elravo.mmandroid.data;

import android.util.Log;

import com.elravo.mmandroid.RoomButton;
import com.elravo.mmandroid.billing.subscription.SubscriptionManager;
import com.elravo.mmandroid.commands.PriceDiscountCommand;
import com.elravo.mmandroid.commands.serverlogic.Room;
import com.elravo.mmandroid.dataex.MapArtefactData;
import com.elravo.mmandroid.social.facebook.FacebookRewardManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.HashMap;

public class ContentGroup
{
	public int id = 0;
    /**
     * Keys are exactly the six type strings the constructor puts in, and addElement never adds
     * another key, so get on those keys never returns null in setContentState or
     * groupWithMapObject. Duplicate ids stay as repeated entries.
     */
    private HashMap<String, ArrayList<Integer> > listInstElement = new HashMap<String, ArrayList<Integer> >();
    /**
     * Absolute end time in MiscFuncs.getSystemTime units, set by ContentGroupManager before
     * opening; the closing log subtracts the current time from it.
     */
    public long duration = 0;
    
    public ContentGroup(int idGroup)
    {
    	id = idGroup;
    	
    	listInstElement.put(ContentGroupItem.ARTIKUL, new ArrayList<Integer>());
    	listInstElement.put(ContentGroupItem.EVENT, new ArrayList<Integer>());
    	listInstElement.put(ContentGroupItem.MONSTER, new ArrayList<Integer>());
    	listInstElement.put(ContentGroupItem.QUEST, new ArrayList<Integer>());
    	listInstElement.put(ContentGroupItem.ROOM, new ArrayList<Integer>());
    	listInstElement.put(ContentGroupItem.MAP_OBJECT, new ArrayList<Integer>());
    }
    
    public void addElement(String type, int id_element)
    {
    	if(listInstElement.containsKey(type))
    	{
    		listInstElement.get(type).add(id_element);
    	}else
    	{
    		// An unknown type is only logged; the id is dropped and nothing is thrown.
    		Log.e("ContentGroup|addElement","Error type group content. type = " + type);
    	}
    }
    
    /**
     * Устанавливает состояние разблокировки/блокировки контента группы
     * @param hasBlock true - блокируем контент группы; false - нет
     */
    public void setContentState(boolean hasBlock)
    {
    	ArrayList<Integer> listIds;
    	
    	//Artikuls
    	listIds = listInstElement.get(ContentGroupItem.ARTIKUL);
    	boolean isGiftsSort = false;
    	for(int id : listIds)
    	{
    		ArtikulData artData = ArtikulStorage.getArtikul(id);
    		// Each id is rechecked against the global item storage, which matches by object id and
    		// type across all groups, not only this one.
    		if( artData != null && ContentGroupManager.checkInGroup(ContentGroupItem.ARTIKUL, artData.id) )
    		{
    			artData.changeable().blockStoreContentGroup = hasBlock;
    			artData.changeable().blockGiftContentGroup = hasBlock;
    			// Set for any matched artikul so the gift list is sorted once after the loop
    			// instead of once per item.
    			isGiftsSort = true;
    			if(hasBlock)
    				GiftStorage.removeGiftFromSendList(artData);
    			else
    				GiftStorage.addGiftToSendList(artData);
    			
    			// Discounts are refreshed once for every matched artikul with a nonzero store
    			// discount id, not once per group.
    			if (artData.changeable().store_discount_id != 0) {    				
    				InventoryStorage.refreshDiscount();
    			}
    		}
    	}
    	if(isGiftsSort)
    		GiftStorage.sortingGiftSendList();
    	
    	//Events
    	listIds = listInstElement.get(ContentGroupItem.EVENT);
    	for(int id : listIds)
    	{
    		EventMessageData eventData = EventMessageData.EventMessageStorage.getEvent(id);
    		if( eventData != null && ContentGroupManager.checkInGroup(ContentGroupItem.EVENT, eventData.id) )
    		{
    			eventData.blockContentGroup = hasBlock;
    			
    			if (!hasBlock) {
    				boolean withTimer = true;
    				// An unblocked subscriptionVIP event keeps its old end time unless the
    				// inventory already holds VIP; every other unblocked event takes the group's
    				// duration, and giftfb also stores that time with the Facebook reward manager.
    				if (eventData.code.equals("subscriptionVIP") && !SubscriptionManager.isInventoryContainVIP()) {
    					withTimer = false;
    				}
    				
    				if (withTimer) {
					    eventData.timeEnd = duration;
					    if(eventData.code.equals("giftfb")) {
						    FacebookRewardManager.get().saveEventDate(eventData.timeEnd);
					    }
    				}
    			}

    			// Only blocking a sale event switches the sale discount off; unblocking leaves it
    			// as it was.
    			if(hasBlock && eventData.code.equals("sale")) {
    				PriceDiscountCommand.eventSaleIsActive = false;
    				PriceDiscountCommand.setDiscounts(4, false);
    			}
    		}
    	}
    	
    	//Monsters
    	listIds = listInstElement.get(ContentGroupItem.MONSTER);
    	for(int id : listIds)
    	{
    		MonsterData monsterData = MonsterStorage.getMonsterDataById(id);
    		if( monsterData != null && ContentGroupManager.checkInGroup(ContentGroupItem.MONSTER, monsterData.id) )
    		{
    			// Monsters get the duration as their end time on both block and unblock.
    			monsterData.toTime = duration;
    			monsterData.blockContentGroup = hasBlock;
    		}
    	}
    	
    	//Quests
    	listIds = listInstElement.get(ContentGroupItem.QUEST);
    	for(int id : listIds)
    	{
    		QuestData questData = QuestsStorage.getQuest(id);
    		if( questData != null && ContentGroupManager.checkInGroup(ContentGroupItem.QUEST, questData.id) )
    		{
    		    // Quest end time and block flag go into the quest storage keyed by quest id, not
    		    // onto the QuestData object.
    		    QuestData.QuestDataStorage.getInstance().arrayOfTimes.append(questData.id,duration);
    		    QuestData.QuestDataStorage.getInstance().setBlockContentGroup(questData.id, hasBlock);
    		}
    	}
    	
    	//Rooms
    	listIds = listInstElement.get(ContentGroupItem.ROOM);
    	for(int id : listIds)
    	{
    		// Rooms skip the checkInGroup test; the storage call turns the listed id into a real
    		// room id, whose RoomData is then matched to an on-screen button by code. Only the
    		// first button with that code is updated.
    		int realId = RoomDataStorage.get().setBlockContent(id,hasBlock);
    		RoomData roomData = RoomDataStorage.getRoomByRealId(realId);
    		for( RoomButton rb : RoomButton.roomButtons )
    		{
    			if( roomData != null && rb.rd.code.equals(roomData.code) ) 
    			{
    				rb.updateData(roomData.code);
    				// A next mode id of 6 is replaced by what Room.get_next_mode_id returns for
    				// the room's real id and 0; other values are left alone.
    				if( rb._userRoom!= null && rb._userRoom._nextModeId==6 )
    					rb._userRoom._nextModeId = Room.get_next_mode_id(roomData.realId, 0);
    				rb.update();
    				break;
    			}
    		}
    	}
    	//MapObjects
    	listIds = listInstElement.get(ContentGroupItem.MAP_OBJECT);
    	for(int id : listIds)
    	{
    		MapArtefactData mapArtData = MapArtefactData.MapArtefactStorage.get().getData(id);
    		
    		if( mapArtData != null && ContentGroupManager.checkInGroup(ContentGroupItem.MAP_OBJECT, mapArtData.id) )
    		{
    			mapArtData.blockContentGroup = hasBlock;
    			// init runs after the flag is written, so it sees the new block state.
    			mapArtData.init();
    		}
    	}
    	// Remaining time is duration minus now, cast to int, so it is negative once the group has
    	// expired.
    	Log.d("ContentGroup|setContentState. hasBlock = " + hasBlock, "Content group id = " + id + ", duration = " + MiscFuncs.getTime2StringBig((int)(duration - MiscFuncs.getSystemTime())));
    }
 
    
    /**
     * Tests only this group's own list, unlike the static manager check; an unknown type gives
     * false.
     */
    public boolean checkInGroup(String type, int element_id)
    {
    	ArrayList<Integer> listElements = listInstElement.get(type);
    	return listElements != null && listElements.contains(element_id);
    }
    
    /**
     * True when at least one map object id was added; callers use it to decide whether map
     * artefact controllers must be rebuilt.
     */
    public boolean groupWithMapObject() {
    	ArrayList<Integer> listIds;
    	listIds = listInstElement.get(ContentGroupItem.MAP_OBJECT);
    	return listIds.size() > 0;
    }
}
