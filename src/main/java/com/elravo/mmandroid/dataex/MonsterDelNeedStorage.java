/*
 * Loads monster_del_needs rows, each tying an artikul and a count to a monster, into
 * MonsterDelNeedData objects, and makes the last storage built reachable through get().
 */
package com.elravo.mmandroid.dataex;

import com.elravo.mmandroid.data.MonsterDelNeedData;

public class MonsterDelNeedStorage extends AbstractIntKeyStorage<MonsterDelNeedData> {
	private static MonsterDelNeedStorage _instance;
	
	public static MonsterDelNeedStorage get() {
		return _instance;
	}
	
	public MonsterDelNeedStorage() {
		super("monster_del_needs");
		_instance = this;
		indexes = new AbstractIndexes.IAbstractIndex[] {
			new AbstractIndexes.SimpleCheckIntIndex<MonsterDelNeedData>() {
				@Override
				public boolean check(MonsterDelNeedData obj, Integer val) {
					return obj.monsterId == val;
				}
				
			}	
		};
	}

	/* (non-Javadoc)
	 * @see com.elravo.mmandroid.dataex.AbstractIntKeyStorage#fillData(com.elravo.mmandroid.dataex.NodeCursor)
	 */
	@Override
	protected MonsterDelNeedData fillData(NodeCursor cursor) throws Exception {
		MonsterDelNeedData obj = new MonsterDelNeedData();
		obj.monsterId = cursor.getInt("monster_id");
		obj.artikulId = cursor.getInt("artikul_id");
		obj.count = cursor.getInt("count");
		return obj;
	}

}
