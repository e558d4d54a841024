/*
 * Stores each monster's call count as a row in the user monster calls table, with a monsterId
 * field and a count field. Constructing UserMonsterCallStorage registers it as the static instance
 * and gives it a unique hashed index on monsterId, which getUserMonsterCallData uses for lookups.
 * fillData and fillSaveData read and write the two fields in the same order.
 */
package com.elravo.mmandroid.managers.callmonsters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.StorageManager;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractIntKeyUserStorageCommon;

public class UserMonsterCallData extends AbstractDatas.IntKeyStorageData {
    public int count;
    public int monsterId;

    public static class UserMonsterCallStorage extends AbstractIntKeyUserStorageCommon<UserMonsterCallData> {
        private static UserMonsterCallStorage _instance = null;

        public static UserMonsterCallStorage get() {
            // Returns null until a storage has been constructed, and each new construction
            // replaces the instance.
            return _instance;
        }

        public UserMonsterCallStorage(SQLiteDatabase database) {
            super(database, StorageManager.USER_TABLES.USER_MONSTER_CALLS.tableName, StorageManager.USER_TABLES.USER_MONSTER_CALLS.objId, StorageManager.USER_TABLES.USER_MONSTER_CALLS.numFields);
            _instance = this;
            // Index position 0 is the one getUserMonsterCallData queries; it is unique on
            // monsterId, so each monster has at most one row.
            indexes = new AbstractIndexes.IAbstractIndex[] {
                new AbstractIndexes.HashedUniqueIntIndex<UserMonsterCallData>() {
                    @Override
                    public Integer getIndexKey(UserMonsterCallData object) {
                        return object.monsterId;
                    }
                }
            };
        }

        @Override
        protected UserMonsterCallData fillData() {
            UserMonsterCallData data = new UserMonsterCallData();
            // Fields are read in the order fillSaveData writes them: slot 0 is monsterId, slot 1
            // is count.
            data.monsterId = getIntField();
            data.count = getIntField();
            return data;
        }

        @Override
        protected boolean fillSaveData(UserMonsterCallData object, ContentValues[] maps) {
            super.fillSaveData(object, maps);
            maps[0].put("value", object.monsterId);
            maps[1].put("value", object.count);
            return true;
        }

        public UserMonsterCallData getUserMonsterCallData(int monsterId) {
            // Goes through get() rather than this, so it queries the registered instance.
            return get().itemByUniqueIndex(0, monsterId);
        }

    }
}
