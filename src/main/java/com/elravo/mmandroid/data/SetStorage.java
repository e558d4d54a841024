/*
 * Loads the "artifact_sets" table into SetData records and keeps static views over them. The
 * constructor registers itself as the shared instance that the static lookups use. fillData sorts
 * each set into cellar and non-cellar item and artifact lists. postInit attaches needs, refreshes
 * each UserSetData.showDlg flag and orders the lists by sort. checkSetBecomeAvail runs for an
 * inventory item and, if its set qualifies, either shows a collection dialog on the map activity's
 * UI thread or queues it until showDialogColletionAssembled replays it.
 */
package com.elravo.mmandroid.data;

import com.elravo.mmandroid.commands.AchievCommand;
import com.elravo.mmandroid.components.CollectionGatheredDialog;
import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.NodeCursor;
import com.elravo.mmandroid.dataex.UserSetData;
import com.elravo.mmandroid.managers.DialogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SetStorage extends AbstractIntKeyStorage<SetData>
{
    public static final int ITEM_TYPE = 1;
    public static final int ARTIFACT_TYPE = 2;
    public static final int SET_FLAG_ADMIN = 1;
    public static String PATH_IMAGE_ARTIFACT_SETS;

    /**
     * Set whenever a dialog is queued in options; cleared when showDialogColletionAssembled drains
     * the queue.
     */
    public static boolean needToShowDialog = false;
    /**
     * Pending dialog arguments in arrival order, each holding its SetData under the key setdata.
     */
    private static ArrayList<HashMap<String, Object>> options = new ArrayList<HashMap<String, Object>>();
    /**
     * Reward artikul id to set id, filled by each SetData constructor and never cleared in this
     * class.
     */
    public static HashMap<Integer, Integer> bonusItemSet = new HashMap<Integer, Integer>();
    public SetStorage()
    {
        super("artifact_sets");
        // The static getters read through _instance, so they can be used only after a SetStorage
        // has been constructed; a newer instance replaces the old one.
        _instance = this;
    }

    private static SetStorage _instance = null;
    /**
     * These lists are filled in load order by fillData and ordered by sort in postInit; a set on
     * FLOOR_GLOBAL lands in both a cellar and a non-cellar list.
     */
    private static List<SetData> artifactsList = new ArrayList<SetData>();
    private static List<SetData> itemsList = new ArrayList<SetData>();
    private static List<SetData> artifactsListCellar = new ArrayList<SetData>();
    private static List<SetData> itemsListCellar = new ArrayList<SetData>();

    public static SetData getSet(int id)
    {
        return _instance.getData(id);
    }

    //----------------------------------------------------------------------------------------------------------------------
    public static void checkSetBecomeAvail(InventoryData invData)
    {
    	// On the normal path the dialog shows only if the player's UserSetData.showDlg flag is
    	// still set.
    	checkSetBecomeAvailCheats(invData, false);
    }
    
    public static void checkSetBecomeAvailCheats(InventoryData invData, boolean isCheat)
    {
        // The item's artikul setId selects the set; when getSet finds none, nothing happens.
        SetData set = getSet(invData.getArtikul().setId);
        if (set == null)
            return;
        int status = set.getStatus();
        // Both AVAIL_STATUS and NEED_PRE_STATUS trigger the dialog, so a set with all members
        // gathered is announced even while its needs are unmet; CHARGED and NOT_AVAIL do not.
        if (status == SetData.AVAIL_STATUS || status == SetData.NEED_PRE_STATUS)
        {
            HashMap<String, Object> option = new HashMap<String, Object>();
            option.put("setdata", set);
            UserSetData userSetData = UserSetData.UserSetStorage.get().itemByUniqueIndex(set.id);
            boolean showDlg = false;
            // Without a UserSetData record showDlg stays false, even for a cheat call.
            if (userSetData != null)
            {
            	if( isCheat)
                	showDlg = true;
            	else
            		showDlg = userSetData.showDlg;
            }

            if (showDlg) 
            {
            	// dialogs are postponed while in a room or before the map activity is ready
            	if (LiquidStorage.currentState == LiquidStorage.STATES.ON_ROOM || LiquidStorage.isMapActivityReady == false )
            	{
            		// Queued options are shown later by showDialogColletionAssembled, which also
            		// runs the achievement check at that point.
            		needToShowDialog = true;
            		options.add(option);
            	}
            	else
            	{
            		// The dialog and the SET_GET achievement check are posted together to run on
            		// the map activity's UI thread.
            		LiquidStorage.getMapActivity().runOnUiThread(new Runnable()
                	{
                		@Override
                		public void run() 
                		{
                			DialogManager.getInstance().showDialog(DialogManager.DIALOG_COLLECTION_GATHERED, option, DialogManager.ShowPolicy.getDefaultEnqueuePolicy()); 
                			AchievCommand.checkAchiev(AchievGoalData.GoalTypes.SET_GET.value, "", 1);
                		}
                	});
            	}
            	
                // The flag is cleared in both branches, so the same set is not announced again on
                // the next inventory change until postInitUpdateUserSetParams sets it anew.
                if (userSetData != null)
                	userSetData.showDlg = false;
            }
        }
    }      
    
    
    //----------------------------------------------------------------------------------------------------------------------
    public static boolean checkSetArtikulsExist(int setId)
    {
    	// Returns true as soon as one member artikul is missing from inventory or held below its
    	// setCnt. It returns false when all members are held in full, when the set has no members,
    	// or when the id is unknown. Example: members needing 2 and 1, held 2 and 0, give true.
    	boolean result = false;
    	SetData set = getSet(setId);
    	if (set != null)
        {
    		InventoryData invData;
    		
    		ArrayList<Integer> artikulList = set.getArtikuls();
    		if( artikulList != null && ( artikulList == null || artikulList.size() != 0 ))
    		{
    			for( int artikul : artikulList)
    			{
    				ArtikulData artData = ArtikulStorage.getArtikul(artikul);
    				
    				invData = InventoryStorage.getItem(artikul);
    				
    				if( invData == null || ( invData != null && invData.getCnt() < artData.setCnt) )
    				{
    					return true;
    				}
    			}
    		}
        }
    	
    	return result;
    }    

    //----------------------------------------------------------------------------------------------------------------------
    public static void showDialogColletionAssembled()
    {
    	// Clears the flag and replays every queued option in order, each with its own SET_GET
    	// achievement check, using the map activity as the dialog context; it then starts a new
    	// empty queue.
    	needToShowDialog = false;
        for (HashMap<String, Object> option : options)
        {
        	CollectionGatheredDialog collectionGatheringDialog = new CollectionGatheredDialog(LiquidStorage.getMapActivity(), option);
        	DialogManager.getInstance().showDialog(collectionGatheringDialog, DialogManager.ShowPolicy.getDefaultEnqueuePolicy());
    		AchievCommand.checkAchiev(AchievGoalData.GoalTypes.SET_GET.value, "", 1);
        }
        options.clear();
        options = null;
        options = new ArrayList<HashMap<String, Object>>();
    }
    
    
    //----------------------------------------------------------------------------------------------------------------------
    @Override
    protected SetData fillData(NodeCursor dcursor) throws Exception
    {
        // The SetData constructor also fills bonusItemSet as a side effect.
        SetData setData = new SetData(dcursor);
        
        int floorId = setData.floorId;
        // The cellar lists take FLOOR_CELLAR and FLOOR_GLOBAL sets, and the non-cellar lists take
        // every floor except FLOOR_CELLAR, so a global set appears in both. Any typeId other than
        // ARTIFACT_TYPE goes to an item list.
        if( floorId == LiquidStorage.FLOOR_CELLAR || floorId == LiquidStorage.FLOOR_GLOBAL)
        {
        	if (setData.typeId == SetStorage.ARTIFACT_TYPE ){
        		artifactsListCellar.add(setData);
        	}else{
        		itemsListCellar.add(setData);
        	}
        
        }
        
        if( floorId != LiquidStorage.FLOOR_CELLAR)
        {
        	if (setData.typeId == SetStorage.ARTIFACT_TYPE ){
        		artifactsList.add(setData);
        	}else{
        		itemsList.add(setData);
        	}
        }
        return setData;
    }

    //----------------------------------------------------------------------------------------------------------------------
    @Override
    protected void postInit()
    {
        // Each set gets its needs first; the showDlg refresh and the list sorting follow.
        for(SetData sd : all())
            sd.postInit();
        
		postInitUpdateUserSetParams();

		Comparator<SetData> comp = new Comparator<SetData>(){
			@Override
			public int compare(SetData lhs, SetData rhs) {
				// Ascending by sort; ties keep load order because Collections.sort is stable.
				return lhs.sort > rhs.sort ? 1 : (lhs.sort < rhs.sort ? -1 : 0);
			}};

		Collections.sort(artifactsList, comp);
		Collections.sort(itemsList, comp);
		Collections.sort(artifactsListCellar, comp);
		Collections.sort(itemsListCellar, comp);
    }

    //----------------------------------------------------------------------------------------------------------------------
    public static SetData getSetByArtifact(int artifactArtikulId)
    {
        // A linear scan that returns the first set whose reward artikul matches, or null when none
        // does.
        for (SetData sd : _instance.all())
        {
            if (sd.artifactArtikulId == artifactArtikulId)
                return sd;
        }
        return null;
    }

    //----------------------------------------------------------------------------------------------------------------------
    public static List<SetData> getItemsList(boolean isCellar)
    {
    	// Read-only views over the live lists, so they show later changes but callers cannot add
    	// or remove entries.
    	return	(isCellar) ?  Collections.unmodifiableList(itemsListCellar) : Collections.unmodifiableList(itemsList);
    }

    //----------------------------------------------------------------------------------------------------------------------
    public static List<SetData> getArtifactsList(boolean isCellar)
    {
    	return	(isCellar) ?  Collections.unmodifiableList(artifactsListCellar) : Collections.unmodifiableList(artifactsList);
    }

    //----------------------------------------------------------------------------------------------------------------------
    public static ArrayList<Integer> getSetsByLevel(int level)
    {
    	// A level of 0 on either side matches every set; otherwise a set is included when its
    	// level is at most the given one. Example: level 5 takes sets of level 0, 3 and 5 but not
    	// 6.
    	ArrayList<Integer> res = new ArrayList<Integer>();
    	
    	for (SetData sd : _instance.all())
    	{
    		if (level == 0 || sd.level == 0)
    		{
    			res.add(sd.id);
        	}
    		else if(sd.level <= level )
    		{
    			res.add(sd.id);
    		}
    	}
    	
    	return res;
    }

    
    //----------------------------------------------------------------------------------------------------------------------
    private void postInitUpdateUserSetParams()
    {
    	Collection<UserSetData> listUserSet = UserSetData.UserSetStorage.get().all();
    	
    	for(UserSetData set : listUserSet)
    	{
    		// showDlg becomes true for each user set that still lacks at least one member, so
    		// checkSetBecomeAvail announces it once the last piece arrives.
    		set.showDlg = checkSetArtikulsExist(set.setId);
    	}
    }
}
