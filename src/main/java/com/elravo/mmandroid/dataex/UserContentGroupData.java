/*
 * Keeps, per content group id, a stored end time in a user table, and lets callers insert or
 * update that time from a ContentGroup or delete it by group id. The storage finds rows by
 * group_id through a unique hashed index, so saveOrUpdate and remove take group ids rather than
 * row ids. The constructor registers the instance that the static get() returns, so one storage
 * must be built before get() is used.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.ContentGroup;
import com.elravo.mmandroid.data.StorageManager;

public class UserContentGroupData extends AbstractDatas.IntKeyStorageData{
	public static class UserContentGroupStorage extends AbstractIntKeyUserStorageCommon<UserContentGroupData>
    {
		private static UserContentGroupStorage _instance = null;
		public UserContentGroupStorage(SQLiteDatabase database) {
			super(database, StorageManager.USER_TABLES.USER_CONTENT_GROUPS.tableName, StorageManager.USER_TABLES.USER_CONTENT_GROUPS.objId, StorageManager.USER_TABLES.USER_CONTENT_GROUPS.numFields);
			_instance = this;
			indexes = new AbstractIndexes.IAbstractIndex[]{
					new AbstractIndexes.HashedUniqueIntIndex<UserContentGroupData>() {
						@Override
						public Integer getIndexKey(UserContentGroupData object) {
							return object.group_id;
						}
					}
				};
			
		}

		@Override
		protected UserContentGroupData fillData() throws Exception {
			UserContentGroupData object = new UserContentGroupData();
			object.group_id = this.getIntField();
			object.timeEnd = this.getLongField();
			return object;
		}

		@Override
		protected boolean fillSaveData(UserContentGroupData object, ContentValues[] maps) {
			super.fillSaveData(object, maps);
			maps[0].put("value", object.group_id);
			maps[1].put("value", object.timeEnd);
			return true;
		}
		
		public static UserContentGroupStorage get(){
			return _instance;
		}

    	public void saveOrUpdate(ContentGroup group){
			UserContentGroupData usergroup;
    		try {
				// The lookup goes through the unique group_id index, not the storage row id.
				usergroup = itemByUniqueIndex(group.id);
				// A new row takes group.duration as its end time; an existing row only has its end
				// time overwritten, so each group id keeps one row.
				if (usergroup == null){
					//add
					usergroup = new UserContentGroupData(group.id,group.duration);
				} else {
					//update
					usergroup.timeEnd = group.duration;
				}
				get().saveOrThrow(usergroup);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
    	}
    	public void remove(int id){
			UserContentGroupData usergroup;
			try {
				usergroup = get().itemByUniqueIndex(id);
				// The row found by group id is deleted by its own row id, and an unknown group id
				// does nothing.
				if (usergroup != null) get().remove(usergroup.id);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }

	public int group_id;

	public long timeEnd;

	public UserContentGroupData(int group_id, long timeEnd) {
		super();
		this.group_id = group_id;
		this.timeEnd = timeEnd;
	}

	public UserContentGroupData() {
		super();
	}
	
	
}
