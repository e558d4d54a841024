/*
 * Loads rows of the "actions" table into ActionData objects holding a code, bonus id, description
 * and type id. The storage becomes the static instance when it is constructed, so get() returns
 * null before that.
 */
package com.elravo.mmandroid.dataex;

public class ActionData extends AbstractDatas.IntKeyStorageData
{
	public static final int TYPE_FAKE_AMULET = 5; 
	
    public String code;
    public int bonusId;
    public String descr;
    public int typeId;
	
    public static class ActionStorage extends AbstractIntKeyStorage<ActionData>
    {
    	private static ActionStorage _instance = null;
    	
    	public ActionStorage()
    	{
    		super("actions");
    		_instance = this;
    	}

    	@Override
    	protected ActionData fillData(NodeCursor cursor) throws Exception
    	{
    		ActionData obj = new ActionData();     		
    		obj.code = cursor.getString("code"); 		
    		obj.bonusId = cursor.getInt("bonus_id"); 		
    		obj.descr = cursor.getString("description"); 		
    		obj.typeId = cursor.getInt("type_id"); 		
    		return obj;
    	}
    	
    	public static ActionStorage get()
    	{
    		return _instance;
    	}    	
    }
}
