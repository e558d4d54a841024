/*
 * Loads "artifact_set_needs" rows into SetNeedData, copying the set id, the need_id column into
 * type, and two integer values. A check index on set id lets callers list the needs of one set.
 */
package com.elravo.mmandroid.dataex;

import com.elravo.mmandroid.data.SetNeedData;

public class ArtifactSetNeedsStorage extends AbstractIntKeyStorage<SetNeedData>
{
	public static final int INDEX_SET_ID = 0;
	
	private static ArtifactSetNeedsStorage _instance = null;
	
	public ArtifactSetNeedsStorage()
	{
		super("artifact_set_needs");
		_instance = this;
		indexes = new AbstractIndexes.IAbstractIndex[] {
				new AbstractIndexes.SimpleCheckIntIndex<SetNeedData>() {
					@Override
					public boolean check(SetNeedData object, Integer value) {
						// value is unboxed for the comparison, so a null value throws instead of
						// returning false.
						return object.setId == value;
					}
				}
			};
	}

	@Override
	protected SetNeedData fillData(NodeCursor cursor) throws Exception
	{
		SetNeedData obj = new SetNeedData();     		
		obj.setId = cursor.getInt("set_id"); 		
		obj.type = cursor.getString("need_id"); 		
		obj.value1 = cursor.getInt("value1");
		obj.value2 = cursor.getInt("value2");
		return obj;
	}
	
	public static ArtifactSetNeedsStorage get()
	{
		return _instance;
	}
}
