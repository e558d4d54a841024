/*
 * Stores per-map-object artefact state, made of last bonus time, upgrade count and an optional
 * expiry time dtime, in user_map_objects, indexed uniquely by map object id. After loading,
 * postInit drops each entry whose positive dtime is already earlier than the current system time.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.List;

public class UserMapArtefactData extends AbstractDatas.IntKeyStorageData {
	public static class UserMapArtefactStorage extends AbstractIntKeyUserStorage<UserMapArtefactData> {
		/**
		 * Position of the map-object index in the indexes array built by the constructor.
		 */
		public static final int INDEX_MAP_OBJECT_ID = 0;

		private static UserMapArtefactStorage _instance = null;
		public static UserMapArtefactStorage get(){ return _instance; }
		public UserMapArtefactStorage(SQLiteDatabase database) {
			super(database, "user_map_objects", "map_object_id,last_bonus_time,upgrade_cnt,dtime");
			_instance = this;
			
			indexes = new AbstractIndexes.IAbstractIndex[]{
					new AbstractIndexes.HashedUniqueIntIndex<UserMapArtefactData>() {
						@Override
						public Integer getIndexKey(UserMapArtefactData object) {
							return object.mapObjectId;
						}
					}
			};
		}
		@Override
		protected boolean fillSaveData(UserMapArtefactData object, ContentValues map) {
			map.put("map_object_id", object.mapObjectId);
			map.put("last_bonus_time", object.lastBonusTime);
			map.put("upgrade_cnt", object.upgradeCnt);
			map.put("dtime", object.dtime);
			return true;
		}
		@Override
		protected UserMapArtefactData fillData(AbstractWindowedCursor cursor) throws Exception {
			UserMapArtefactData obj = new UserMapArtefactData();
			 obj.mapObjectId = cursor.getInt(1);
			 obj.lastBonusTime = cursor.getLong(2);
			 obj.upgradeCnt = cursor.getInt(3);
			 // A NULL dtime leaves the field at 0, which postInit treats as never expiring.
			 if (!cursor.isNull(cursor.getColumnIndex("dtime"))) obj.dtime = cursor.getLong(4);
			return obj;
		}

		@Override
		protected void postInit() {
			// Keys are copied first so entries can be removed while looping.
			List<Integer> objIds = new ArrayList<Integer>(objects.keySet());
			for (Integer id : objIds){
				UserMapArtefactData userObj = getData(id);
				// Example: dtime 1000 at system time 1500 is removed; dtime 0, or a dtime still
				// ahead, is kept.
				if (userObj.dtime > 0 && MiscFuncs.getSystemTime() > userObj.dtime ){ // artefact has expired
					get().removeObject(userObj);
				}
			}
		}
	}
	

	public int mapObjectId;
	public long lastBonusTime;
	public int upgradeCnt;
	public long dtime;
}
