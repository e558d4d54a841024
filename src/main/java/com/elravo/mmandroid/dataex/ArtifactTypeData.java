/*
 * Loads "artifact_types" rows into objects holding a bag tab number and a shop tab number. The
 * storage becomes the static instance when constructed, so get() returns null until then.
 */
package com.elravo.mmandroid.dataex;

public class ArtifactTypeData extends AbstractDatas.IntKeyStorageData
{    
    public int bagTab;
    public int shopTab;

    public static class ArtifactTypeStorage extends AbstractIntKeyStorage<ArtifactTypeData>
    {
    	private static ArtifactTypeStorage _instance = null;
    	
    	public static ArtifactTypeStorage get()
    	{
    		return _instance;
    	}
    	
    	public ArtifactTypeStorage()
    	{
    		super("artifact_types");
    		_instance = this;
    	}

    	@Override
    	protected ArtifactTypeData fillData(NodeCursor cursor) throws Exception
    	{
    		ArtifactTypeData obj = new ArtifactTypeData();     		
    		obj.bagTab = cursor.getInt("bag_tab"); 		
    		obj.shopTab = cursor.getInt("shop_tab"); 		
    		return obj;
    	}
    	
    	
    }
}
