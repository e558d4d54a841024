/*
 * Stores per-user counters for event goals: each row holds an eventGoalId, a count, a goal name
 * and an objectId, and rows are indexed uniquely by eventGoalId. updateGoal adds to, and resetGoal
 * zeroes, the count of every row whose goal and objectId both match, saving each changed row, so
 * several goal ids sharing one pair move together.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.StorageManager;

import java.util.ArrayList;

public class UserEventGoalData extends AbstractDatas.IntKeyStorageData{
	public static class UserEventGoalStorage extends AbstractIntKeyUserStorageCommon<UserEventGoalData>
    {
		private static UserEventGoalStorage instance = null;
		public static UserEventGoalStorage get() { return instance; }
		public UserEventGoalStorage(SQLiteDatabase database) {
			super(database, StorageManager.USER_TABLES.USER_EVENT_GOALS.tableName, StorageManager.USER_TABLES.USER_EVENT_GOALS.objId, StorageManager.USER_TABLES.USER_EVENT_GOALS.numFields);
			instance = this;
			
			indexes = new AbstractIndexes.IAbstractIndex[]{
					new AbstractIndexes.HashedUniqueIntIndex<UserEventGoalData>() {
						@Override
						public Integer getIndexKey(UserEventGoalData object) {
							return object.eventGoalId;
						}
					}
			};
		}
		@Override
		protected UserEventGoalData fillData() throws Exception {
			UserEventGoalData object = new UserEventGoalData();
			object.eventGoalId = this.getIntField();
			object.count = this.getIntField();
			object.goal = this.getStringField();
			object.objectId = this.getIntField();
			return object;
		}
		@Override
		protected boolean fillSaveData(UserEventGoalData object, ContentValues[] maps) {
			super.fillSaveData(object, maps);
			maps[0].put("value", object.eventGoalId);
			maps[1].put("value", object.count);
			maps[2].put("value", object.goal);
			maps[3].put("value", object.objectId);
			
			return true;
		}
		public void updateGoal(String goal, int objectId, int addCount){
			// Zero or negative increments are ignored, so counts only grow here and resetGoal is
			// the only way down. Example: updateGoal("x", 5, 3) twice on a count of 0 gives 6.
			if (addCount <= 0){
				return;
			}
			for (UserEventGoalData data : this.all()){
				if (data.goal.equals(goal) && data.objectId == objectId){
					data.count += addCount;
					this.save(data);
				}
			}	
		}
		
		public void resetGoal(String goal,int objectId){
			// Loops over a copy of all() rather than the live collection.
			ArrayList<UserEventGoalData> copy = new ArrayList<UserEventGoalData>(this.all());
			for (UserEventGoalData data : copy){
				if (data.goal.equals(goal) && data.objectId == objectId){
					// Every matching row is set to 0 and saved, even if it is already 0.
					data.count = 0;
					this.save(data);
				}
			}
		}
    }
	
	public int eventGoalId;
	public int count;
	public String goal;
	public int objectId;
}
