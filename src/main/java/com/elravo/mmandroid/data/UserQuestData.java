/*
 * Holds one user's quest row and the storage that loads and saves such rows in the user_quests
 * table. Rows come back from the cursor through fillData, and each loaded quest pulls its goal
 * list from Quest.user_quest_goal_list and caches how many goals are finished. The nested storage
 * keeps a unique hash index on questId, so getByQuestId finds at most one quest per quest id.
 * goalsChanged compares the cached finished count with a fresh count, and setViewed resets that
 * cached count.
 */
package com.elravo.mmandroid.data;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.commands.serverlogic.Quest;
import com.elravo.mmandroid.dataex.AbstractDatas;
import com.elravo.mmandroid.dataex.AbstractIndexes;
import com.elravo.mmandroid.dataex.AbstractIntKeyUserStorage;
import com.elravo.mmandroid.dataex.UserQuestGoalData;

import java.util.Collection;

public class UserQuestData extends AbstractDatas.IntKeyStorageData implements Cloneable {

    public int userId;
    public int questId;
    public int type;
    public long cTime;
    public long eTime;
    public int status;
    public int flag;
    public int counter;
    public long lTime;
    public int needLevel;
    public Collection<UserQuestGoalData> goals;
    public int goalsDone = 0;
    public int prevState = -1;

    public boolean goalUpdate;

    public static class UserQuestDataStorage extends AbstractIntKeyUserStorage<UserQuestData> {
        /**
         * Set by the constructor, so getInstance returns null until a storage has been built, and
         * the most recently built storage replaces any earlier one.
         */
        private static UserQuestDataStorage instance;

        public static UserQuestDataStorage getInstance() {
            return instance;
        }

        public UserQuestDataStorage(SQLiteDatabase database) {
            super(database, "user_quests", "user_id,quest_id,type,ctime,etime,status,flags,counter,ltime,need_level");
            instance = this;
            indexes = new AbstractIndexes.IAbstractIndex[]{
                    new AbstractIndexes.HashedUniqueIntIndex<UserQuestData>() {
                        @Override
                        public Integer getIndexKey(UserQuestData object) {
                            return object.questId;
                        }
                    }};
        }

        @Override
        protected UserQuestData fillData(AbstractWindowedCursor cursor) throws Exception {
            return new UserQuestData(cursor);
        }


        @Override
        protected boolean fillSaveData(UserQuestData object, ContentValues map) {
            map.put("quest_id", object.questId);
            map.put("type", object.type);
            map.put("ctime", object.cTime);
            map.put("etime", object.eTime);
            map.put("status", object.status);
            map.put("flags", object.flag);
            map.put("counter", object.counter);
            map.put("ltime", object.lTime);
            map.put("need_level", object.needLevel);
            return true;
        }

        /**
         * Counts quests whose status is either finished or rewarded; other statuses are not
         * counted.
         */
        public int questsDone() {
            int cnt = 0;
            for (UserQuestData q : all()) {
                if (q.status == QuestData.QUEST_STATUS_FIN
                        || q.status == QuestData.QUEST_STATUS_REWARD) {
                    cnt++;
                }
            }
            return cnt;
        }

        public UserQuestData getByQuestId(int questId) {
            return itemByUniqueIndex(questId);
        }
    }

    public UserQuestData() {

    }

    public UserQuestData(Cursor c) {
        super();
        // Reads positions 1 to 10 in the same order as the storage's column string; position 0 is
        // not read.
        userId = c.getInt(1);
        questId = c.getInt(2);
        type = c.getInt(3);
        cTime = c.getLong(4);
        eTime = c.getLong(5);
        status = c.getInt(6);
        flag = c.getInt(7);
        counter = c.getInt(8);
        lTime = c.getLong(9);
        needLevel = c.getInt(10);
        goals = Quest.user_quest_goal_list(questId);
        goalsDone = getGoalsDone();
    }

    public void setViewed() {
        flag |= 1/*FLAG_VIEWED*/;
        // Resets the cached count so goalsChanged reports false until a goal status changes again.
        goalsDone = getGoalsDone();
    }

    private int getGoalsDone() {
        int cnt = 0;
        // A quest with zero or one goal always counts 0 finished, because the loop runs only for
        // two or more goals.
        if (goals != null && goals.size() > 1) {
            for (UserQuestGoalData g : goals) {
                if (g.status == QuestData.QUEST_GOAL_STATUS_FIN)
                    cnt++;
            }
        }
        return cnt;
    }

    public boolean goalsChanged() {
        return goalsDone != getGoalsDone();
    }

    /**
     * Reloads goals from Quest instead of sharing this object's collection; prevState and
     * goalUpdate are not copied, so the clone starts with -1 and false.
     */
    public UserQuestData clone() {
        UserQuestData clon;
        clon = new UserQuestData();
        clon.userId = userId;
        clon.questId = questId;
        clon.type = type;
        clon.cTime = cTime;
        clon.eTime = eTime;
        clon.status = status;
        clon.flag = flag;
        clon.counter = counter;
        clon.lTime = lTime;
        clon.needLevel = needLevel;
        clon.goals = Quest.user_quest_goal_list(questId);
        clon.goalsDone = goalsDone;
        return clon;
    }
}
