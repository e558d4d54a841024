/*
 * Records item drop counts per quest (quest id, artikul id, count) and stores them in the
 * user_quest_drop table through a nested autoincrement storage with a single non-unique index on
 * quest id, so one quest can list several drops.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;

public class UserQuestDrop extends AbstractDatas.IntKeyStorageData {
    public static class UserQuestDropStorage extends AbstractIntKeyAutoincrementUserStorage<UserQuestDrop> {
        /**
         * Assigned in the constructor; null until a storage is built.
         */
        private static UserQuestDropStorage instance;
        public static UserQuestDropStorage getInstance() {
            return instance;
        }

        public UserQuestDropStorage(SQLiteDatabase database) {
            super(database, "user_quest_drop", "quest_id,artikul_id,cnt");
            instance = this;

            indexes = new AbstractIndexes.IAbstractIndex[]{
                new AbstractIndexes.HashedIntIndex<UserQuestDrop>() {
                    @Override
                    public Integer getIndexKey(UserQuestDrop object) {
                        return object.quest_id;
                    }
                }
            };
        }
        @Override
        protected boolean fillSaveData(UserQuestDrop object, ContentValues map) {
            map.put("quest_id", object.quest_id);
            map.put("artikul_id", object.artikul_id);
            map.put("cnt", object.cnt);
            return true;
        }
        @Override
        protected UserQuestDrop fillData(AbstractWindowedCursor cursor) throws Exception {

            final UserQuestDrop uqd = new UserQuestDrop();

            // Columns 1 to 3 are read in the same order as the names passed to the constructor;
            // column 0 is not read here.
            uqd.quest_id = cursor.getInt(1);
            uqd.artikul_id = cursor.getInt(2);
            uqd.cnt = cursor.getInt(3);
            return uqd;
        }
    }

    public int id;
    public int quest_id = 0;
    public int artikul_id = 0;
    public int cnt = 0;
}
