/*
 * Reads and writes the user_social_info table of the user database. The save overloads first call
 * social_info_get to see whether a row with the given id exists and choose UPDATE or INSERT; that
 * lookup closes the database before the writable handle is opened. Text fields (nickname, house
 * name, avatar) are passed as bound arguments, while numbers and the id are formatted into the SQL
 * text. Every method closes the database through closeUserDb in a finally block and logs
 * SQLException instead of throwing it.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.db.DataBaseHelper_v2;

import java.util.HashMap;
import java.util.Locale;

public class UserSocialInfo {

    /**
     * таблица социальной информации игроков.
     */
    public static final String TABLE_SOCIAL_INFO = "user_social_info";

    /**
     * Single-bit values 1 through 32, combined with bitwise OR.
     */
    public static final int FRIEND_FLAG_DELETED = 0x00000001;
    public static final int FRIEND_FLAG_RECIEVED_BONUS = 0x00000002;
    public static final int FRIEND_FLAG_NEIGHBOUR = 0x00000004;
    public static final int FRIEND_FLAG_LOCK = 0x00000008;
    public static final int FRIEND_FLAG_FREE = 0x00000010;
    public static final int FRIEND_FLAG_HELP = 0x00000020;

    /**
     * Возвращает информацию про социальной сети игрока.
     *
     * @param add доп фильтр
     * @return UserSocialInfoData
     */
    public static UserSocialInfoData social_info_get(String add) {
        // add is used as the raw where clause; the query returns at most one row, and the result
        // is null when no row matches or the query fails.
        SQLiteDatabase myDbReader = DataBaseHelper_v2.userDatabase()
                .getReadableDatabase();
        UserSocialInfoData socInfo = null;
        try {
            Cursor c = myDbReader.query(TABLE_SOCIAL_INFO, null,
                    add, null, null, null, null,
                    "1");
            if (c.moveToFirst()) {
                socInfo = new UserSocialInfoData(c);
            }
            c.close();
        } catch (SQLException e) {
            Log.e("UserSocialInfo DB Error", e.toString());
        } finally {
            DataBaseHelper_v2.closeUserDb();
        }
        return socInfo;
    }

    /**
     * Возвращает информацию про социальной сети игрока.
     *
     * @param uid id игрока
     * @return UserSocialInfoData
     */
    public static UserSocialInfoData social_info_get(int uid) {
        // Builds the clause "id=<uid>" for the overload above.
        return social_info_get("id=" + String.valueOf(uid));
    }

    /**
     * Создает или обновляет информаци оп игроке с соц сети.
     * Если id в social_info не является числом, то вернется false.
     * Если социальной информации ранее не было, то она создастся.
     * Если информация была, то она обновится.
     *
     * @param social_info информация о соц сети
     * @return Boolean
     */
    public static Boolean social_info_save(HashMap<String, String> social_info) {
        try {
            // Only the id is checked: a missing id makes parseInt throw NumberFormatException and
            // the method returns false, while missing nickname or house_name just give null from
            // the map.
            Integer.parseInt(social_info.get("id"));
            String nickname = social_info.get("nickname");
            String house_name = social_info.get("house_name");
        } catch (Exception e) {
            Log.e("UserSocialInfo.save", "bad params " + social_info.toString());
            return false;
        }

        String qry = "";
        UserSocialInfoData socInfo = social_info_get("id=" + social_info.get("id"));
        if (socInfo != null) {
            qry = "UPDATE %s SET nickname=?,house_name=? WHERE id=%s";
        } else {
            qry = "INSERT INTO %s(nickname,house_name,id) VALUES(?,?,%s)";
        }
        // The id is inserted into the SQL text as the original string, which passed the integer
        // parse above.
        qry = String.format(qry, TABLE_SOCIAL_INFO, social_info.get("id"));

        SQLiteDatabase myWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();

        try {
            // строковые значения передаются как параметры запроса
            myWriter.execSQL(qry, new Object[] {String.valueOf(social_info.get("nickname")),
                    String.valueOf(social_info.get("house_name"))});
        } catch (SQLException e) {
            Log.e("UserSocialInfo.save DB error", e.toString());
            return false;
        } finally {
            DataBaseHelper_v2.closeUserDb();
        }

        return true;

    }

    /**
     * Сохранение инфо по соц сети без доп параметров.
     *
     * @param social_info инфо по соц сети
     * @return Boolean
     */
    public static Boolean social_info_save(UserSocialInfoData social_info) {
        return social_info_save(social_info, false);
    }

    /**
     * Сохранение инфо по соц сети.
     *
     * @param social_info инфо по соц сети
     * @param safeMode true: подсказки, времена, helps и locked берутся из уже сохраненной записи
     * @return Boolean
     */
    public static Boolean social_info_save(UserSocialInfoData social_info, boolean safeMode) {
        // A null record is rejected before any database access.
        if (social_info == null) {
            return false;
        }

        String qry = "";
        UserSocialInfoData socInfo = social_info_get("id=" + social_info.id);
        if (socInfo != null) {
            qry = "UPDATE %s SET nickname=?,house_name=?, avatar=?, exp='%d', level='%d', professionId='%d', totalMoney='%d', status='%d', rating='%d',hints_left='%d', last_visit_time='%d', gift_request_time='%d', helped_time='%d', helps='%d', locked='%d' WHERE id=%d";
        } else {
            qry = "INSERT INTO %s(nickname,house_name,avatar,exp,level,professionId,totalMoney,status,rating,hints_left,last_visit_time,gift_request_time,helped_time, helps, locked, id) VALUES(?,?,?,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d)";
            // Without an existing row there is nothing to keep, and socInfo is null, so safe mode
            // is turned off to avoid reading fields from it.
            safeMode = false;
        }

        // Fills the 13 %d slots in order: exp, level, profession, total money, status, rating,
        // hints, last visit, gift request, helped time, helps, locked and id; in safe mode the six
        // fields from hints through locked come from the stored row, and booleans become 1 or 0.
        qry = String.format(Locale.US, qry, TABLE_SOCIAL_INFO, social_info.exp,
                social_info.level, social_info.professionId, social_info.totalMoney, social_info.status, social_info.rating,
                (safeMode) ? socInfo.hintsLeft : social_info.hintsLeft,
                (safeMode) ? socInfo.lastVisitTime : social_info.lastVisitTime,
                (safeMode) ? socInfo.giftRequestTime : social_info.giftRequestTime,
                (safeMode) ? socInfo.helpedTime : social_info.helpedTime,
                (safeMode) ? ((socInfo.helps) ? 1 : 0) : ((social_info.helps) ? 1 : 0),
                (safeMode) ? ((socInfo.locked) ? 1 : 0) : ((social_info.locked) ? 1 : 0), social_info.id);

        SQLiteDatabase myWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();

        try {
            // The three question marks are bound in order to nickname, house name and avatar.
            myWriter.execSQL(qry, new Object[] {String.valueOf(social_info.nickname),
                    String.valueOf(social_info.houseName), String.valueOf(social_info.avatar)});
        } catch (SQLException e) {
            Log.e("UserSocialInfo.save DB error", e.toString());
            return false;
        } finally {
            DataBaseHelper_v2.closeUserDb();
        }

        return true;

    }

    /**
     * Сохранение инфо по соц сети.
     *
     * @param social_info инфо по соц сети
     * @param to_update_time время обновления
     * @return Boolean
     */
    public static Boolean social_info_save(UserSocialInfoData social_info, long to_update_time) {
        if (social_info == null) {
            return false;
        }

        String qry = "";
        UserSocialInfoData socInfo = social_info_get("id=" + social_info.id);
        if (socInfo != null) {
            // Unlike the safe-mode overload, this statement does not set hints_left,
            // last_visit_time, helped_time, helps or locked, so an UPDATE leaves them unchanged.
            qry = "UPDATE %s SET nickname=?,house_name=?, avatar=?, exp='%d', level='%d', professionId='%d', totalMoney='%d', status='%d', rating='%d', to_update_time='%d', gift_request_time='%d' WHERE id=%d";
        } else {
            qry = "INSERT INTO %s(nickname,house_name,avatar,exp,level,professionId,totalMoney,status,rating,to_update_time,gift_request_time,id) VALUES(?,?,?,%d,%d,%d,%d,%d,%d,%d,%d,%d)";
        }

        // Nine %d slots: exp, level, profession, total money, status, rating, the given
        // to_update_time, gift request time and id.
        qry = String.format(Locale.US, qry, TABLE_SOCIAL_INFO, social_info.exp,
                social_info.level, social_info.professionId, social_info.totalMoney, social_info.status, social_info.rating,
                to_update_time, social_info.giftRequestTime, social_info.id);

        SQLiteDatabase myWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();

        try {
            myWriter.execSQL(qry, new Object[] {String.valueOf(social_info.nickname),
                    String.valueOf(social_info.houseName), String.valueOf(social_info.avatar)});
        } catch (SQLException e) {
            Log.e("UserSocialInfo.save DB error", e.toString());
            return false;
        } finally {
            DataBaseHelper_v2.closeUserDb();
        }

        return true;

    }

    /**
     * Удалить информацию о соц соети по фильтру.
     *
     * @param add доп фильтр
     */
    public static void social_info_delete(String add) {
        SQLiteDatabase dbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();

        try {
            // The filter is used as the where clause as given; a null filter makes
            // SQLiteDatabase.delete remove every row of the table.
            dbWriter.delete(TABLE_SOCIAL_INFO, add, null);
        } catch (SQLException e) {
            Log.e("UserSocialInfo.delete DB error", e.toString());
        } finally {
            DataBaseHelper_v2.closeUserDb();
        }
    }

    /**
     * Удалить информацию о соц соети.
     *
     * @param id id записи
     */
    public static void social_info_delete(int id) {
        // Deletes only the row whose id equals the argument.
        social_info_delete("id=" + String.valueOf(id));
    }

    /**
     * Удалить записи соц сети со статусом 0.
     */
    public static void social_community_remove() {
        SQLiteDatabase writableDatabase = DataBaseHelper_v2.userDatabase().getWritableDatabase();

        try {
            // Removes every social info row whose status is 0.
            writableDatabase.delete(TABLE_SOCIAL_INFO, "status=0", null);
        } catch (SQLException e) {
            Log.e("UserSocialInfo.delete DB error", e.toString());
        } finally {
            DataBaseHelper_v2.closeUserDb();
        }
    }

    /**
     * Изменение статуса соц сети.
     *
     * @param user_id id игрока
     * @param status новый статус
     */
    public static void social_info_change_status(int user_id, int status) {
        SQLiteDatabase dbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();
        String query = "UPDATE %s SET status='%d' WHERE id=%s";
        // For user_id 12 and status 2 this becomes "UPDATE user_social_info SET status='2' WHERE
        // id=12".
        query = String.format(Locale.US, query, TABLE_SOCIAL_INFO, status, String.valueOf(user_id));

        try {
            dbWriter.execSQL(query);
        } catch (SQLException e) {
            Log.e("UserSocialInfo.delete DB error", e.toString());
        } finally {
            DataBaseHelper_v2.closeUserDb();
        }
    }

}
