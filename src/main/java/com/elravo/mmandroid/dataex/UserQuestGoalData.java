/*
 * Holds per-quest goals, each a goal type string with two values, a status, a counter and a random
 * value, and stores them in the user_quest_goals table through a nested autoincrement storage. Two
 * indexes let goals be listed by quest id or by goal type, and fillSaveData and fillData map the
 * same seven fields to and from columns in the same order.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;

public class UserQuestGoalData extends AbstractDatas.IntKeyStorageData {
    public static class UserQuestGoalDataStorage extends AbstractIntKeyAutoincrementUserStorage<UserQuestGoalData> {
        /**
         * Positions in the indexes array; the array order in the constructor must match these
         * constants.
         */
        public static final int INDEX_QUEST_ID = 0;
        public static final int INDEX_GOAL_TYPE = 1;

        /**
         * Assigned in the constructor; getInstance returns null before that and the latest storage
         * after.
         */
        private static UserQuestGoalDataStorage instance;
        public static UserQuestGoalDataStorage getInstance() {
            return instance;
        }

        public UserQuestGoalDataStorage(SQLiteDatabase database) {
            super(database, "user_quest_goals", "quest_id,goal,value1,value2,status,counter,rnd");
            instance = this;

            indexes = new AbstractIndexes.IAbstractIndex[]{
                    new AbstractIndexes.HashedIntIndex<UserQuestGoalData>() {
                        @Override
                        public Integer getIndexKey(UserQuestGoalData object) {
                            return object.quest_id;
                        }
                    },
                    new AbstractIndexes.HashedStringIndex<UserQuestGoalData>() {
                        @Override
                        public String getIndexKey(UserQuestGoalData object) {
                            return object.goalType;
                        }
                    }
            };
        }
        @Override
        protected boolean fillSaveData(UserQuestGoalData object, ContentValues map) {
            map.put("quest_id", object.quest_id);
            map.put("goal", object.goalType);
            map.put("value1", object.value1);
            map.put("value2", object.value2);
            map.put("status", object.status);
            map.put("counter", object.counter);
            map.put("rnd", object.rnd);
            return true;
        }
        @Override
        protected UserQuestGoalData fillData(AbstractWindowedCursor cursor) throws Exception {

            final UserQuestGoalData obj = new UserQuestGoalData();

            obj.quest_id = cursor.getInt(1);
            // The goal type is the only text column; the other columns are read as ints.
            obj.goalType = cursor.getString(2);
            obj.value1 = cursor.getInt(3);
            obj.value2 = cursor.getInt(4);
            obj.status = cursor.getInt(5);
            obj.counter = cursor.getInt(6);
            obj.rnd = cursor.getInt(7);

            return obj;
        }
    }
    public int quest_id;
    public String goalType;
    public int value1;
    public int value2;
    public int status;
    public int counter;
    public int rnd;
}
