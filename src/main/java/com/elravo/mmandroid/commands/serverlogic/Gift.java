/*
 * Stores a user's received gifts, unlocked gift artikuls, sent gifts and a pool of gift artikul
 * ids in the user SQLite database. Most methods open the user database, run one query or
 * statement, and close it with DataBaseHelper_v2.closeUserDb in a finally block. Errors are logged
 * and become empty results or false rather than being thrown. Sent-gift rows are scoped to the
 * day: listing shows rows from the start of today plus the pending mystery row (type 666), and
 * clearing removes older rows. user_gift_pool_generate reads the stored pool and, once it is older
 * than a week, rebuilds it group by group and saves it as one comma-separated row.
 */
package com.elravo.mmandroid.commands.serverlogic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.ComplimentData;
import com.elravo.mmandroid.data.GiftData;
import com.elravo.mmandroid.data.GiftSendsData;
import com.elravo.mmandroid.data.GiftStorage;
import com.elravo.mmandroid.data.SettingStorage;
import com.elravo.mmandroid.dataex.GiftGroupData;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class Gift {
	/**
	 * Type values for the type column of user_gifts and user_gift_sends; money joins bag (1) and
	 * free (2) as the kinds user_gift_list returns when is_gift is true.
	 */
	public static final int GIFT_TYPE_MONEY = 3;
	
	public static final String TABLE_USER_GIFTS = "user_gifts";
	public static final String TABLE_USER_GIFT_POOL = "user_gift_pool";
	public static final String TABLE_USER_GIFT_SENDS = "user_gift_sends";
	public static final String TABLE_USER_GIFT_UNLOCKS = "user_gift_unlocks";
	
	/**
	 * is_gift picks the bag, free and money types, read as GiftData; otherwise the two compliment
	 * types, read as ComplimentData. The filter tests type for equality. On error
	 * the rows read so far are returned, possibly none.
	 */
	public static ArrayList<? extends GiftData> user_gift_list(boolean is_gift) {
		ArrayList<GiftData> res = new ArrayList<GiftData>();
		
		// Stays null if opening fails, so the finally block closes the shared user database only
		// when it was actually obtained.
		SQLiteDatabase myDbHelper = null;
		try {
			//Prepare db
			myDbHelper = DataBaseHelper_v2.userDatabase().getReadableDatabase();
			
			if (is_gift) {
				Cursor c = myDbHelper.query(TABLE_USER_GIFTS, null, String.format(Locale.US, "(type = %d) OR (type = %d) OR (type = %d)", GIFT_TYPE_BAG, GIFT_TYPE_FREE, GIFT_TYPE_MONEY), null, null, null, null);
				if (c.moveToFirst()) {
					do {
						res.add(new GiftData(c));
					} while (c.moveToNext()); 
				}
				
				// The cursor is closed here, before the finally block closes the database it reads
				// from.
				c.close();
				
			} else {
				Cursor c = myDbHelper.query(TABLE_USER_GIFTS, null, String.format(Locale.US, "(type = %d) OR (type = %d)", GIFT_TYPE_COMPLIMENT, GIFT_TYPE_COMPLIMENT_FREE), null, null, null, null);
				if (c.moveToFirst()) {
					do {
						res.add(new ComplimentData(c));
					} while (c.moveToNext()); 
				}
				
				c.close();
			}
				
		} catch (Exception ex) {
			Log.e("Gift.list", "DbError " + ex.toString());
		} finally {
			if (myDbHelper != null) {
				DataBaseHelper_v2.closeUserDb();
			}
		}
			
		return res;
	}
	
	/**
	 * Chooses UPDATE or INSERT by looking the id up in GiftStorage, not in the table. The INSERT
	 * writes an empty text column, and the UPDATE leaves text as it is. Returns false if building
	 * the statement throws; otherwise it returns what DatabaseCommon.database_common_try_execute
	 * reports.
	 */
	public static boolean user_gift_save(GiftData gift) {
		boolean res = false;
		String sql;
		try {
			// update when the gift is already stored, insert otherwise
			boolean isUpdate = GiftStorage.getGift(gift.id) != null;
			String fmt;
			if (isUpdate)
				fmt = "UPDATE %s SET ctime=%d,user_id=%d,artikul_id=%d,type=%d WHERE id=%d";
			else
				fmt = "INSERT INTO %s(ctime,user_id,artikul_id,type,id,text) VALUES(%d,%d,%d,%d,%d,'')";
			// Both formats take table, ctime, user_id, artikul_id, type and id in the same order,
			// so one argument list serves either statement.
			sql = String.format(Locale.US, fmt, TABLE_USER_GIFTS, gift.cTime, gift.fromUserId, gift.artikulId, gift.type, gift.id);
		} catch (Exception ex) {
			Log.e("Gift.user_gift_save", "DBError " + ex.toString());
			return res;
		}
		res = DatabaseCommon.database_common_try_execute(sql);
		
		return res;
	}
	
	/**
	 * The result is whatever DatabaseCommon.database_common_delete reports for the id filter.
	 */
	public static boolean user_gift_delete(int id) {
		return DatabaseCommon.database_common_delete(TABLE_USER_GIFTS, "id=" + String.valueOf(id));
	}
	
	public static Collection<Integer> user_gift_unlock_list() {
		SQLiteDatabase myDbHelper = null;
		// A set, so duplicate unlock rows for the same artikul collapse into one entry; it stays
		// empty on error.
		HashSet<Integer> result = new HashSet<Integer>();
		
		try {
			myDbHelper = DataBaseHelper_v2.userDatabase().getReadableDatabase();
			Cursor c = myDbHelper.query(TABLE_USER_GIFT_UNLOCKS, new String[]{"artikul_id"}, null, null, null, null, null);
			if (c.moveToFirst()) {
				do {
					result.add(c.getInt(0));
				} while (c.moveToNext());
			}
	
			c.close();
		} catch (Exception ex) {
			Log.e("Gift.unlock_list", "DBError " + ex.toString());
		} finally {
			if (myDbHelper != null) {
				DataBaseHelper_v2.closeUserDb();
			}
		}
		
		return result;
	}
	
	public static boolean user_gift_unlock_save(int artikulId) {
		SQLiteDatabase myDbWriter = null;
		try {
			myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();
			// The new id is computed inside the same statement as the current maximum plus one,
			// and IFNULL makes it 1 on an empty table; with a maximum of 7 the row gets id 8.
			myDbWriter.execSQL(String.format(Locale.US, "INSERT INTO %s(id,artikul_id,ctime) VALUES((SELECT IFNULL(MAX(id),0)+1 FROM %s),%d,%d)", TABLE_USER_GIFT_UNLOCKS, TABLE_USER_GIFT_UNLOCKS, artikulId, MiscFuncs.getSystemTime()));
		} catch (SQLException ex) {
			Log.e("Gift.unlock_save", "DBError " + ex.toString());
			return false;
		} finally {
			if (myDbWriter != null) {
				DataBaseHelper_v2.closeUserDb();
			}
		}
		
		return true;
	}
	
	/**
	 * The pending mystery row for toId reuses artikul_id to hold the count, so cnt 3 stores
	 * artikul_id=3; a cnt of zero deletes that row instead.
	 */
	public static void user_gift_update_mystery(int toId, int cnt) {
		SQLiteDatabase myDbHelper = null;
		try {
			myDbHelper = DataBaseHelper_v2.userDatabase().getWritableDatabase();
		
			String qry;
			if (cnt==0)
				qry = String.format(Locale.US, "DELETE FROM %s WHERE type=%d AND to_user_id=%d", TABLE_USER_GIFT_SENDS, GIFT_TYPE_NOT_SENDED_MYSTERY, toId);
			else 
				qry = String.format(Locale.US, "UPDATE %s SET artikul_id=%d WHERE type=%d AND to_user_id=%d", TABLE_USER_GIFT_SENDS, cnt, GIFT_TYPE_NOT_SENDED_MYSTERY, toId);
			
			myDbHelper.execSQL(qry);
		} catch (Exception e) {
			Log.e("Gift.update_mystery", e.toString());
		} finally {
			if (myDbHelper != null) {
				DataBaseHelper_v2.closeUserDb();
			}
		}
	}

	public static void user_gift_clear(boolean is_all) {
		// Clears sent gifts of every type except the mystery row, not only bag gifts.
		user_gift_clear(false, is_all);
	}
	/**
	 * With is_bag false, deletes every send row except type 666; with is_bag true, deletes only
	 * bag rows (type 1). When is_all is false, the added ctime filter keeps rows created since the
	 * start of today.
	 */
	public static void user_gift_clear(boolean is_bag, boolean is_all) {
		if (!is_bag) {
			SQLiteDatabase myDbHelper = null;
			try {
				myDbHelper = DataBaseHelper_v2.userDatabase().getWritableDatabase();
				myDbHelper.execSQL(String.format(Locale.US, "DELETE FROM %s WHERE type<>%d%s", 
						TABLE_USER_GIFT_SENDS, 
						GIFT_TYPE_NOT_SENDED_MYSTERY, 
						is_all ? "" : " AND ctime<" + String.valueOf(MiscFuncs.startTimeOfDay())
					)
				);
			} catch (Exception ex) {
				Log.e("Gift.send_list", "DBError " + ex.toString());
			} finally {
				if (myDbHelper != null) {
					DataBaseHelper_v2.closeUserDb();
				}
			}
		
		} else {
			SQLiteDatabase myDbHelper = null;
			try {
				myDbHelper = DataBaseHelper_v2.userDatabase().getWritableDatabase();
				myDbHelper.execSQL(String.format("DELETE FROM %s%s", 
						TABLE_USER_GIFT_SENDS, 
						" WHERE type = " + String.valueOf(GIFT_TYPE_BAG) +
						(is_all ? "" : " AND ctime<" + String.valueOf(MiscFuncs.startTimeOfDay()))
					)
				);
			} catch (Exception ex) {
				Log.e("Gift.send_list", "DBError " + ex.toString());
			} finally {
				if (myDbHelper != null) {
					DataBaseHelper_v2.closeUserDb();
				}
			}
		}
	}
	
	public static ArrayList<GiftSendsData> user_gift_send_list() {
		SQLiteDatabase myDbHelper = null;
		ArrayList<GiftSendsData> res = new ArrayList<GiftSendsData>();
		
		try {
			myDbHelper = DataBaseHelper_v2.userDatabase().getReadableDatabase();
			// Today's sends plus any mystery row of any age, which is the set that
			// user_gift_clear(false) leaves when is_all is false.
			Cursor c = myDbHelper.query(TABLE_USER_GIFT_SENDS, null, "ctime>=" + String.valueOf(MiscFuncs.startTimeOfDay()) + " OR type=" + String.valueOf(GIFT_TYPE_NOT_SENDED_MYSTERY), null, null, null, null);
			if (c.moveToFirst()) {
				do {
					res.add(new GiftSendsData(c));
				} while (c.moveToNext()); 
			}
				
			c.close();
		} catch (Exception ex) {
			Log.e("Gift.send_list", "DBError " + ex.toString());
		} finally {
			if (myDbHelper != null) {
				DataBaseHelper_v2.closeUserDb();
			}
		}
		
		return res;
	}
	
	public static boolean user_gift_send_save(GiftSendsData gift) {
		SQLiteDatabase myDbWriter = null;
		try {
			myDbWriter = DataBaseHelper_v2.userDatabase().getWritableDatabase();
			// to_sn_id goes in as a bound argument while the numbers are formatted into the text;
			// the id is the table maximum plus one, as in user_gift_unlock_save.
			myDbWriter.execSQL(String.format(Locale.US, "INSERT INTO %s(id,to_user_id,type,artikul_id,ctime,to_sn_id) VALUES((SELECT IFNULL(MAX(id),0)+1 FROM %s),%d,%d,%d,%d,?)", 
					TABLE_USER_GIFT_SENDS, TABLE_USER_GIFT_SENDS, gift.toUserId, gift.type, gift.artikulId, gift.cTime), 
					new Object[]{gift.toSnId});
		} catch (Exception ex) {
			Log.e("Gift.user_gift_send_save", "DBError " + ex.toString());
			return false;
		} finally {
			if (myDbWriter != null) {
				DataBaseHelper_v2.closeUserDb();
			}
		}
		return true;
	}
	
	// gift_pool
	
	public static final int GIFT_TYPE_BAG = 1;
	public static final int GIFT_TYPE_FREE = 2;
	public static final int GIFT_TYPE_NOT_SENDED_MYSTERY = 666;
	public static final int GIFT_TYPE_COMPLIMENT = 4;
	public static final int GIFT_TYPE_COMPLIMENT_FREE = 5;
	
	/**
	 * The map always holds "artikuls", possibly as an empty list, and holds "ctime" only when row
	 * id 1 exists. Empty pieces of the split are skipped, so a stored "12,40" gives [12, 40] and
	 * an empty string gives no ids.
	 */
	static public HashMap<String, Object> user_gift_pool_get() {
		SQLiteDatabase db = null;
		HashMap<String, Object> res = new HashMap<String, Object>();
		ArrayList<Integer> pool = new ArrayList<Integer>();
		res.put("artikuls", pool);

		try {
			db = DataBaseHelper_v2.userDatabase().getReadableDatabase();
			Cursor c = db.query(TABLE_USER_GIFT_POOL, new String[]{"artikuls", "ctime"}, "id=1", null, null, null, null);
			if (c.moveToFirst()) {
				for (String s : c.getString(0).split(",")) {
					if (s.length() > 0)
						pool.add(Integer.parseInt(s));				
				}
				res.put("ctime", c.getLong(1)); 
			}					
			c.close();
		} catch (Exception ex) {
			Log.e("Gift.pool_get", "DBError " + ex.toString());
		} finally {
			if (db != null) {
				DataBaseHelper_v2.closeUserDb();
			}
		}
		
		return res;
	}
	
	/**
	 * Joins the ids with commas, so [12, 40, 7] becomes "12,40,7". replace then overwrites row id
	 * 1 with the current system time as its ctime.
	 */
	static public boolean user_gift_pool_save(ArrayList<Integer> pool) {
		ContentValues values = new ContentValues();
		values.put("id", 1);
		values.put("ctime", MiscFuncs.getSystemTime());
		String spool = "";
		for (Integer g : pool) {
			spool += spool.length()>0?",":"";
			spool += g;
		}
		values.put("artikuls", spool);

		SQLiteDatabase writer = null;
		try {
			writer = DataBaseHelper_v2.userDatabase().getWritableDatabase();
			writer.replace(TABLE_USER_GIFT_POOL, null, values);

		} catch (Exception ex) {
			Log.e("Gift.pool_save", "DBError " + ex.toString());
			return false;
		} finally {
			if (writer != null) {
				DataBaseHelper_v2.closeUserDb();
			}
		}
		
		return true;
	}
	
	/**
	 * Working state for one gift group: ids is the ordered candidate list, pool holds the ids
	 * picked so far, and needCount is the target size of pool.
	 */
	public static class GiftPoolGroup {
		public ArrayList<Integer> pool = new ArrayList<Integer>();
		public ArrayList<Integer> ids = new ArrayList<Integer>();
		public int needCount = 0;
		
		public Integer id;
		public GiftPoolGroup(Integer grp_id, ArrayList<ArtikulData> all_artikuls) {
			this.id = grp_id;
			// artikuls flagged 0x2000 come first, the others after them
			ArrayList<Integer> old_ids = new ArrayList<Integer>();
			if (all_artikuls != null) {
				for (ArtikulData art : all_artikuls) {
					if ((art.flags & ArtikulStorage.ARTIFACT_FLAG_GIFT_RND_NEW) != 0)
					{
						ids.add(art.id);
					}
					else	
						old_ids.add(art.id);
				}
			}
			
			// Shuffling each part on its own randomises the order inside it but keeps the newly
			// flagged artikuls ahead of the rest.
			Collections.shuffle(ids);
			Collections.shuffle(old_ids);
			ids.addAll(old_ids);
			// The candidate count times GIFT_POOL_FRACTION, truncated by the int cast; a fraction
			// of 0.3 with 10 candidates would give 3.
			this.needCount = (int)(ids.size() * SettingStorage.GIFT_POOL_FRACTION);
		}
	}

	/**
	 * 604800, which is one week counted in seconds.
	 */
	public static final long GIFT_POOL_REGENERATE_INTERVAL = 7 * 24 * 60 * 60;
	
	public static ArrayList<Integer> user_gift_pool_generate() {
		Log.i("Gift", "generating gift pool");

		HashMap<String, Object> poolWTime = user_gift_pool_get();
		
		// -1 when no pool row exists, so the age test below passes for any current time above
		// 604799.
		long ctime = -1;
		if (poolWTime.containsKey("ctime"))
			ctime = (Long) poolWTime.get("ctime");
		
		@SuppressWarnings("unchecked")
		ArrayList<Integer> pool = (ArrayList<Integer>) poolWTime.get("artikuls");
		// The pool is rebuilt only when it is older than the interval; otherwise the stored list
		// is returned unchanged.
		if (ctime + GIFT_POOL_REGENERATE_INTERVAL < MiscFuncs.getSystemTime()) {
		
			Collection<GiftGroupData> gift_groups = GiftGroupData.GiftGroupStorage.get().all();
			
			HashMap<Integer, ArrayList<ArtikulData>> artikuls = new HashMap<Integer, ArrayList<ArtikulData>>();
			
			// gift artikuls flagged 0x1000, grouped by gift group
			for(ArtikulData artikul : ArtikulStorage.get().all()) {
				// Artikuls with group id 0 are skipped even when they carry the random-gift flag.
				if (artikul.giftGroupId != 0 && ((artikul.flags & ArtikulStorage.ARTIFACT_FLAG_GIFT_RND)!=0)) {
					if (!artikuls.containsKey(artikul.giftGroupId)) 
						artikuls.put(artikul.giftGroupId, new ArrayList<ArtikulData>());
					artikuls.get(artikul.giftGroupId).add(artikul);
				}
			}
			
			
			ArrayList<GiftPoolGroup> groups = new ArrayList<GiftPoolGroup>();
			for (GiftGroupData grp : gift_groups) {
				// A group with no matching artikuls gets null, which GiftPoolGroup treats as
				// empty, so its needCount is 0.
				groups.add(new GiftPoolGroup(grp.id, artikuls.get(grp.id)));
			}
			
			// The old ids are carried into the groups only when the stored ctime is exactly 0;
			// otherwise every group pool starts empty. An id listed in several groups is added to
			// each. Shuffling lets the trimming below drop a random selection.
			if (ctime == 0 && pool.size()>0) {
				for (Integer art_id : pool) {
					for (GiftPoolGroup grp : groups) {
						if (grp.ids.contains(art_id)) {
							grp.pool.add(art_id);
						}
					}
				}
				
				for (GiftPoolGroup grp : groups) {
					Collections.shuffle(grp.pool);
				}
			}
			
			// First the pool is trimmed from the front down to needCount. It is then filled from
			// the head of ids, newly flagged artikuls first, skipping ids it already holds. When
			// ids run out, the pool can stay short of needCount.
			for (GiftPoolGroup grp : groups) {
				while(grp.pool.size()>grp.needCount) {
					grp.pool.remove(0);
				}
				while(grp.pool.size()<grp.needCount && grp.ids.size()>0) {
					if (!grp.pool.contains(grp.ids.get(0))) {
						grp.pool.add(grp.ids.get(0));
					}
					grp.ids.remove(0);
				}
			}
			
			// This is the same list held in the map, cleared and refilled in group order, then
			// saved with a new ctime.
			pool.clear();
			for (GiftPoolGroup grp : groups) {
				for (Integer g : grp.pool) {
					pool.add(g);
				}
			}
			
			user_gift_pool_save(pool);
		}
		
		return pool;
		
	}
}
