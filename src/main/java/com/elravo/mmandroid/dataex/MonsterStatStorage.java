/*
 * Keeps per-monster counters in the SQLite table monster_stat: fillData turns a cursor row into
 * MonsterStatisticsData, and fillSaveData turns one back into column values. The index is a unique
 * one keyed by monsterId. The storage registers itself as the static instance when built.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.MonsterStatisticsData;

public class MonsterStatStorage extends AbstractIntKeyUserStorage<MonsterStatisticsData> {
	private static MonsterStatStorage _instance;
	
	public static MonsterStatStorage get() {
		return _instance;
	}
	
	public MonsterStatStorage(SQLiteDatabase db) {
		super(db, "monster_stat", "monster_id,cnt,ctime");
		_instance = this;
		indexes = new AbstractIndexes.IAbstractIndex[] {
				new AbstractIndexes.HashedUniqueIntIndex<MonsterStatisticsData>() {
					@Override
					public Integer getIndexKey(MonsterStatisticsData object) {
						return object.monsterId;
					}
				}	
		};
	}

	/* (non-Javadoc)
	 * @see com.elravo.mmandroid.dataex.AbstractIntKeyUserStorage#fillSaveData(com.elravo.mmandroid.dataex.AbstractDatas.IntKeyStorageData, android.content.ContentValues)
	 */
	@Override
	protected boolean fillSaveData(MonsterStatisticsData object, ContentValues map) {
		map.put("monster_id", object.monsterId);
		map.put("cnt", object.cnt);
		map.put("ctime", object.ctime);
		// info is not in the column list given to super, yet every save writes it as an empty
		// string.
		map.put("info", "");
		return true;
	}

	/* (non-Javadoc)
	 * @see com.elravo.mmandroid.dataex.AbstractIntKeyUserStorage#fillData(android.database.AbstractWindowedCursor)
	 */
	@Override
	protected MonsterStatisticsData fillData(AbstractWindowedCursor cursor) throws Exception {
		MonsterStatisticsData obj = new MonsterStatisticsData();
		// Cursor positions 1 to 3 follow the order of the column string given to super, and
		// position 0 is not read, so reordering that string changes which value lands in each
		// field.
		obj.monsterId = cursor.getInt(1);
		obj.cnt = cursor.getInt(2);
		obj.ctime = cursor.getLong(3);
		return obj;
	}

}
