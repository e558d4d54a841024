/*
 * Holds a user's best recorded time for a room and mode at a given master level, persisted in
 * user_room_ratings through a nested storage indexed by user id. Only five fields are stored:
 * user, room, mode, master level and minimum time.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;

public class UserRoomRatingData extends AbstractDatas.IntKeyStorageData {
    public int userId;
    public int roomId;
    public int modeId;
    public int masterLevel;
    public int minEtime;
    /**
     * etime, friendEtime and friendId are not among the stored columns, so they survive only in
     * memory and come back as 0 after a reload.
     */
    public int etime;

    public int friendEtime;
    public int friendId;

    public UserRoomRatingData() {

    }

    public UserRoomRatingData(int user_id, int room_id, int modeId, int ml, int etime) {
        this.roomId = user_id;
        this.modeId = room_id;
        this.masterLevel = ml;
        this.minEtime = etime;
    }

    public static class UserRoomRatingStorage extends AbstractIntKeyUserStorage<UserRoomRatingData> {
        /**
         * Set by the constructor; get() returns null until a storage has been built.
         */
        private static UserRoomRatingStorage _instance = null;
        public static UserRoomRatingStorage get() {
            return _instance;
        }

        public static final String TABLE_USER_ROOM_RATING = "user_room_ratings";

        public UserRoomRatingStorage(SQLiteDatabase database) {
            super(database, TABLE_USER_ROOM_RATING, "user_id,room_id,mode_id,ml,min_etime");
            _instance = this;

            indexes = new AbstractIndexes.IAbstractIndex[]{
                    new AbstractIndexes.HashedIntIndex<UserRoomRatingData>() {
                        @Override
                        public Integer getIndexKey(UserRoomRatingData object) {
                            return object.userId;
                        }
                    }
            };
        }

        @Override
        protected UserRoomRatingData fillData(AbstractWindowedCursor cursor) throws Exception {
            UserRoomRatingData data = new UserRoomRatingData();
            // Columns 1 to 5 follow the order of the column list passed to super.
            data.userId = cursor.getInt(1);
            data.roomId = cursor.getInt(2);
            data.modeId = cursor.getInt(3);
            data.masterLevel = cursor.getInt(4);
            data.minEtime = cursor.getInt(5);
            return data;
        }

        @Override
        protected boolean fillSaveData(UserRoomRatingData object, ContentValues map) {
            map.put("user_id", object.userId);
            map.put("room_id", object.roomId);
            map.put("mode_id", object.modeId);
            map.put("ml", object.masterLevel);
            map.put("min_etime", object.minEtime);
            return true;
        }
    }
}
