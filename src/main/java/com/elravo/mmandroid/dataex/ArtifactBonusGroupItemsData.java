/*
 * Loads "artifact_bonus_group_items" rows linking artikul ids to group ids, indexed by artikul id;
 * the storage becomes the static instance when constructed.
 */
package com.elravo.mmandroid.dataex;

public class ArtifactBonusGroupItemsData extends AbstractDatas.IntKeyStorageData
{
    /**
     * Position of the hashed artikul-id index in the storage's indexes array.
     */
    public static final int INDEX_ARTIKUL_ID = 0;
    
    public int artikulId;
    public int groupId;
    
    public static class ArtifactBonusGroupItemsStorage extends AbstractIntKeyStorage<ArtifactBonusGroupItemsData>
    {
    	private static ArtifactBonusGroupItemsStorage _instance = null;
    	
    	public ArtifactBonusGroupItemsStorage()
    	{
    		super("artifact_bonus_group_items");
    		_instance = this;
    		indexes = new AbstractIndexes.IAbstractIndex[] {
    				new AbstractIndexes.HashedIntIndex<ArtifactBonusGroupItemsData>() {
    					@Override
    					public Integer getIndexKey(ArtifactBonusGroupItemsData object) {
    						return object.artikulId;
    					}
    				},
    			};
    	}    	

    	@Override
    	protected ArtifactBonusGroupItemsData fillData(NodeCursor cursor) throws Exception
    	{
    		ArtifactBonusGroupItemsData obj = new ArtifactBonusGroupItemsData();     		
    		obj.artikulId = cursor.getInt("artikul_id"); 		
    		obj.groupId = cursor.getInt("group_id");   		
    		return obj;
    	}
    	
    	public static ArtifactBonusGroupItemsStorage get()
    	{
    		return _instance;
    	}
    	
    }

	/**
	 * Two entries count as equal when their groupId matches, whatever their artikulId or id; for
	 * example, items 7 and 9 both in group 3 are equal. Anything that is not an
	 * ArtifactBonusGroupItemsData, including null, is unequal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof ArtifactBonusGroupItemsData)
		{
			ArtifactBonusGroupItemsData anotherData=(ArtifactBonusGroupItemsData)o;
			return (anotherData.groupId==groupId);
		}
		return false;
	}
    
}
