/*
 * Loads the monster_stages records and builds each one through fillData; get returns the most
 * recently constructed storage, and null before any exists.
 */
package com.elravo.mmandroid.managers.imp;

import com.elravo.mmandroid.dataex.AbstractIntKeyStorage;
import com.elravo.mmandroid.dataex.NodeCursor;

public class MonsterStageDataStorage extends AbstractIntKeyStorage<MonsterStageData>
{
	public static MonsterStageDataStorage get() {
		return _instance;
	}
	public MonsterStageDataStorage() {
		super("monster_stages");
		_instance = this;
	}
	private static MonsterStageDataStorage _instance = null;

	@Override
	protected MonsterStageData fillData(final NodeCursor cursor) throws Exception {
		return new MonsterStageData(cursor);
	}

}
