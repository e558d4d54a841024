/*
 * Keeps per-user optional achievement goals, each with an expiry time, in a local SQLite table.
 * Records carry the same achievement id, goal id, counter and goal type fields as the ordinary
 * goals. Records are read and written field by field in a fixed positional order, indexed uniquely
 * by achievement and by goal type, and can report how much time they have left.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.utils.MiscFuncs;

public class UserAchievOptionalGoalData extends AbstractDatas.IntKeyStorageData {
	
    public int achiev_id;
    public int achiev_goal_id;
    public int counter;
    public int goal_type_id;
    public long timeEnd;
    
    
    /**
     * Remaining time is timeEnd minus the current system time in the same units. For example,
     * timeEnd 1000 at time 900 leaves 100, and a negative result means the end has passed.
     */
    public long getTimeExists() {
    	return timeEnd - MiscFuncs.getSystemTime();
    }
    
    /**
     * A goal counts as timed out once no time remains, including the moment the end exactly equals
     * the current time.
     */
    public boolean isTimeOut() {
    	return getTimeExists() <= 0;
    }
    
	public static class UserAchievOptionalGoalDataStorage  extends AbstractIntKeyUserStorageCommon<UserAchievOptionalGoalData> {
		/**
		 * Positions of the indexes built in the constructor: 0 is the unique achiev_id index and 1
		 * the goal_type_id index.
		 */
		public static final int ACHIEV_ID = 0;
		public static final int GOAL_TYPE_ID = 1;
		
		private static UserAchievOptionalGoalDataStorage instance;
		public static UserAchievOptionalGoalDataStorage getInstance() {
			return instance;
		}
        
		public UserAchievOptionalGoalDataStorage(SQLiteDatabase database) {
			super(database, StorageManager.USER_TABLES.USER_ACHIEV_OPTIONAL_GOAL_DATA.tableName, StorageManager.USER_TABLES.USER_ACHIEV_OPTIONAL_GOAL_DATA.objId, StorageManager.USER_TABLES.USER_ACHIEV_OPTIONAL_GOAL_DATA.numFields);
			instance = this;
			indexes = new AbstractIndexes.IAbstractIndex[]{
                    new AbstractIndexes.HashedUniqueIntIndex<UserAchievOptionalGoalData>() {
                        @Override
                        public Integer getIndexKey(UserAchievOptionalGoalData object) {
                            return object.achiev_id;
                        }
                    },
                    new AbstractIndexes.HashedIntIndex<UserAchievOptionalGoalData>() {
                        @Override
                        public Integer getIndexKey(UserAchievOptionalGoalData object) {
                            return object.goal_type_id;
                        }
                    }
            };
		}

		@Override
		protected UserAchievOptionalGoalData fillData() throws Exception {
			UserAchievOptionalGoalData object = new UserAchievOptionalGoalData();
			object.achiev_id = getIntField();
			object.achiev_goal_id = getIntField();
			object.counter = getIntField();
			object.goal_type_id = getIntField();
			// timeEnd is read with getLongField as the fifth field and saved into maps[4], so both
			// methods must keep it last.
			object.timeEnd = getLongField();
			return object;
		}

		@Override
		protected boolean fillSaveData(UserAchievOptionalGoalData object, ContentValues[] maps) {
			super.fillSaveData(object, maps);
			maps[0].put("value", object.achiev_id);
			maps[1].put("value", object.achiev_goal_id);
			maps[2].put("value", object.counter);
			maps[3].put("value", object.goal_type_id);
			maps[4].put("value", object.timeEnd);
			return true;
		}

	}
}
