/*
 * Tracks the player's progress on item collections and artifact sets in the user_sets table
 * through a nested storage with a unique index on set id. setsCount joins stored rows against
 * SetStorage definitions to total completed counts by set type, and getUserSetBySetId returns the
 * single entry for a set id.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.data.SetStorage;

public class UserSetData extends AbstractDatas.IntKeyStorageData{
    public static class UserSetStorage extends AbstractIntKeyUserStorage<UserSetData> {
        private static UserSetStorage _instance = null;
        public static UserSetStorage get() { return _instance; }

        public UserSetStorage(SQLiteDatabase db) {
            super(db, "user_sets", "set_id,ctime,etime,count,ecount");
            _instance = this;

            indexes = new AbstractIndexes.IAbstractIndex[]{
                    new AbstractIndexes.HashedUniqueIntIndex<UserSetData>() {
                        @Override
                        public Integer getIndexKey(UserSetData object) {
                            return object.setId;
                        }
                    }
            };
        }

        @Override
        protected boolean fillSaveData(UserSetData object, ContentValues map) {
            map.put("set_id", object.setId);
            map.put("ctime", object.ctime);
            map.put("etime", object.etime);
            map.put("count", object.count);
            map.put("ecount", object.ecount);
            return true;
        }

        @Override
        protected UserSetData fillData(AbstractWindowedCursor cursor) throws Exception {

            final UserSetData obj = new UserSetData();
            obj.setId = cursor.getInt(1);
            obj.ctime = cursor.getLong(2);
            obj.etime = cursor.getLong(3);
            obj.count = cursor.getInt(4);
            obj.ecount = cursor.getInt(5);

            return obj;
        }

        /**
         * Sums ecount over stored sets whose definition type is selected. Example: collections
         * true, artifacts false, an item set with ecount 3 and an artifact set with ecount 5 give
         * 3. Rows whose set id has no definition are logged and skipped, and with both flags false
         * the result is 0.
         */
        public int setsCount(boolean collections, boolean artifacts) {
            int cnt = 0;
            for (UserSetData set : objects.values()) {
                if (SetStorage.getSet(set.setId) == null) {
                    Log.e("UserSetData", "Collection not foung: " + set.setId);
                    continue;
                }
                if (SetStorage.getSet(set.setId).typeId == SetStorage.ITEM_TYPE && collections) {
                    cnt += set.ecount;
                }
                if (SetStorage.getSet(set.setId).typeId == SetStorage.ARTIFACT_TYPE && artifacts) { //isArtifact
                    cnt += set.ecount;
                }
            }
            return cnt;
        }

        public UserSetData getUserSetBySetId(int sedID) {
            // Looks up through the unique set id index built in the constructor.
            return itemByUniqueIndex(sedID);
        }

    }
    public int setId;
    public long ctime;
    public long etime;
    public int count = 0;
    public int ecount = 0;
    /**
     * Not stored in the table, so it starts as true for each loaded row.
     */
    public boolean showDlg = true;

}
