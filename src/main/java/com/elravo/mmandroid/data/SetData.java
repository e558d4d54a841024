/*
 * Holds one set read from a data row and works out how far the player has got with it. The
 * constructor copies the row's columns and records the reward artikul in SetStorage.bonusItemSet.
 * postInit must run afterwards to attach the set's needs. getStatus then reads inventory and rooms
 * to grade progress from NOT_AVAIL_STATUS up to CHARGED_STATUS. getArtikuls builds the member list
 * from ArtikulStorage on its first call and caches it.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.ArtifactSetNeedsStorage;
import com.elravo.mmandroid.dataex.NodeCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class SetData extends AbstractDatas.IntKeyStorageData
{
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_ARTIFACT = 2;
	public static final int NOT_AVAIL_STATUS = 0; //not all artikuls of the set are gathered
	public static final int NEED_PRE_STATUS = 1;  //artikuls gathered, but the set needs are not met
	public static final int AVAIL_STATUS = 2;     //can take
	public static final int CHARGED_STATUS = 3;   //artifact is taken
	
    public int id = 0;
    public int sort = 0;
    public String title = "";
    public String description = "";
    public int typeId = 0;
    public int level = 0;
    public int bonusId = 0;
    public int artifactArtikulId = 0;
    /**
     * Cache of member artikul ids in ascending order, without the reward artikul. An empty list
     * means it has not been built yet, so a set with no members is rescanned on every call.
     */
    private final ArrayList<Integer> _artikuls = new ArrayList<Integer>();
    public String wallPostPicture = null;
    public String wallPostText = null;
    public int prevStatus = 0;
    /**
     * Empty until postInit runs; getStatus treats an empty list as having no extra conditions.
     */
    public final ArrayList<SetNeedData> needs = new ArrayList<SetNeedData>();
    public int floorId;
    
    //----------------------------------------------------------------------------------------------------------------------
	public SetData(NodeCursor table) {
		id = table.getInt("id");
		title = table.getString("title");
		description = table.getString("description");
		typeId = table.getInt("type_id");
		artifactArtikulId = table.getInt("artifact_artikul_id");
		// Maps the reward artikul id to this set's id; a later row with the same
		// artifact_artikul_id overwrites the entry.
		SetStorage.bonusItemSet.put(artifactArtikulId, id);
		wallPostPicture = table.getString("wall_post_picture");
		wallPostText = table.getString("wall_post_text");
		sort = table.getInt("sort");
		level = table.getInt("level");
		bonusId = table.getInt("bonus_id");
		floorId = table.getInt("floor_id");
	}

    //----------------------------------------------------------------------------------------------------------------------
	public void postInit()
	{
		// Needs are looked up by this set's id in ArtifactSetNeedsStorage; calling this twice
		// appends the same needs again.
		needs.addAll(ArtifactSetNeedsStorage.get().listByIndex(id));
	}
	
	//----------------------------------------------------------------------------------------------------------------------
	public int getStatus()
	{
        InventoryData invData; 
        
        // The checks run in a fixed order and return at the first failure. A reward held with a
        // non-zero count and non-zero expire() gives CHARGED; then every member must be held at
        // its setCnt; then every ARTIFACT or ROOM need must be met. Example: a member with setCnt
        // 3 held 2 gives NOT_AVAIL even when all needs are met.
        invData = InventoryStorage.getItem(artifactArtikulId);
        
    	if( invData != null && invData.getCnt() != 0 && invData.expire() != 0 )
    	{
    		return CHARGED_STATUS;
    	}
    	
    	if( getArtikuls().size() != 0 )
    	{
    		for( int artikul : getArtikuls())
    		{
    			invData = InventoryStorage.getItem(artikul);
    			
    			// A member missing from inventory counts as zero held, so it fails unless setCnt
    			// is zero or less.
    			if( invData == null || invData.getCnt() < ArtikulStorage.getArtikul(artikul).setCnt )
    			{
    				return NOT_AVAIL_STATUS;
    			}
    		}
    	}
    	
    	if( needs.size() != 0 )
    	{
    		for( SetNeedData need : needs)
    		{
    			// Need types other than ARTIFACT and ROOM, such as FRIENDS, are not checked here
    			// and never block AVAIL_STATUS.
    			if( need.type.equals(SetNeedData.TYPE_ARTIFACT) )
    			{
    				invData = InventoryStorage.getItem(need.artikulId());
    				
    				if( invData == null )
    				{
	    				return NEED_PRE_STATUS;
    				}
    				else
    				{
    					if( invData.getCnt() < need.getArtikulCount())
    					{
    						return NEED_PRE_STATUS;	
    					}
    				}    			
    			}
    			else if( need.type.equals(SetNeedData.TYPE_ROOM_ML) )
    			{
    				// An unowned room fails the need just as too low a master level does; e.g. a
    				// need with value2 3 and a room at masterLevel 2 gives NEED_PRE_STATUS.
    				UserRoomData room = RoomDataStorage.getUserRoom(need.getRoomId());
    				
    				if( room == null )
    				{
	    				return NEED_PRE_STATUS;
    				}
    				else
    				{
    					if( room.masterLevel < need.getRoomML())
    					{
    						return NEED_PRE_STATUS;	
    					}
    				}    			
    			}
    		}
    	}		
    	
    	return AVAIL_STATUS;
	}
	
    //----------------------------------------------------------------------------------------------------------------------
	public ArrayList<Integer> getArtikuls()
	{
		// A non-empty cache is returned as the live list, so a caller that modifies it changes
		// this set's members.
		if(_artikuls.size() != 0)
		{
				return _artikuls;
		}
		
		Collection<ArtikulData> all_artifacts = ArtikulStorage.get().listByIndex(ArtikulStorage.INDEX_SET_ID, id);
		
		for (ArtikulData dt : all_artifacts)
        {
			if( dt != null )
			{
				// The reward artikul can appear under the same set index but is not a member to
				// collect, so it is skipped.
				if( dt.id != artifactArtikulId)
				{
					_artikuls.add(dt.id);
				}
			}
        }
		
		// Sorting by id gives callers the same order on every call.
		java.util.Collections.sort(_artikuls);
		
		return _artikuls;
	}
}
