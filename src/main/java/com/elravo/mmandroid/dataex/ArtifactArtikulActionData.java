/*
 * Loads "artifact_artikul_actions" rows, each linking an artikul id to an action id and a dispose
 * value, and indexes them by artikul id so that all actions of one item can be listed.
 * isManuallyUsable decides from an ArtikulData's type, flags and action list whether the item can
 * be used by hand.
 */
package com.elravo.mmandroid.dataex;

import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;

import java.util.ArrayList;

public class ArtifactArtikulActionData extends AbstractDatas.IntKeyStorageData
{
    public int artikulId;
    public int actionId;

    public String objectClass;
    public int objectId;

    public int dispose;
    
    /**
     * fillData leaves this null; objectClass and objectId are not read from the row either.
     */
    public ActionData actionData=null;    

    public static class ArtifactArtikulActionsStorage extends AbstractIntKeyStorage<ArtifactArtikulActionData>
    {
    	/**
    	 * Position of the artikul-id index in the indexes array built by the constructor.
    	 */
    	public static final int INDEX_ARTIKUL_ID = 0;
    	
    	private static ArtifactArtikulActionsStorage _instance = null;
    	
    	public ArtifactArtikulActionsStorage()
    	{
    		super("artifact_artikul_actions");
    		_instance = this;
    		indexes = new AbstractIndexes.IAbstractIndex[] {
    				new AbstractIndexes.HashedIntIndex<ArtifactArtikulActionData>() {
    					@Override
    					public Integer getIndexKey(ArtifactArtikulActionData object) {
    						return object.artikulId;
    					}
    				},
    			};
    	}

    	@Override
    	protected ArtifactArtikulActionData fillData(NodeCursor cursor) throws Exception
    	{
    		ArtifactArtikulActionData obj = new ArtifactArtikulActionData();     		
    		obj.artikulId = cursor.getInt("artikul_id"); 		
    		obj.actionId =  cursor.getInt("action_id"); 		
    		obj.dispose = cursor.getInt("dispose"); 		
    		return obj;
    	}
    	
    	public static ArtifactArtikulActionsStorage get()
    	{
    		return _instance;
    	}
    	
    }
    
    /**
     * A null item gives false. The checks run in a fixed order, and the first matching branch
     * decides the result.
     */
    public static boolean isManuallyUsable(ArtikulData itemData)
    {
    	boolean result=false;
    	if (itemData!=null)
    	{
    		// Checked first so that a blocked chest returns false, even though the chest types are
    		// treated as usable further down.
    		if (itemData.changeable().blockStoreContentGroup && (itemData.typeId==ArtikulStorage.ARTIFACT_TYPE_CHEST || itemData.typeId==ArtikulStorage.ARTIFACT_TYPE_CHEST_BANK || itemData.typeId==ArtikulStorage.ARTIFACT_TYPE_REAL_CHEST))
    		{
    			result=false;
    		}
    		else if(itemData.isMonsterCall())
    		{
    			// Monster calls, chest keys, genie lamps, and the cvetik and imp types are usable
    			// without any action entries.
    			result=true;
    		}
    		else if (itemData.isChestKey())
    			result=true;
    		else if (itemData.typeId==ArtikulStorage.ARTIFACT_TYPE_GENIE_LAMP)
    			result=true;
    		else if (itemData.typeId==ArtikulStorage.ARTIFACT_TYPE_CVETIK_SEMICVETIK)
    			result=true;
    		else if (itemData.typeId==ArtikulStorage.ARTIFACT_TYPE_IMP)
    			result=true;
    		else
    		{
    			// Eggs skip the action check, so an egg with no actions still reaches the type
    			// test and returns true unless it is anti-phenomenon.
    			boolean notEgg=!itemData.isEgg();
    			if (notEgg)
    			{
    				ArrayList<ArtifactArtikulActionData> actions = itemData.actions();
    				// A non-egg with no actions returns false here without reaching the type test.
    				if (actions==null || actions.size()==0)
    					return result;
    			}
    			
	    		// Anti-phenomenon items are rejected before the type list, even if their type is
	    		// in that list.
	    		if (ArtikulStorage.isAntiPhenomenon(itemData))
	    		{
	    			result=false;
	    		}
	    		else if (itemData.typeId==ArtikulStorage.ARTIFACT_TYPE_ENERGETIC || itemData.typeId==ArtikulStorage.ARTIFACT_TYPE_ENERGETIC_STRENGTH || itemData.typeId==ArtikulStorage.ARTIFACT_TYPE_AMULET || itemData.typeId==ArtikulStorage.ARTIFACT_TYPE_ENERGETIC_DAILY
	    				|| itemData.typeId==ArtikulStorage.ARTIFACT_TYPE_CHEST || itemData.typeId==ArtikulStorage.ARTIFACT_TYPE_CHEST_BANK || itemData.typeId==ArtikulStorage.ARTIFACT_TYPE_REAL_CHEST || itemData.typeId==ArtikulStorage.ARTIFACT_TYPE_ACTION_PHENOMEN_APPLY
	    				|| !notEgg)
	    		{
	    			result=true;
	    		}
    		}
    	}
    	return result;
    }
}
