/*
 * Keeps the user's artifacts in step across the cached inventory (InventoryStorage), the artifacts
 * table of the user SQLite database, and the per-user set records. Creation goes through
 * artifact_create or artifact_create_new. Each looks up the artikul prototype, then either raises
 * the count of the existing row with an UPDATE or inserts one new row through the private
 * artifact_save, and adds one expiry entry per added copy. It then recounts how many complete sets
 * the user holds and records any gain with user_set_update. Removal goes through artifact_remove,
 * which lowers or deletes rows per matching inventory item, and removeFromInventory feeds that
 * result back into the inventory. Each database helper calls DataBaseHelper_v2.closeUserDb in a
 * finally block.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseIntArray;

import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.SetStorage;
import com.elravo.mmandroid.dataex.UserSetData;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class Artifact {
    /**
     * Bit values tested against InventoryData.flags. When the creators count set pieces they pass
     * 3 as skip_by_flag, which is GIFT | FREE_GIFT, so copies carrying either gift bit do not
     * count toward a set.
     */
    public static final int ARTIFACT_FLAG_GIFT = 1;
    public static final int ARTIFACT_FLAG_FREE_GIFT = 2;
    public static final int ARTIFACT_FLAG_STORE = 16;             // is in store artifacts
    public static final int ARTIFACT_FLAG_STORE_SALE = 32;        // is in store sale artifacts
    public static final int ARTIFACT_FLAG_UPDATE_CALC_SKILLS = 512;

    public static final int SET_FLAG_ADMIN = 1;

    static public final String TABLE_ARTIFACT_SET_NEEDS = "artifact_set_needs";
    static public final String TABLE_ARTIFACT_SETS = "artifact_sets";
    /**
     * The raw UPDATE and DELETE statements below write the table name artifacts inline, so
     * renaming this constant alone would not move them.
     */
    static public final String TABLE_USER_ARTIFACTS = "artifacts";
    static public final String TABLE_GIFT_GROUPS = "gift_groups";
    // created artifact counts per artikul
    static public SparseIntArray common_artifacts_create = new SparseIntArray();

    /**
     * Only artifact_create reads this. When false it loads the existing row with
     * artifact_artikul_get_from_db instead of from InventoryStorage; every other method here goes
     * to the cache.
     */
    public static boolean useCache = true;

    //
    //-----------------------------------------------------------------------
    //
    public static boolean checkExpireAndFlags(InventoryData inv, boolean skip_expired, int skip_by_flag) {
        // An item passes when expiry is ignored (skip_expired true), never expires (timeExpire 0)
        // or expires after now, and also when skip_by_flag is 0 or shares no bits with inv.flags.
        // Example: flags 2 with skip_by_flag 3 fails, since 2 & 3 = 2.
        return (skip_expired || inv.timeExpire == 0 || inv.timeExpire > MiscFuncs.getSystemTime()) &&
               (skip_by_flag == 0 || ((inv.flags & skip_by_flag) == 0));
    }
    /**
     * Returns the given artikul ids that have a cached inventory item passing checkExpireAndFlags,
     * in input order. Duplicate ids in the input give duplicates in the result.
     */
    public static ArrayList<Integer> has_artifact_with_artikuls(Collection<Integer> artikuls, boolean skip_expired, int skip_by_flag) {

        ArrayList<Integer> res = new ArrayList<Integer>();

        for (Integer artId: artikuls) {
            InventoryData data = InventoryStorage.getItem(artId);
            if (data != null && checkExpireAndFlags(data, skip_expired, skip_by_flag)) {
                res.add(artId);
            }
        }

        return res;
    }

    /**
     * Wraps the single id in a one-element list for the collection overload below.
     */
    public static ArrayList<InventoryData> artifactList(int artikul, boolean skip_expired, int skip_by_flag) {
        return artifactList(Arrays.asList(artikul), skip_expired, skip_by_flag);
    }

    /**
     * Returned array of Artifacts with need arikul and with 0 or more count
     * @param artikuls Ids of Artikuls to return
     * @return ArrayList of Artifacts
     */

    public static ArrayList<InventoryData> artifactList(Collection<Integer> artikuls, boolean skip_expired, int skip_by_flag) {
        ArrayList<InventoryData> res = new ArrayList<InventoryData>();

        // Scans the whole cached inventory instead of looking up each id, so the cost grows with
        // inventory size times the cost of contains on the given collection.
        Collection<InventoryData> inventory = InventoryStorage.getInventoryVector();
        for (InventoryData inv : inventory) {
            if(artikuls.contains(inv.artikulId) && checkExpireAndFlags(inv, skip_expired, skip_by_flag)) {
                res.add(inv);
            }
        }

        return res;
    }

    /**
     * Count of artifact
     * @param artikul_id Artifact to count
     * @return Count of artifact
     */

    public static int artifact_count(int artikul_id, boolean skip_expired, int skip_by_flag) {

        int count = 0;
        // Reads only the cache: a missing item or one failing the filter gives 0, never the -1
        // that artifact_get_cnt returns on error.
        InventoryData invData = InventoryStorage.getItem(artikul_id);
        if(invData != null && checkExpireAndFlags(invData, skip_expired, skip_by_flag)) {
            count += invData.getCnt();
        }
        return count;

    }

    /**
     * Create n of artifacts with given id (user db impl)
     *
     * @param artikul_id id of artifact prototype
     * @param cnt         count of artifacts
     *
     * @return created or updated artifact, null on failure
     */
    public static InventoryData artifact_create_new(int artikul_id, int cnt) {
        // A non-positive count or an unknown artikul returns null before anything is written.
        if (cnt <= 0) return null;

        // The prototype's validity, when positive, makes the new copy expire at now plus validity;
        // otherwise its expiry is 0, meaning none.
        ArtikulData artikul = artifact_artikul_get(artikul_id);
        // artifact no exists
        if (artikul == null) return null;

        // new Inventory data
        InventoryData artifact = new InventoryData(0, artikul_id, 0,0,
                artikul.validity > 0 ? MiscFuncs.getSystemTime() + artikul.validity : 0,
                MiscFuncs.getSystemTime(),
                0);


        // update user sets
        int set_id = 0, set_size = 0, set_count = 0;
        // Maps each set piece the user holds, gift-flagged copies excluded, to its count.
        // set_count becomes the smallest of those counts, which is the number of complete sets
        // before this creation.
        SparseIntArray set_items = new SparseIntArray();
        if (artikul.setId != 0) {
            set_id = artikul.setId;
            ArrayList<Integer> set_artikuls = ArtikulStorage.artikulsInSets(set_id);
            // can be done - set not exists
            set_size = set_artikuls.size();
            if (set_size > 0) {
                ArrayList<InventoryData> artifacts = artifactList(set_artikuls, true, 3);
                for (InventoryData item : artifacts) {
                    set_items.put(item.artikulId, item.getCnt());
                }
                // Only computed when every piece of the set is held. Example: pieces A=2, B=1, C=3
                // give set_count 1.
                if (set_items.size() >= set_size) {
                    for (int i = 0; i < set_size; i++) {
                        if (set_count == 0 || set_items.valueAt(i) < set_count) {
                            set_count = set_items.valueAt(i);
                        }
                    }
                }
            }
        }

        // check already exists and change cnt rows
        // info: find count in inventory, not in database (artifact_get_cnt(artikul_id))

        InventoryData invData = InventoryStorage.getItem(artikul_id);
        // Counts come from the cache, as the note above says. The expiry written for an existing
        // row is the later of its current expiry and the new copy's: current 500 and new 800 give
        // 800, while a new copy without expiry (0) keeps 500.
        int cur_cnt = invData != null ? invData.getCnt() : 0;
        long cur_time_expire = invData != null ? invData.timeExpire : 0;
        if(cur_time_expire <= artifact.timeExpire) {
            cur_time_expire = artifact.timeExpire;
        }

        // No cached item, so one new row is inserted holding all cnt copies.
        if (invData == null) {
            // new artifact
            artifact.assignCnt(cnt);
            int loopCount = 1;
            for (int i = 0; i < loopCount; ++i) {
                // Each of the cnt copies gets the same expiry entry, which artifact_save writes
                // out through getExpiredTimeForSave.
                artifact.timeExpire = Math.max(0, artifact.timeExpire);
                if (artifact.timeExpire > 0) {
                    for (int j = 0; j < cnt; ++j) {
                        artifact.expiredTime.add(artifact.timeExpire);
                    }
                }
                int artifact_id = artifact_save(artifact);
                // A failed insert returns null, and the set and created counters are then left
                // unchanged.
                if (artifact_id <= 0) return null;
                artifact.id = artifact_id;
                // cntChange equals the full count, since every copy in the row is new.
                artifact.cntChange = artifact.getCnt();
            }
            artifact.refreshExpireTime();
        }
        else {
            // The new total goes to the table and each added copy gets its expiry in the cached
            // item. The returned object is built from the cached item, with cntChange carrying
            // just the added amount.
            artifact_change_cnt_new(cur_cnt + cnt, artikul_id, cur_time_expire);
            // Expiry entries are appended only when the row expires; with cur_time_expire 0 the
            // stored expired_time is not rewritten.
            if (cur_time_expire > 0) {
                for (int i = 0; i < cnt; ++i) {
                    invData.expiredTime.add(cur_time_expire);
                }
                artifact_change_expired_time(artikul_id, invData.getExpiredTimeForSave());
            }
            artifact = new InventoryData(invData);
            artifact.cntChange = cnt;
        }

        // update sets
        if (set_id != 0) {
            // SparseIntArray.get returns 0 for a missing key, so this adds the created copies to
            // the piece's current count either way.
            set_items.put(artikul_id, (set_items.get(artikul_id) != 0 ? set_items.get(artikul_id) : 0) + cnt);
            int new_set_count = 0;
            if (set_items.size() >= set_size) {
                for (int i = 0; i < set_size; i++) {
                    if (new_set_count == 0 || set_items.valueAt(i) < new_set_count) {
                        new_set_count = set_items.valueAt(i);
                    }
                }
            }
            // Only a rise in complete sets is recorded, by the difference. Example: A=1, B=1 gives
            // set_count 1, and adding 2 of A (A=3, B=1) records nothing. Starting from A=2, B=1,
            // adding 1 of B gives 2 and records 1.
            if (new_set_count > set_count) {
                user_set_update(set_id, true, new_set_count - set_count);
            }
        }
        // update common created artifacts
        if (common_artifacts_create.get(artikul_id) != 0) {
            // get returns 0 when the key is absent, so both branches leave the stored total raised
            // by cnt.
            common_artifacts_create.put(artikul_id, common_artifacts_create.get(artikul_id) + cnt);
        } else {
            common_artifacts_create.put(artikul_id, cnt);
        }

        return artifact;
    }

    /**
     * -1 means no explicit expiry: the existing expiry is kept or extended from the artikul
     * validity.
     */
    public static HashMap<Integer, InventoryData>  artifact_create(int artikul_id, int cnt) {
        return artifact_create(artikul_id, cnt, -1);
    }

    /**
     * Returns a map from row id to the created or updated item. It returns null when cnt is not
     * positive, the artikul is unknown, a single-copy artikul is refused, or the insert fails. A
     * timeExpire other than -1 replaces the expiry of an existing row. For a new row, the later of
     * timeExpire and the validity-based expiry is used.
     */
    public static HashMap<Integer, InventoryData>  artifact_create(int artikul_id, int cnt, long timeExpire) {
        if (cnt <= 0) return null;


        ArtikulData artikul = artifact_artikul_get(artikul_id);
        // artifact no exists
        if (artikul == null) return null;


        // check - maybe only one of this kind
        if (artikul.isOnlyOneCopy()) {
            // check - maybe we already have this artifact
            InventoryData invData = InventoryStorage.getItem(artikul_id);
            // For single-copy artikuls, holding one copy returns null with no change. Holding more
            // trims the count down to one through removeFromInventory and still returns null.
            int cur_cnt = invData != null ? invData.getCnt() : 0;
            if (cur_cnt >= 1) {
                if (cur_cnt > 1) {
                    // remove all extras!!!
                    removeFromInventory(artikul_id, cur_cnt-1);
                }
                return null;
            } else {
                // With no copy held, creation goes on only when isLockEventAvailable is true.
                if(!artikul.isLockEventAvailable()) {
                    if(cur_cnt > 0) {
                        removeFromInventory(artikul_id, cur_cnt);
                    }
                    return null;
                }
            }
        }

        HashMap<Integer, InventoryData> res = new HashMap<Integer, InventoryData>();

        // new Inventory data
        InventoryData artifact = new InventoryData(0, artikul_id, 0,0,
                artikul.validity > 0 ? MiscFuncs.getSystemTime() + artikul.validity : 0,
                MiscFuncs.getSystemTime(),
                0);



        // update user sets
        int set_id = 0, set_size = 0, set_count = 0;
        // Same tally as in artifact_create_new, kept in a HashMap. The minimum is taken over the
        // map's keys, which all come from the set's artikuls.
        HashMap<Integer, Integer> set_items = new HashMap<Integer, Integer>();

        if (artikul.setId != 0) {
            set_id = artikul.setId;
            ArrayList<Integer> set_artikuls = ArtikulStorage.artikulsInSets(set_id);
            // can be done - set not exists
            set_size = set_artikuls.size();
            if (set_size > 0) {

                ArrayList<InventoryData> artifacts = artifactList(set_artikuls, true, 3);
                for (InventoryData item : artifacts) {
                    set_items.put(item.artikulId, item.getCnt());
                }
                if (set_items.size() >= set_size) {
                    for (Integer art_id : set_items.keySet()) {
                        if (set_count == 0 || set_items.get(art_id) < set_count) {
                            set_count = set_items.get(art_id);
                        }
                    }
                }
            }
        }

        if ((artikul.flags & ARTIFACT_FLAG_UPDATE_CALC_SKILLS) != 0) {
        }

        // check already exists and change cnt rows
        // info: find count in inventory, not in database (artifact_get_cnt(artikul_id))
        boolean modified = false;
        if (cnt > 0) {
            // useCache picks where the existing row is read from.
            InventoryData invData = useCache ? InventoryStorage.getItem(artikul_id) : artifact_artikul_get_from_db(artikul_id);
            int cur_cnt = invData != null ? invData.getCnt() : 0;
            long cur_time_expire = invData != null ? invData.timeExpire : 0;
            // With -1 the later-of rule from artifact_create_new applies. Any other value is used
            // as is, and it is also written onto the existing item.
            if (timeExpire == -1) {
                if (cur_time_expire <= artifact.timeExpire) {
                    cur_time_expire = artifact.timeExpire;
                }
            } else {
                cur_time_expire = timeExpire;
                if (invData != null) {
                    invData.timeExpire = timeExpire;
                }
            }

            // If no item exists or the UPDATE reports failure, control falls through to the insert
            // path below.
            if (invData != null && artifact_change_cnt(cur_cnt + cnt, artikul_id, cur_time_expire, false)) {
                modified = true;
                InventoryData updated_artifact = new InventoryData(invData);
                // The returned copy carries cntChange equal to the added copies, and it is keyed
                // by the existing row id.
                updated_artifact.cntChange = cnt;
                if (cur_time_expire > 0) {
                    for (int i = 0; i < cnt; ++i) {
                        invData.expiredTime.add(cur_time_expire);
                    }
                }
                // Unlike artifact_create_new, expired_time is rewritten here even when the row has
                // no expiry.
                artifact_change_expired_time(artikul_id, invData.getExpiredTimeForSave());

                res.put(updated_artifact.id, updated_artifact);
            } else {
                artifact.assignCnt(cnt);
                // cnt keeps the count assigned above, so the set and created counters further down
                // grow by it.
            }
        }
        if (!modified) {
            // at most one new row is saved
            int c = Math.min(1, cnt);
            for (int i = 0; i < c; ++i) {
                // Takes the later of an explicit timeExpire and the validity expiry, then floors
                // it at 0 so the -1 default never gets stored. Example: timeExpire -1 with no
                // validity gives 0.
                artifact.timeExpire = Math.max(timeExpire, artifact.timeExpire);
                artifact.timeExpire = Math.max(0, artifact.timeExpire);
                if (artifact.timeExpire > 0) {
                    // One expiry entry per copy in the new row.
                    for (int j = 0; j < artifact.getCnt(); ++j) {
                        artifact.expiredTime.add(artifact.timeExpire);
                    }
                }
                int artifact_id = artifact_save(artifact);
                if (artifact_id <= 0) return null;
                // Keyed by the id the insert returned.
                res.put(artifact_id, artifact);
                artifact.id = artifact_id;
                artifact.cntChange = artifact.getCnt();
            }
            artifact.refreshExpireTime();
        }

        // update sets
        if (set_id != 0) {
            // containsKey is needed here because HashMap.get returns null for a missing key, and
            // unboxing that null in the addition would throw.
            set_items.put(artikul_id, (set_items.containsKey(artikul_id) ? set_items.get(artikul_id) : 0) + cnt);
            int new_set_count = 0;
            if (set_items.size() >= set_size) {
                for (Integer art_id : set_items.keySet()) {
                    if (new_set_count == 0 || set_items.get(art_id) < new_set_count) {
                        new_set_count = set_items.get(art_id);
                    }
                }
            }
            if (new_set_count > set_count) {
                user_set_update(set_id, true, new_set_count - set_count);
            }
        }

        // update common created artifacts
        if (common_artifacts_create.get(artikul_id) != 0) {
            common_artifacts_create.put(artikul_id, common_artifacts_create.get(artikul_id) + cnt);
        } else {
            common_artifacts_create.put(artikul_id, cnt);
        }

        // Never empty at this point: cnt is positive, so either the update path or the single
        // insert put one entry.
        return res;

    }

    /**
     * Delete user artifact
     * @param artifact artifact whose artikul rows are deleted
     *
     * @return true if success
     */

    public static boolean artifact_delete(InventoryData artifact) {
        // Deletes every row with the artifact's artikul id, not only the row with its id. The
        // cached inventory is not touched.
        SQLiteDatabase myDbWriter = null;

        try {
            myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();

            myDbWriter.execSQL("DELETE FROM artifacts WHERE artikul_id = " + String.valueOf(artifact.artikulId));

        } catch (SQLException e) {
            Log.e("Artifact|artifact_delete", e.toString());
            return false;
        } finally {
            if (myDbWriter != null) {
                // closeUserDb runs only when the writable database was obtained.
                DataBaseHelper_v2.closeUserDb();
            }
        }

        return true;
    }

    /**
     * Return count of artifact, which user has, zero if user has not one
     * @param artikul_id id of artifact
     *
     * @return in - count of artikul, -1 on error
     */
    public static int artifact_get_cnt(int artikul_id) {

        // Reads cnt from the first matching row (limit 1). No row gives 0 and any exception gives
        // -1, so callers test <= 0 to mean absent.
        SQLiteDatabase myDbReader = null;
        int count = 0;

        try {

            myDbReader = DataBaseHelper_v2.userDatabase().getReadableDatabase();

            Cursor c = myDbReader.query(TABLE_USER_ARTIFACTS,
                    new String[]{"cnt"},
                    "artikul_id = " + artikul_id,
                    null,
                    null,
                    null,
                    null,
                    "1");

            try {
                if (c.moveToFirst()) {

                    count = c.getInt(0);

                }
            } finally {
                // The cursor is closed before the outer finally closes the database.
                c.close();
            }

        } catch (Exception ex) {

            Log.e("Artifact|artifact_get_cnt", ex.toString());
            ex.printStackTrace();
            return -1;

        } finally {

            if (myDbReader != null) {
                DataBaseHelper_v2.closeUserDb();
            }
        }

        return count;
    }

    /**
     * User set update
     */
    public static void user_set_update(int setId, boolean isCount, int value) {
        // Fetches or creates the set record. It then raises count and stamps ctime when isCount is
        // true, or raises ecount and stamps etime otherwise, recomputes showDlg from SetStorage,
        // and saves the record.
        UserSetData user_set = user_set_get(setId, true);
        if (isCount) {
            user_set.ctime = MiscFuncs.getSystemTime();
            user_set.count += value;
        } else {
            user_set.etime = MiscFuncs.getSystemTime();
            user_set.ecount += value;
        }
        user_set.showDlg = SetStorage.checkSetArtikulsExist(setId);
        UserSetData.UserSetStorage.get().save(user_set);
    }

    /**
     * Get user set
     */
    public static UserSetData user_set_get(int setId, boolean createIfNotExists) {
        // A record created here exists only in memory until a caller saves it, as user_set_update
        // does. With createIfNotExists false, a missing set returns null.
        UserSetData set = UserSetData.UserSetStorage.get().getData(setId);
        if (set == null && createIfNotExists) {
            set = new UserSetData();
            // Both id and setId take the set id.
            set.id = setId;
            set.setId = setId;
        }
        return set;
    }

    // INFO метод объявлен приватным, выше есть другие методы добавления артифактов
    // try to use them
    private static int artifact_save(InventoryData artifact) {
        SQLiteDatabase myDbWriter = null;
        // Returns the row id from insertOrThrow, or 0 on SQLException; callers treat an id <= 0 as
        // failure.
        int failedId = 0;

        try {
            myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();

            ContentValues v = new ContentValues();
            v.put("artikul_id", artifact.artikulId);
            v.put("ctime", artifact.timeCreate);
            v.put("time_expire", artifact.timeExpire);
            v.put("expired_time", artifact.getExpiredTimeForSave());
            v.put("cnt", artifact.getCnt());
            v.put("flags", artifact.flags);

            // from_user_id and request_id are always written as 0 here.
            v.put("from_user_id", 0);
            v.put("request_id", 0);

            // The long row id from the insert is narrowed to int.
            return (int) myDbWriter.insertOrThrow(TABLE_USER_ARTIFACTS, null, v);

        } catch (SQLException e) {
            Log.e("Artifact|artifact_save", e.toString());
            return failedId;
        } finally {
            if (myDbWriter != null) {
                DataBaseHelper_v2.closeUserDb();
            }
        }
    }

    /** change count and expire time **/
    public static void artifact_change_cnt_new(int cnt, int artikulId, long time_expire) {
        SQLiteDatabase myDbWriter;

        // Writes an absolute count, not a delta. Errors are only logged, so callers get no failure
        // signal.
        try {
            //check again and get need count!
            if (InventoryStorage.getItem(artikulId) == null) {
                if (artifact_get_cnt(artikulId) <= 0) {
                    Log.d("artifact|artifact_change_cnt_new", "BAD TRANSACTION (artifact = " + artikulId + ") doesn't exits in user DB)");
                    return;
                }
            }

            myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();

            //add count and time change request
            myDbWriter.execSQL("UPDATE artifacts SET cnt = " + cnt + " , time_expire = "
                    + time_expire + " WHERE artikul_id=" + Integer.toString(artikulId));

        } catch (SQLException e) {
            Log.e("Artifact|artifact_change_cnt_new", e.toString());
        } finally {
            // Runs even on the early return above, before any writer was opened.
            DataBaseHelper_v2.closeUserDb();
        }
    }

    /** change count and expire time **/
    public static boolean artifact_change_cnt(int cnt, int artikulId, long time_expire, boolean checkCache) {
        SQLiteDatabase myDbWriter;

        try {
            // Returns false when checkCache is set and the cache lacks the artikul, or on
            // SQLException. artifact_create passes false and artifact_remove passes true.
            myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();

            //check again and get need count!
            if (checkCache && InventoryStorage.getItem(artikulId) == null) {
                Log.d("artifact|artifact_change_cnt", "BAD TRANSACTION (artifact = " + artikulId + ") doesn't exits in user DB)");
                return false;
            }

            //add count and time change request
            myDbWriter.execSQL("UPDATE artifacts SET cnt = " + cnt + " , time_expire = "
                    + time_expire + " WHERE artikul_id=" + String.valueOf(artikulId));

        } catch (SQLException e) {
            Log.e("Artifact|artifact_change_cnt", e.toString());
            return false;
        } finally {
            DataBaseHelper_v2.closeUserDb();
        }

        return true;
    }

    /**
     * Stores the serialized expiry list in expired_time for every row of the artikul. It uses the
     * same existence check and log-only error handling as artifact_change_cnt_new.
     */
    public static void artifact_change_expired_time(int artikulId, String expired_time) {
        SQLiteDatabase myDbWriter;

        try {
            if (InventoryStorage.getItem(artikulId) == null) {
                if (artifact_get_cnt(artikulId) <= 0) {
                    Log.d("artifact|artifact_change_expired_time", "BAD TRANSACTION (artifact = " + artikulId + ") doesn't exits in user DB)");
                    return;
                }
            }

            Log.d("Artifact", "setExpiredTimeFromSave time = " + expired_time);
            myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();

            //expired time change request
            myDbWriter.execSQL("UPDATE artifacts SET expired_time = '"
                    + expired_time + "' WHERE artikul_id=" + Integer.toString(artikulId));

        } catch (SQLException e) {
            Log.e("Artifact|artifact_change_expired_time", e.toString());
        } finally {
            DataBaseHelper_v2.closeUserDb();
        }
    }

    //
    //-----------------------------------------------------------------------
    //

    /**
     * Return artilkul details by id
     * @param artikul_id - id of artifact
     *
     * @return in - artikul details
     */

    public static ArtikulData artifact_artikul_get(int artikul_id) {
        // Reads the prototype from ArtikulStorage, not from the user table.
        return ArtikulStorage.getArtikul(artikul_id);
    }

    /**
     * Builds an InventoryData from the first matching row by column position, so the table's
     * column order must line up with indexes 0, 1, 3, 5 and 6. Returns null when no row exists or
     * on any exception.
     */
    public static InventoryData artifact_artikul_get_from_db(int artikul_id) {
        SQLiteDatabase myDbReader = null;

        try {
            myDbReader = DataBaseHelper_v2.userDatabase().getReadableDatabase();

            Cursor c = myDbReader.query(TABLE_USER_ARTIFACTS,
                    null,
                    "artikul_id = " + artikul_id,
                    null,
                    null,
                    null,
                    null,
                    "1");

            InventoryData invData = null;
            try {
                if (c.moveToFirst()) {
                    invData = new InventoryData(c.getInt(0), c.getInt(1), 0, c.getInt(6), c.getInt(3), MiscFuncs.getSystemTime(), c.getInt(5));
                }
            } finally {
                c.close();
            }
            return invData;

        } catch (Exception ex) {
            Log.e("Artifact|artifact_get_cnt", ex.toString());
            ex.printStackTrace();
            return null;
        } finally {
            if (myDbReader != null) {
                DataBaseHelper_v2.closeUserDb();
            }
        }
    }

    /**
     * Returns list of all user_sets!!!
     *
     * @return in - Collection of UserSetData
     */
    public static Collection<UserSetData> user_set_list() {
        return UserSetData.UserSetStorage.get().all();
    }

    public static HashMap<Integer, InventoryData>  artifact_add(int artikul_id, int n) {
        // Same as artifact_create with the default expiry, with its own non-positive check first.
        return n <= 0 ? null : artifact_create(artikul_id, n);
    }

    /**
     * Removes n copies with expiry ignored and no flag filter, then applies the removed items to
     * the inventory through InventoryCollection under the artifacts_del key.
     */
    public static void removeFromInventory(int artikulId, int n) {
        HashMap<String, Object> delart = new HashMap<String, Object>();

        // remove extras
        delart.put("artifacts_del", Artifact.artifact_remove(artikulId, n, 0));
        // artifact_remove returns null for n <= 0 or artikul 0, and the inventory is then left
        // alone.
        if (delart.get("artifacts_del") != null) {
            new InventoryCollection(delart).addToInventory(true);
        }
    }

    /**
     * Returns reduced or removed items keyed by id, each copy holding its new count and a negative
     * or zero cntChange. Returns null for bad arguments and an empty map when nothing matches.
     */
    public static HashMap<Integer, InventoryData>  artifact_remove(int artikul_id, int n, int skip_by_flag) {
        if (n <= 0 || artikul_id == 0) return null;

        HashMap<Integer, InventoryData> out = new HashMap<Integer, InventoryData>();

        ArrayList<InventoryData> artifact_list = artifactList(artikul_id, true, skip_by_flag);
        if (artifact_list.size() == 0) return out;

        int total_deleted = 0;

        for (InventoryData artifact : artifact_list) {

            // Stops once n copies are removed, so later items are left untouched.
            if (total_deleted >= n) return out; // requested count already removed

            InventoryData tmp = new InventoryData(artifact);
            int cnt = artifact.getCnt();

            if (cnt > 0) {
                // deleting multiple copies
                if (cnt > n - total_deleted) {
                    // just update cnt
                    Artifact.artifact_change_cnt(cnt - (n - total_deleted), artikul_id, artifact.getExpiredTime(), true);
                    // Example: cnt 5, n 2, nothing removed yet. The row is updated to 3, cntChange
                    // is -2, and the row's expiry is set from getExpiredTime.
                    tmp.assignCnt(cnt - (n - total_deleted));
                    tmp.cntChange = -(n - total_deleted); // we used a number of items

                    // stop processing - n reached
                    total_deleted += (n - total_deleted);

                } else {
                    // When the item holds no more than the copies still to remove, its rows are
                    // deleted and all its copies count as removed. Example: cnt 2 with 3 to go
                    // leaves 1 for the next item.
                    Artifact.artifact_delete(artifact);

                    // add number of items in given artifact to used
                    tmp.cntChange = -cnt;
                    total_deleted += cnt;
                    tmp.assignCnt(0);
                }
            } else {
                // deleting unique, full-deleted or activated
                Artifact.artifact_delete(artifact);
                // An item with a count of 0 or less still counts as one removal.
                total_deleted ++;

                // reset cnt to 0, cntChange - to 0
                tmp.assignCnt(0);
                tmp.cntChange = 0;
            }
            // add to the result
            out.put(tmp.id, tmp);

        }
        return out;
    }


}
