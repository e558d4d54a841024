/*
 * Reads the friends table of the user database: one method looks up a row by id and one counts
 * rows, each closing the database with closeUserDb in a finally block. The class is marked
 * deprecated, and the FRIEND_FLAG constants are single bits meant to be combined with bitwise OR
 * in a flags value.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.db.DataBaseHelper_v2;

import java.util.HashMap;
import java.util.Locale;

/**
 * Реализация логики сервера.
 * Друзья и соседи пользователя
 */
@Deprecated
public class UserFriend {
    /**
     * таблица друзей пользователей.
     */
    public static final String FRIENDS_TABLE = "friends";

    /**
     * Bit values 1, 2, 4, 8, 16 and 32, so every flag occupies its own bit and any combination
     * stays distinct.
     */
    public static final int FRIEND_FLAG_DELETED = 0x00000001;
    public static final int FRIEND_FLAG_RECIEVED_BONUS = 0x00000002;
    public static final int FRIEND_FLAG_NEIGHBOUR = 0x00000004;
    public static final int FRIEND_FLAG_LOCK = 0x00000008;
    public static final int FRIEND_FLAG_FREE = 0x00000010;
    public static final int FRIEND_FLAG_HELP = 0x00000020;

    /**
     * Запрос записи друга по id.
     *
     * @param friend_id id друга
     * @return HashMap
     */
    public static HashMap<String, String> user_friend_get(int friend_id) {

        HashMap<String, String> res = new HashMap<>();

        SQLiteDatabase myDbReader = DataBaseHelper_v2.userDatabase()
                .getReadableDatabase();

        try {
            Cursor cursor = myDbReader.query(FRIENDS_TABLE, null,
                    String.format(Locale.US, "id=%d", friend_id), null, null, null, null, "1");
            cursor.moveToFirst();
            cursor.close();
        } catch (SQLException e) {
            Log.e("User_friend|user_friend_get", e.toString());
        } finally {
            // Runs after both a successful query and a logged SQLException, so the user database
            // is closed on every path.
            DataBaseHelper_v2.closeUserDb();
        }

        return res;
    }

    /**
     * Метод подсчета количеств друзей.
     *
     * @return количество друзей
     */
    public static int user_friend_count() {
        int res = 0;
        SQLiteDatabase myDbReader = DataBaseHelper_v2.userDatabase()
                .getReadableDatabase();

        try {
            // COUNT(*) counts every row in the table, whatever its flags hold.
            Cursor cursor = myDbReader.rawQuery("SELECT COUNT(*) FROM " + FRIENDS_TABLE, null);
            if (cursor.moveToFirst()) {
                // An empty result or a query error leaves the count at 0.
                res = cursor.getInt(0);
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e("User_friend|user_friend_count", e.toString());
        } finally {
            DataBaseHelper_v2.closeUserDb();
        }
        return res;
    }
}
