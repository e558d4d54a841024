/*
 * Persists the player's status for each random quest and picks which one to start next. Each
 * record pairs a quest id with a status of none, active or finished. A single storage instance,
 * registered by its constructor, loads and saves records and keeps a unique index on quest id.
 * initQuests brings the stored set in line with a list of quest ids, getQuestForStart chooses a
 * random unstarted quest, and start and finish change a record's status and save it through that
 * instance.
 */
package com.elravo.mmandroid.managers.randomquests;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractIntKeyUserStorageCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class UserRandomQuestData extends AbstractDatas.IntKeyStorageData {


	/***** STATIC ******/
	
	public static final int STATUS_NONE = 0;
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_FINISHED = 2;
	
	/***** FIELDS *******/
	
	public int questId;
	public int status;
	
	static public class UserRandomQuestStorage extends AbstractIntKeyUserStorageCommon<UserRandomQuestData> {
		/**
		 * Set by the constructor; get() returns null until a storage has been built, and start,
		 * finish and getUserRandomQuestData all depend on it.
		 */
		private static UserRandomQuestStorage _instance = null;
		public static UserRandomQuestStorage get() {return _instance;}
		public UserRandomQuestStorage(SQLiteDatabase database) {
			super(database, StorageManager.USER_TABLES.USER_RANDOM_QUESTS.tableName, 
					StorageManager.USER_TABLES.USER_RANDOM_QUESTS.objId, StorageManager.USER_TABLES.USER_RANDOM_QUESTS.numFields);
			_instance = this;
			// Index 0 is unique on questId; getUserRandomQuestData looks records up through it.
			indexes = new AbstractIndexes.IAbstractIndex[] {
					new AbstractIndexes.HashedUniqueIntIndex<UserRandomQuestData>() {
						@Override
						public Integer getIndexKey(UserRandomQuestData object) {
							return object.questId;
						}
					}
			};
		}
		@Override
		protected UserRandomQuestData fillData() {
			UserRandomQuestData data = new UserRandomQuestData();
			// Fields are read in column order, questId then status, matching the map order used in
			// fillSaveData.
			data.questId = getIntField();
			data.status = getIntField();
			return data;
		}
		@Override
		protected boolean fillSaveData(UserRandomQuestData object, ContentValues[] maps) {
			super.fillSaveData(object, maps);
			maps[0].put("value", object.questId);
			maps[1].put("value", object.status);
			return true;
		}
		
		
		public UserRandomQuestData getUserRandomQuestData(int questId) {
			return get().itemByUniqueIndex(0, questId);
		}
		
		
		/**
		 * Drops stored quests that are absent from randomQuests unless they are active, then adds
		 * missing ids with status none. E.g. stored 1 finished, 2 active, 3 none with list [3, 4]:
		 * 1 is removed, 2 is kept, 3 is untouched and 4 is added.
		 */
		public void initQuests(ArrayList<Integer> randomQuests) {
			ArrayList<Integer> needRemove = new ArrayList<Integer>();
			for (UserRandomQuestData data : all()) {
				if (!randomQuests.contains(data.questId)) {
					needRemove.add(data.questId);
				}
			}
			
			for (Integer needRemoveQuestId : needRemove) {
				UserRandomQuestData data = getUserRandomQuestData(needRemoveQuestId);
				if (data != null) {
					if (data.status != STATUS_ACTIVE) {
						removeObject(data);
					}
				}
			}
			
			
			
			for (Integer questId : randomQuests) {
				UserRandomQuestData data = getUserRandomQuestData(questId);
				if (data == null) {
					data = new UserRandomQuestData();
					data.questId = questId;
					data.status = STATUS_NONE;
					save(data);
				}
			}
		}
		
		public boolean isHaveActiveQuest() {
			boolean isHave = false;
			for (UserRandomQuestData data : all()) {
				if (data.status == STATUS_ACTIVE) {
					isHave = true;
					break;
				}
			}
			return isHave;
		}
		
		/**
		 * Returns -1 while any quest is active, or when no quest has status none. When every
		 * stored quest is finished (also true with none stored), all are reset to none first, so
		 * the cycle starts over. E.g. 5 finished and 7 finished: both are reset, and 5 or 7 is
		 * returned at random.
		 */
		public int getQuestForStart() {
			int qId = -1;
			if (!isHaveActiveQuest()) {
				
				boolean needReset = true;
				for (UserRandomQuestData data : all()) {
					if (data.status != STATUS_FINISHED) {
						needReset = false;
						break;
					}
				}
				
				if (needReset) {
					resetQuests();
				}
				
				
				ArrayList<Integer> noneIds = new ArrayList<>();
				
				for (UserRandomQuestData data : all()) {
					if (data.status == STATUS_NONE) {
						noneIds.add(data.questId);
					}
				}
				
				if (!noneIds.isEmpty()) {
					// Shuffling and then taking the first entry gives each unstarted quest an
					// equal chance.
					Collections.shuffle(noneIds);
					qId = noneIds.get(0);
				}
			}
			return qId;
		}
		
		private void resetQuests() {
			for (UserRandomQuestData data : all()) {
				data.status = STATUS_NONE;
				save(data);
			}
		}
		
	}
	
	
	/***** METHODS *****/
	
	public void start() {
		// Saves at once through the shared storage instance.
		status = STATUS_ACTIVE;
		UserRandomQuestStorage.get().save(this);
	}
	
	public void finish() {
		status = STATUS_FINISHED;
		UserRandomQuestStorage.get().save(this);
	}
}
