/*
 * Static helpers that read and write the current player's data, mostly in the users table of the
 * user database and partly in in-memory stores such as UserStorage and InventoryStorage. Each
 * method that writes obtains a writable handle from DataBaseHelper_v2 and releases it with
 * closeUserDb in a finally block, so calls hold no open connection between them. Writes that
 * change users rows (user_save and the non-silver branch of user_make_payment) then call
 * makeDBHash on the settings storage. SQL errors are logged and swallowed rather than rethrown, so
 * callers learn of failure only through a boolean result where one exists.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.UserSocialInfoData;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.dataex.UserRoomRatingData;
import com.elravo.mmandroid.dataex.UserSettingsData;
import com.elravo.mmandroid.db.DataBaseHelper_v2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Реализация логики сервера. Действия пользователя.
 * Работа с данными пользователя
 */
public class User {
    /**
     * Log tag prefix; each method appends its own suffix after a "|" or ".".
     */
    private static final String TAG = User.class.getSimpleName();
    
    /** таблица пользователей. */
    public static final String TABLE_USERS = "users";
    //==============================================================================================
    /** таблица покупок из магазина. */
    public static final String TABLE_USER_STORE_ARTIKULS = "user_store_artikuls";

    //==============================================================================================
    /** таблица рекордов пользователей. */
    public static final String TABLE_USER_ROOM_RATINGS = "user_room_ratings";

    /**
     * Bit mask tested against UserStorage.flags; only this bit enables stored room-rating updates
     * in user_room_rating_update.
     */
    public static final int USER_FLAG_ADMIN = 0x00000001;

    // ----------------------------------------------------------------------------------------------
    /**
     * Покупка артикула из магазина.
     *
     * @param param .
     */
    public static void user_store_artikul_save(ContentValues param) {
        SQLiteDatabase myDbWriter = null;
        try {
            myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();
            // insertOrThrow turns constraint errors, such as a duplicate purchase row, into
            // SQLException, which is logged below and not passed to the caller.
            myDbWriter.insertOrThrow(TABLE_USER_STORE_ARTIKULS, null, param);
        } catch (SQLException e) {
            Log.e(TAG + "|user_store_artikul_save", e.toString());
        } finally {
            // The database is closed only if the writable handle was obtained, so a failure inside
            // getWritableDatabase skips closeUserDb.
            if (myDbWriter != null) {
                DataBaseHelper_v2.closeUserDb();
            }
        }
    }

    /**
     * Проверка на покупку артикула из магазина.
     *
     * @param artikul_id ID артикула
     * @return artikul_id
     */
    public static Boolean user_store_artikul_get(int artikul_id) {
        // Проверяем наличие в уже купленных
        return InventoryStorage.unlockedItems.contains(artikul_id);
    }

    // ----------------------------------------------------------------------------------------------
    /**
     * Информация по ресурам пользователя.
     *
     * @param money_type тип ресурса
     * @param fromPay true: суммы из платежных полей, false: текущие суммы
     * @return сумма ресурса
     */
    public static int user_get_money_amount(int money_type, boolean fromPay) {
        if (fromPay) {
            // Type 3 is silver from the money manager, cast to int, and is the same whether or not
            // fromPay is set; type 2 selects real money and any other value selects regular money.
            return (money_type == 3) ? (int) UserStorage.getMoneyManager().getSerebro() :
                    (money_type == 2) ? UserStorage.moneyRealPay : UserStorage.moneyPay;
        }

        return (money_type == 3) ? (int) UserStorage.getMoneyManager().getSerebro() :
                (money_type == 2) ? UserStorage.getRealMoney() : UserStorage.getMoney();
    }

    /**
     * Сохранение данных пользователя в локальную таблицу users.
     *
     * @param values сохраняемые значения
     */
    public static void user_save(ContentValues values) {
        SQLiteDatabase myDbWriter = null;
        try {
            myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();

            // A null where clause updates every row of the users table with the given values.
            myDbWriter.update(TABLE_USERS, values, null, null);

        } catch (Exception ex) {
            Log.e(TAG + "|user_save", ex.toString());
            ex.printStackTrace();
        } finally {
            if (myDbWriter != null) {
                DataBaseHelper_v2.closeUserDb();
            }
        }
        // The hash is recomputed after the write attempt, including when the update failed and was
        // only logged.
        UserSettingsData.UserSettingsStorage.get().makeDBHash();
    }

