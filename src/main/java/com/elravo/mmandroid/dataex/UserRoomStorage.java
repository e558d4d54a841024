/*
 * Persists the player's per-room progress (counts, modes, master level, phenomenon state, helper
 * and timing) in the user_rooms table, building each UserRoomData from a cursor row. A unique
 * index finds the single entry for a room id, and a check index filters rooms by their next mode
 * id.
 */
package com.elravo.mmandroid.dataex;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.data.UserRoomData;

public class UserRoomStorage extends AbstractIntKeyUserStorage<UserRoomData> {
    public static final int INDEX_ROOM_ID = 0;
    public static final int INDEX_NEXT_MODE_ID = 1;

    /**
     * Set by the constructor, so get() returns null until a storage exists.
     */
    private static UserRoomStorage _instance = null;
    public static UserRoomStorage get() {
        return _instance;
    }

    public UserRoomStorage(SQLiteDatabase db) {
        super(db, "user_rooms", "count,last_mode_id,master_level,room_id,open_for_real,next_mode_id,phenomenon_id,min_time,helper_id,last_phenomenon_step,total_count,open_time");

        _instance = this;

        indexes = new AbstractIndexes.IAbstractIndex[]{
                new AbstractIndexes.HashedUniqueIntIndex<UserRoomData>() {
                    @Override
                    public Integer getIndexKey(UserRoomData object) {
                        return object.roomId;
                    }
                },
                new AbstractIndexes.SimpleCheckIntIndex<UserRoomData>(){
                    @Override
                    public boolean check(UserRoomData object, Integer value) {
                        // Matches rooms whose next mode id equals the queried value.
                        return object.getNextModeId() == value;
                    }
                }
        };
    }

    @Override
    protected boolean fillSaveData(UserRoomData object, ContentValues map) {
        map.put("count", object.count);
        map.put("last_mode_id", object.lastModeId);
        map.put("master_level", object.masterLevel);
        map.put("room_id", object.roomId);
        // The boolean is stored as 1 or 0.
        map.put("open_for_real", object.openForReal ? 1 : 0);
        map.put("next_mode_id", object.getNextModeId());
        map.put("phenomenon_id", object.phenomenonId);
        map.put("min_time", object.minTime);
        map.put("helper_id", object.helperId);
        map.put("last_phenomenon_step", object.lastPhenomenonStep);
        map.put("total_count", object.totalCount);
        // robbery_users is always written as an empty string and is not in the column list given
        // to the constructor.
        map.put("robbery_users", "");
        map.put("open_time", object.openTime);
        return true;
    }

    @Override
    protected UserRoomData fillData(AbstractWindowedCursor cursor) throws Exception {
        return new UserRoomData(cursor);
    }
}
