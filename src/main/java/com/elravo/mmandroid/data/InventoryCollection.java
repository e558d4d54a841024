/*
 * Splits a server inventory change set into added, dropped and deleted items, setting aside
 * entries whose fields are all unset. One constructor reads a buy-list result, the other a map
 * keyed by artifacts_add, artifacts_drop and artifacts_del. addToInventory applies deletions, then
 * additions, to InventoryStorage, marking each item processed so a repeated call skips it, then
 * fires one UPDATE_INVENTORY event. getAdded and getDeleted return display copies merged per
 * article.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.commands.BuyListCommand;
import com.elravo.mmandroid.data.events.GameEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class InventoryCollection
{
    public static final String KEY_DEL = "artifacts_del";
    public static final String KEY_ADD = "artifacts_add";
    public static final String KEY_DROP = "artifacts_drop";
        
    /**
     * Deletion records; an entry is kept when its id or cntChange is nonzero.
     */
    public ArrayList<InventoryData> mDeleted;
    
    public ArrayList<InventoryData> pAdded = new ArrayList<InventoryData>();
    /**
     * Filled only by the map constructor; addToInventory does not apply these.
     */
    public ArrayList<InventoryData> pDrop = new ArrayList<InventoryData>();
    
    /**
     * Added entries with id, artikulId and cntChange all 0 that also fail isValid; they are kept
     * apart and never applied.
     */
    private ArrayList<InventoryData> mNotAdded = new ArrayList<InventoryData>();
    
    public InventoryCollection(BuyListCommand.BuyListCommandResult inputData)
    {
    	mDeleted = new ArrayList<InventoryData>();
    	
    	if(inputData.artifacts_add != null && inputData.artifacts_add.size() != 0)
    	{
	    	for(InventoryData artifact : inputData.artifacts_add)
	        {
	        	// Set aside only when all four tests hold; one nonzero field, or a valid item,
	        	// sends it to pAdded.
	        	if (artifact.id == 0 && artifact.artikulId == 0 && artifact.cntChange == 0 && !artifact.isValid()) mNotAdded.add(artifact);
                else  pAdded.add(artifact);
	        }    
    	}
    	
    	if(inputData.artifacts_del != null && inputData.artifacts_del.size() != 0)
    	{
    		for(InventoryData artifact : inputData.artifacts_del)
	        {
	    		// Deletions test only id and cntChange; artikulId is not checked here.
	    		if (artifact.id == 0 && artifact.cntChange == 0)
	    			continue; // delete information is not filled
	    		else mDeleted.add(artifact);
	        }
    	}
    }
    
    public InventoryCollection(HashMap<String, Object> inputData)
    {
        mDeleted = new ArrayList<InventoryData>();
        // A null map leaves every list empty.
        if (inputData != null) unpack_patched(inputData);
    }
    @SuppressWarnings("unchecked")
	private void unpack_patched(HashMap<String, Object> map) {
    	if (map.containsKey(KEY_ADD)) {
    		Object artifact = map.get(KEY_ADD);
        	if (artifact != null){
        		// artifacts_add may be a list or a map keyed by id; with a map the keys serve only
        		// to reach the values.
        		if (artifact instanceof ArrayList) {
        			ArrayList<InventoryData> artifacts_add = (ArrayList<InventoryData>) artifact;
        			for (InventoryData item : artifacts_add) {
        				if (item.id == 0 && item.artikulId == 0 && item.cntChange == 0 && !item.isValid()) mNotAdded.add(item);
        				else pAdded.add(item);
        			}
        		}
        		else {
        			HashMap<Integer, InventoryData> artifacts_add = (HashMap<Integer, InventoryData>) artifact;
            		Iterator<Integer> it = artifacts_add.keySet().iterator();
            		while (it.hasNext()) {
            			Integer id = it.next();
            			InventoryData item = artifacts_add.get(id);
        				if (item.id == 0 && item.artikulId == 0 && item.cntChange == 0 && !item.isValid()) mNotAdded.add(item);
        				else pAdded.add(item);
        			}
        		}        		
            }
    	}
    	
    	if (map.containsKey(KEY_DROP)) {
    		// Drops and deletions are always read as maps keyed by id, and blank entries are
    		// skipped with the same tests as above.
    		HashMap<Integer, InventoryData> artifacts_drop = (HashMap<Integer, InventoryData>)map.get(KEY_DROP);
        	if (artifacts_drop != null){
        		Iterator<Integer> it = artifacts_drop.keySet().iterator();
        		while (it.hasNext()) {
        			Integer id = it.next();
        			InventoryData item = artifacts_drop.get(id);
    				if (item.id == 0 && item.artikulId == 0 && item.cntChange == 0 && !item.isValid()) continue;
    				else pDrop.add(item);
    			}
            }
    	}
    	if (map.containsKey(KEY_DEL)) {
    		HashMap<Integer, InventoryData> artifacts_del = (HashMap<Integer, InventoryData>)map.get(KEY_DEL);
        	if (artifacts_del != null){
        		Iterator<Integer> it = artifacts_del.keySet().iterator();
        		while (it.hasNext()) {
        			Integer id = it.next();
        			InventoryData item = artifacts_del.get(id);
    				if (item.id == 0 && item.cntChange == 0) continue;
    				else mDeleted.add(item);
    			}
            }
    	}
    }
    
    
    public void addToInventory(boolean notAffectedGP)
    {
        // Each item's processed flag lets addToInventory run again on the same collection without
        // applying any item twice.
        for(InventoryData artifact : mDeleted)
        {
            if (artifact.processed) continue;
            InventoryStorage.updateInventory(artifact, false, notAffectedGP);
            artifact.processed = true;
        }
        
        for(InventoryData artifact : pAdded)
        {
            if (artifact.processed) continue;
            InventoryStorage.updateInventory(artifact, false, notAffectedGP);
            artifact.processed = true;
        }
        
        // One event for the whole batch, sent even when no item was applied.
        GameEvents.dispatchEvent(GameEvents.Events.UPDATE_INVENTORY);
    }
    
    public ArrayList<InventoryData> getAdded()
    {
    	// Merged by artikulId: the first entry is cloned and its index remembered, later ones add
    	// their cntChange to that clone. Example: two adds of article 5 with counts 2 and 3 give
    	// one entry with 5.
    	ArrayList<InventoryData> result = new ArrayList<InventoryData>();
    	HashMap<Integer, Integer> resultArtikulIds = new HashMap<Integer, Integer>();
    	
    	for(InventoryData inv : pAdded)
    	{
    		int artikulId = inv.artikulId;
    		if(!resultArtikulIds.containsKey(artikulId))
    		{
    			resultArtikulIds.put(artikulId, result.size());
    			result.add(inv.cloneForDisplay());
    		}
    		else
    		{
    			InventoryData resItem = result.get(resultArtikulIds.get(artikulId));
    			resItem.cntChange += inv.cntChange;
    		}
    	}
    	
    	return result;
    }
    
    public ArrayList<InventoryData> getDeleted()
    {
    	// The same per-article merge as getAdded, over mDeleted.
    	ArrayList<InventoryData> result = new ArrayList<InventoryData>();
    	HashMap<Integer, Integer> resultArtikulIds = new HashMap<Integer, Integer>();
    	
    	for(InventoryData inv : mDeleted)
    	{
    		int artikulId = inv.artikulId;
    		if(!resultArtikulIds.containsKey(artikulId))
    		{
    			resultArtikulIds.put(artikulId, result.size());
    			result.add(inv.cloneForDisplay());
    		}
    		else
    		{
    			InventoryData resItem = result.get(resultArtikulIds.get(artikulId));
    			resItem.cntChange += inv.cntChange;
    		}
    	}
    	
    	return result;
    }
    
    public static InventoryData getFirstItemData(InventoryCollection invUpdate)
    {
    	// Yields the merged entry for the first added article, or null when nothing was added.
    	for(InventoryData inv : invUpdate.getAdded())
    	{
    		return inv;
    	}
    	return null;
    }
}
