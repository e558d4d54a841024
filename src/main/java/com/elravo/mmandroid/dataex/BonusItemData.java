/*
 * Holds "bonus_items" rows, keeping most values as strings that are parsed on demand, and checks
 * whether the player meets an item's skill requirement. isNeedSkillOk uses the energy manager for
 * "LIGHT", the phenomenon room and user room storages for "PHENOMENON", and the user skill storage
 * for any other id.
 */
package com.elravo.mmandroid.dataex;

import android.util.Log;

import com.elravo.mmandroid.data.RoomDataStorage;
import com.elravo.mmandroid.data.UserRoomData;
import com.elravo.mmandroid.data.UserStorage;

import java.util.Collection;

public class BonusItemData extends AbstractDatas.IntKeyNativeStorageData
{
    public int bonusId;
    public String type;
    public String field;
    public String value1;
    public String value2;
    public int flags;
    public String needSkillId;
    public int needSkillValue = 0;
    public int needUserFlags;
    public int needLevel;
    public int needArtikulId;
    public int dropWeight;
    public int prob;

    /**
     * An empty string gives 0; for example, "12" gives 12, while other non-numeric text throws
     * NumberFormatException.
     */
    public int intVal(String s)
    {
    	if (s.length() == 0)
    	{
    		return 0;
    	}
    	return Integer.parseInt(s);
    }
    
    public int intV1()
    {
    	return intVal(value1);
    }
    public int intV2()
    {
    	return intVal(value2);
    }
    /**
     * Same empty-means-0 rule as intVal, but value1 is parsed as a long.
     */
    public long longV1()
    {
    	if (value1.length() == 0)
    	{
    		return 0;
    	}
    	return Long.parseLong(value1);
    }
    public int intField()
    {
    	return intVal(field);
    }    
    
    /**
     * An empty needSkillId means there is no requirement, so the check passes.
     */
    public boolean isNeedSkillOk()
    {
    	if (needSkillId.equals(""))
    	{
    		return true;
    	}
    	
    	Log.d("qqq|BonusItem", "needSkillId=" + needSkillId);
    	
    	if (needSkillId.equals("LIGHT"))
    	{
    		long userLight = UserStorage.getEnergyManager().getEnergyLight();
    		Log.d("qqq|BonusItem", "userLight=" + userLight + " needSkillValue=" + needSkillValue);
    		// Passes when light is at least needSkillValue; with a need of 30, light 30 passes and
    		// light 29 fails.
    		if (userLight < needSkillValue)
    		{
    			return false;
    		}
    		return true;
    	}
    	if (needSkillId.equals("PHENOMENON"))
    	{
    		// For this id, needSkillValue holds a phenomenon id rather than an amount.
    		int fenomenId = needSkillValue;
    		Collection<PhenomenonRoomData> roomListFenomen = PhenomenonRoomData.PhenomenonRoomStorage.get().listByIndex(PhenomenonRoomData.PhenomenonRoomStorage.INDEX_FENOMEN_ID, fenomenId);
    		if (roomListFenomen == null || roomListFenomen.size() == 0)
    		{					
    			return false;
    		}
    		// Returns true as soon as one linked room has a user record, is not disabled, and
    		// carries the same phenomenon id; otherwise it returns false.
    		for (PhenomenonRoomData roomFenomen : roomListFenomen)
    		{
    			UserRoomData userRoomData = UserRoomStorage.get().itemByUniqueIndex(roomFenomen.roomId);
    			if (userRoomData != null)
    			{
    				if(!RoomDataStorage.getRoom(userRoomData.roomId).disabled)
    					if(userRoomData.phenomenonId == fenomenId)
    						return true;
    			}					
    		}
    		return false;
    	}
    	
		// Any other id is looked up as a user skill; a missing skill or a value of 0 fails, and
		// any nonzero value passes.
		UserSkillData skill = UserSkillData.UserSkillStorage.get().itemByUniqueIndex(needSkillId);
		if (skill == null || skill.value==0)
		{
			return false;
		}
    	return true;
    }
    
    //определение, является ли лут артефактом
    public boolean isArtefact() {
    	boolean result = false;
    	// Exact, case-sensitive match on the type column.
    	if (type.equals("ARTIFACT")) {
    		result = true;
    	}
    	return (result);
    }    
    
    public static class BonusItemStorage extends AbstractNativeIntKeyStorage<BonusItemData>
    {
    	/**
    	 * Position of the bonus-id index that callers pass to the native storage.
    	 */
    	public static final int	INDEX_BONUS_ID	= 0;
    
    	private static BonusItemStorage _instance = null;
    	
    	public static BonusItemStorage get()
    	{
    		return _instance;
    	}
    	
    	public BonusItemStorage()
    	{
    		super("BonusItemStorage", "bonus_items");
    		_instance = this;
    	}

    	@Override
    	protected BonusItemData fillData(NodeCursor cursor) throws Exception
    	{
    		BonusItemData obj = new BonusItemData();     		
    		obj.bonusId = cursor.getInt("bonus_id"); 		
    		obj.type = cursor.getString("type"); 		
    		obj.field = cursor.getString("field"); 		
    		obj.value1 = cursor.getString("value1"); 		
    		obj.value2 = cursor.getString("value2"); 		
    		obj.flags = cursor.getInt("flags");
    		obj.needSkillId = cursor.getString("need_skill_id"); 		
    		obj.needSkillValue = cursor.getInt("need_skill_value"); 		
    		obj.needUserFlags = cursor.getInt("need_user_flags"); 		
    		obj.needLevel = cursor.getInt("need_level"); 		
    		obj.needArtikulId = cursor.getInt("need_artikul_id"); 		
    		obj.dropWeight = cursor.getInt("drop_weight");
    		obj.prob = cursor.getInt("prob");
    		return obj;
    	}
    }
}
