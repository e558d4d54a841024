/*
 * Keeps per-day usage counters in the daily_limit table, one row per type id and field pair.
 * daily_limit_check reads the row with daily_limit_get, treats a count written before today's
 * midnight as zero, and refuses once the count has reached the maximum. Otherwise it adds the
 * increment, stamps the time and writes the row back with daily_limit_save. The result map tells
 * the caller whether this use was allowed, whether another will be, and when the next day starts.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DailyLimit {
    
    public static final int DAILY_LIMIT_TYPE_EAT_ENERGY = 1;
    public static final int DAILY_LIMIT_TYPE_USE_ARTIKUL = 2;
    public static final int DAILY_LIMIT_TYPE_EVENT_NOTICE = 3;

    /**
     * One counter row; id 0 means the row has not been stored yet, and mtime is compared with a
     * day start in seconds since the epoch.
     */
    public static class DailyLimitData {

        public int id = 0;
        public int field;
        public int typeId;
        public int value;
        public long mtime;
    }

    public static final String TABLE_DAILY_LIMIT = "daily_limit";

    
    /**
     * Returns the first row that matches both numbers, or null when none exists or a SQLException
     * is caught; %d formatting lets only integers into the where clause.
     */
    public static DailyLimitData daily_limit_get(int type_id, int field) {
        Cursor c = null;
        SQLiteDatabase myDbHelper = null;
        DailyLimitData res = null;
        String sql;
        try {
            myDbHelper = DataBaseHelper_v2.userDatabase().getReadableDatabase();
            sql = String.format(Locale.US,
                    "type_id=%d AND field=%d", type_id, field
                    );
            c = myDbHelper.query(TABLE_DAILY_LIMIT, null, sql, null, null, null, null);
            if (c.moveToFirst()) {
                res = new DailyLimitData();
                res.id = c.getInt(c.getColumnIndex("id"));
                res.field = c.getInt(c.getColumnIndex("field"));
                res.typeId = c.getInt(c.getColumnIndex("type_id"));
                res.value = c.getInt(c.getColumnIndex("value"));
                res.mtime = c.getLong(c.getColumnIndex("mtime"));
            }

        } catch (SQLException exception) {
            Log.e("Daily_limit DB Error", exception.toString());
        } finally {
            if (c != null) {
                c.close();
            }
            if (myDbHelper != null) {
                DataBaseHelper_v2.closeUserDb();
            }
        }
        return res;
    }

    /**
     * Uses INSERT OR REPLACE semantics; id is written only when nonzero, so a counter newly built
     * in daily_limit_check is saved without an id.
     */
    public static boolean daily_limit_save(DailyLimitData limit) {
        SQLiteDatabase myDbWriter = null;
        try {
            myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();
            ContentValues v = new ContentValues();
            if (limit.id != 0) v.put("id", limit.id);
            v.put("field", limit.field);
            v.put("type_id", limit.typeId);
            v.put("value", limit.value);
            v.put("mtime", limit.mtime);
            myDbWriter.replace(TABLE_DAILY_LIMIT, null, v);
            return true;

        } catch (SQLException exception) {
            Log.e("Daily_limit.save DB Error", exception.toString());
            return false;
        } finally {
            if (myDbWriter != null) {
                DataBaseHelper_v2.closeUserDb();
            }
        }
    }

    public static HashMap<String, Object> daily_limit_check(int type_id, int field, int value_max, int value_add) {
        Date dt;
        DailyLimitData limit;
        long today, dbDate;
        int limval;

        Log.d("Daily_limit", String.format("checking limit %d.%d", type_id, field));
        HashMap<String, Object> limit_info = new HashMap<String, Object>();
        limit_info.put("type_id", type_id);
        limit_info.put("field", field);
        limit_info.put("ok", false);
        // set next allowed to tomorrow
        dt = new Date();
        dt.setHours(0);
        dt.setMinutes(0);
        dt.setSeconds(0);
        // today is local midnight in seconds since the epoch, and dividing by 1000 drops the
        // milliseconds the setters leave in place; next_time below adds 86400 to reach the next
        // midnight.
        today = dt.getTime() / 1000L;
        // add one day ((24*60*60) seconds)
        // anyway, next allowed date must be 00:00 of next day
        limit_info.put("next_time", today + ((24 * 60 * 60)));
        limit_info.put("next_ok", false);

        limit = daily_limit_get(type_id, field);
        if (limit != null) {
            dbDate = limit.mtime;
            // With value_max 3 and value_add 1: a row from yesterday counts as 0 and is saved as
            // 1; a row from today holding 2 becomes 3, with ok true and next_ok false; a later
            // call sees 3 >= 3 and returns ok false without writing anything.
            limval = dbDate < today ? 0 : limit.value;
            if (limval >= value_max) {
                // limit already exceeded
                return limit_info;
            }
            limval += value_add;
        } else {
            limval = value_add;
            limit = new DailyLimitData();
            limit.typeId = type_id;
            limit.field = field;
        }
        limit.value = limval;
        // mtime is refreshed on each allowed use, so the row reflects the day of its last
        // increment.
        limit.mtime = MiscFuncs.getSystemTime();
        daily_limit_save(limit);
        limit_info.put("ok", true);
        if (limval < value_max) {
            limit_info.put("next_ok", true);
        }
        return limit_info;
    }
    
    public DailyLimit()
    {        
    }
    
}
