/*
 * Keeps per-user achievement goal progress in a local SQLite table through the common user storage
 * base. Each record holds an achievement id, goal id, counter and goal type id. fillData and
 * fillSaveData read and write these four fields in the same positional order, and two indexes let
 * records be found by achievement or by goal type.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.StorageManager;

public class UserAchievGoalData extends AbstractDatas.IntKeyStorageData {
	
    public int achiev_id;
    public int achiev_goal_id;
    public int counter;
    public int goal_type_id;
    
	public static class UserAchievGoalDataStorage  extends AbstractIntKeyUserStorageCommon<UserAchievGoalData> {
		/**
		 * Positions of the indexes built in the constructor: 0 is the unique achiev_id index and 1
		 * the goal_type_id index.
		 */
		public static final int ACHIEV_ID = 0;
		public static final int GOAL_TYPE_ID = 1;
		
		private static UserAchievGoalDataStorage instance;
		public static UserAchievGoalDataStorage getInstance() {
			return instance;
		}
        
		public UserAchievGoalDataStorage(SQLiteDatabase database) {
			super(database, StorageManager.USER_TABLES.USER_ACHIEV_GOAL_DATA.tableName, StorageManager.USER_TABLES.USER_ACHIEV_GOAL_DATA.objId, StorageManager.USER_TABLES.USER_ACHIEV_GOAL_DATA.numFields);
			instance = this;
			// achiev_id uses a unique index, so each achievement maps to one record here, while
			// many records may share a goal type.
			indexes = new AbstractIndexes.IAbstractIndex[]{
                    new AbstractIndexes.HashedUniqueIntIndex<UserAchievGoalData>() {
                        @Override
                        public Integer getIndexKey(UserAchievGoalData object) {
                            return object.achiev_id;
                        }
                    },
                    new AbstractIndexes.HashedIntIndex<UserAchievGoalData>() {
                        @Override
                        public Integer getIndexKey(UserAchievGoalData object) {
                            return object.goal_type_id;
                        }
                    }
            };
		}

		@Override
		protected UserAchievGoalData fillData() throws Exception {
			UserAchievGoalData object = new UserAchievGoalData();
			object.achiev_id = getIntField();
			object.achiev_goal_id = getIntField();
			object.counter = getIntField();
			object.goal_type_id = getIntField();
			return object;
		}

		@Override
		protected boolean fillSaveData(UserAchievGoalData object, ContentValues[] maps) {
			super.fillSaveData(object, maps);
			maps[0].put("value", object.achiev_id);
			maps[1].put("value", object.achiev_goal_id);
			maps[2].put("value", object.counter);
			maps[3].put("value", object.goal_type_id);
			return true;
		}

	}
}