    /**
     * Обновление рейтинга игрока.
     *
     * @param user_id игрок
     * @param room_id комната
     * @param mode_id режим
     * @param ml уровень мастерства
     * @param etime время прохождения
     */
    public static HashMap<String, Integer> user_room_rating_update(int user_id, int room_id, int mode_id, int ml, int etime) {
        // Defaults returned unchanged when the player lacks the admin flag; friend_id and
        // friend_etime are then replaced by the result of friend_room_rating_get.
        HashMap<String, Integer> out = new HashMap<>();
        out.put("min_etime", 1);
        out.put("etime", etime);
        out.put("friend_id", 3);
        out.put("friend_etime", 57);

        if ((UserStorage.flags & USER_FLAG_ADMIN) != 0) {

            // Получаем время предыдущей игры
            Collection<UserRoomRatingData> ratingsById = UserRoomRatingData.UserRoomRatingStorage.get().listByIndex(user_id);
            for (UserRoomRatingData ratingById : ratingsById) {
                // For a record matching room, mode and mastery level, the returned min_etime is
                // the stored best time before this run; for example stored 40 and etime 35 returns
                // min_etime 40 and saves 35, while etime 50 returns 40 and saves nothing.
                if (ratingById.roomId == room_id && ratingById.modeId == mode_id && ratingById.masterLevel == ml) {
                    out.put("min_etime", ratingById.minEtime);
                    if (etime < ratingById.minEtime) {
                        ratingById.minEtime = etime;
                        UserRoomRatingData.UserRoomRatingStorage.get().save(ratingById);
                    }
                } else {
                    ratingById.userId = user_id;
                    ratingById.roomId = room_id;
                    ratingById.modeId = mode_id;
                    ratingById.masterLevel = ml;
                    ratingById.minEtime = etime;
                    UserRoomRatingData.UserRoomRatingStorage.get().save(ratingById);
                }
            }
        }

        Friend.FriendRatingData ref = Friend.friend_room_rating_get(user_id, room_id, mode_id, ml);
        out.put("friend_id", ref.friendId);
        out.put("friend_etime", ref.etime);
        return out;
    }

    /**
     * Сохранение платежных данных пользователя.
     *
     * @param money_type тип платежа
     * @param amount сумма
     */
    public static boolean user_make_payment(int money_type, int amount) {
        boolean paid;
        // Silver goes only through the money manager: no users row is written and makeDBHash is
        // not called, so this branch always reports success.
        if (money_type == 3) {
            UserStorage.getMoneyManager().addSerebro(amount);
            paid = true;
        } else {
            String money = (money_type == 2) ? "money_real" : "money";
            paid = false;
            SQLiteDatabase myDbWriter = null;
            try {
                myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();
                // The column name is chosen from a fixed pair and the amount is added in SQL; for
                // money_type 2, amount 50 and id 7 this runs "UPDATE users SET
                // money_real=money_real+50 WHERE id = 7".
                myDbWriter.execSQL("UPDATE " + User.TABLE_USERS + " SET " + money +
                        "=" + money + "+" + amount + " WHERE id = " + UserStorage.id);
                // Set only after execSQL returns, so any exception leaves paid false.
                paid = true;
            } catch (Exception ex) {
                Log.e(TAG + ".mkpmnt", ex.toString());
                ex.printStackTrace();
            } finally {
                if (myDbWriter != null) {
                    DataBaseHelper_v2.closeUserDb();
                }
            }
            UserSettingsData.UserSettingsStorage.get().makeDBHash();
        }
        return paid;
    }

    /**
     * Вишлист пользователя.
     *
     * @return ArrayList
     */
    public static ArrayList<String> user_wishlist_get() {
        // An empty wishlist string still yields one element, because "".split(",") returns a
        // single empty string; trailing empty entries after a final comma are dropped by split.
        String[] wishlist = UserStorage._wishlist.split(",");
        ArrayList<String> w_artikuls = new ArrayList<>();
        for (String artikul_id : wishlist) {
            w_artikuls.add(artikul_id.trim());
        }
        return w_artikuls;
    }

    /**
     * Проверка собранности сета.
     *
     * @param set_id ID сета
     * @return boolean
     */
    public static boolean user_check_set(int set_id) {
        // Проверка собранности сета artikuls
        boolean result = false;
        // Zero or negative set ids return false without any lookup.
        if (set_id > 0) {
            // Список всех артикулов сета
            ArrayList<Integer> artikul_list = ArtikulStorage.artikulsInSets(set_id);
            // Список артефактов с артикулами сета
            ArrayList<Integer> artifact_list = Artifact.has_artifact_with_artikuls(artikul_list, false, 0);
            // Сет собран?
            if (artifact_list.size() >= artikul_list.size()) result = true;
        }
        return result;
    }

    /**
     * Сохранить социальное Id пользователя.
     *
     * @param social_id соц сеть
     * @return boolean
     */
    public static boolean user_save_social_id(int social_id) {
        boolean result = true;
        UserSocialInfoData socInfo = UserStorage.getSocialInfo();
        ContentValues map = new ContentValues();
        // With no social info loaded nothing is written and the method still returns true.
        if (socInfo != null) {
            map.put("social_info_id", social_id);
            SQLiteDatabase writableDatabase = DataBaseHelper_v2.userDatabase().getWritableDatabase();
            try {
                // A null where clause stores the social id on every users row; on SQLException the
                // return in the catch still runs the finally close first.
                writableDatabase.update(User.TABLE_USERS, map, null, null);
            } catch (SQLException e) {
                Log.e("UserSocialInfo.save DB error", e.toString());
                return false;
            } finally {
                DataBaseHelper_v2.closeUserDb();
            }
        }
        return result;
    }
}
