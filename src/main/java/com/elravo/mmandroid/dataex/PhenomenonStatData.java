/*
 * Per-user phenomenon statistics kept in the SQLite table phenomenon_stat, each row holding a
 * count and a time for a user, room and phenomenon. The Cursor constructor reads a row and
 * fillSaveData writes one back. The storage indexes rows by roomId at position INDEX_ROOM_ID and
 * registers itself as the static instance when built.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

//phenomenon_stat
public class PhenomenonStatData extends AbstractDatas.IntKeyStorageData {
	public int userId;
	public int roomId;
	public int phenomenId;
	public long cTime;
	public int cnt;
	
	public PhenomenonStatData() {
		
	}
	
	/**
	 * Reads cursor positions 1 to 5 in the order of the column string given to the storage's super
	 * call; position 0 is not read.
	 */
	public PhenomenonStatData(Cursor c) {
		userId = c.getInt(1);
		roomId = c.getInt(2);
		phenomenId = c.getInt(3);
		// The time is read with getInt and then widened to long, so only values within int range
		// are read reliably.
		cTime = c.getInt(4);
		cnt = c.getInt(5);
	}
	
	public static class PhenomenonStatStorage extends AbstractIntKeyUserStorage<PhenomenonStatData> {
		private static PhenomenonStatStorage _instance = null;
		
		public static PhenomenonStatStorage get() {
			return _instance;
		}
		
		public static final String TABLE_PHENOMENON_STAT = "phenomenon_stat";
		
		public static final int INDEX_ROOM_ID = 0;
		
		public PhenomenonStatStorage(SQLiteDatabase db) {
			super(db, TABLE_PHENOMENON_STAT, "user_id,room_id,phenomenon_id,ctime,cnt");
			_instance = this;
			indexes = new AbstractIndexes.IAbstractIndex[] {
					new AbstractIndexes.HashedIntIndex<PhenomenonStatData>() {
						@Override
						public Integer getIndexKey(PhenomenonStatData object) {
							return object.roomId;
						}
					}
			};
		}

		/* (non-Javadoc)
		 * @see com.elravo.mmandroid.dataex.AbstractIntKeyUserStorage#fillData(android.database.AbstractWindowedCursor)
		 */
		@Override
		protected PhenomenonStatData fillData(AbstractWindowedCursor cursor)
				throws Exception {
			return new PhenomenonStatData(cursor);
		}

		/* (non-Javadoc)
		 * @see com.elravo.mmandroid.dataex.AbstractIntKeyUserStorage#fillSaveData(com.elravo.mmandroid.dataex.AbstractDatas.IntKeyStorageData, android.content.ContentValues)
		 */
		@Override
		protected boolean fillSaveData(PhenomenonStatData object, ContentValues map) {
			// user_id is not put into the map here, unlike the other four columns in the read
			// list.
			map.put("room_id", object.roomId);
			map.put("phenomenon_id", object.phenomenId);
			map.put("ctime", object.cTime);
			map.put("cnt", object.cnt);
			return true;
		}
		
		
	}
}
