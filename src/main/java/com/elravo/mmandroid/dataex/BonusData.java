/*
 * Loads "bonuses" rows through the native storage base under the name "BonusStorage". It reads
 * drop counts, probability, a blocking skill id, the minimum level and the user apply count.
 */
package com.elravo.mmandroid.dataex;

public class BonusData extends AbstractDatas.IntKeyNativeStorageData
{
    /**
     * fillData does not read a type column, so loaded rows keep typeId 0.
     */
    public int typeId = 0;
    public int dropCntMin;
    public int dropCnt;
    public int prob;
    public String blockSkillId;
    public int levelMin;
    public int userApplyCount;
    /**
     * fillData never sets this field, so loaded rows keep the default false.
     */
    public boolean available;
    
    public static class BonusStorage extends AbstractNativeIntKeyStorage<BonusData>
    {
    	private static BonusStorage _instance = null;
    	
    	public static BonusStorage get()
    	{
    		return _instance;
    	}
    	
    	public BonusStorage()
    	{
    		super("BonusStorage", "bonuses");
    		_instance = this;
    	}

    	@Override
    	protected BonusData fillData(NodeCursor cursor) throws Exception
    	{
    		BonusData obj = new BonusData();     		
    		obj.dropCntMin = cursor.getInt("drop_cnt_min"); 		
    		obj.dropCnt = cursor.getInt("drop_cnt"); 		
    		obj.prob = cursor.getInt("prob"); 		
    		obj.blockSkillId = cursor.getString("block_skill_id"); 		
    		obj.levelMin = cursor.getInt("level_min"); 		
    		obj.userApplyCount = cursor.getInt("user_apply_count"); 		
    		return obj;
    	}
    }
}
