package com.elravo.mmandroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.StorageManager;

/**
 * The user's own database: progress, inventory, quests, settings and the social data kept on the
 * device. One helper serves the whole process. Each userDatabase().get...Database() is released
 * by a closeUserDb() on its thread, a closeUserDb() on a thread that holds none releases nothing,
 * and the database is closed only when the last of them is released, so a nested close leaves the
 * outer handle open.
 */
public class DataBaseHelper_v2 extends SQLiteOpenHelper {

	private static final String DB_NAME = "user.db";
	private static final int DB_VERSION = 1;

	// Tables read and written through the column storages and the raw SQL of the game logic. The
	// column order of artifacts matters: one query reads it by position.
	private static final String[] TABLES = {
		"CREATE TABLE users (id INTEGER PRIMARY KEY, level INTEGER DEFAULT 1, money INTEGER DEFAULT 0, money_real INTEGER DEFAULT 0, flags INTEGER DEFAULT 0, name TEXT DEFAULT '', tutorial_status INTEGER DEFAULT 0, adjustments INTEGER DEFAULT 4, social_info_id INTEGER DEFAULT 0, vb_time INTEGER DEFAULT 0, vb_cnt INTEGER DEFAULT 0, vb_artikul_id INTEGER DEFAULT 0, daily_bonus_time INTEGER DEFAULT 0, last_visit INTEGER DEFAULT 0, first_visit INTEGER DEFAULT 0, avatar TEXT DEFAULT '', wishlist TEXT DEFAULT '', last_exit_time INTEGER DEFAULT 0, room_id INTEGER DEFAULT 0, room_mode_id INTEGER DEFAULT 0, room_stime INTEGER DEFAULT 0, room_free_user_id INTEGER DEFAULT 0, room_deal_user_id INTEGER DEFAULT 0)",
		"CREATE TABLE artifacts (id INTEGER PRIMARY KEY AUTOINCREMENT, artikul_id INTEGER, ctime INTEGER, time_expire INTEGER, expired_time TEXT, cnt INTEGER, flags INTEGER, from_user_id INTEGER DEFAULT 0, request_id INTEGER DEFAULT 0)",
		"CREATE TABLE user_store_artikuls (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, artikul_id INTEGER, ctime INTEGER)",
		"CREATE TABLE user_sets (id INTEGER PRIMARY KEY AUTOINCREMENT, set_id INTEGER, ctime INTEGER, etime INTEGER, count INTEGER, ecount INTEGER)",
		"CREATE TABLE user_skills (id INTEGER PRIMARY KEY AUTOINCREMENT, skill_id TEXT, value INTEGER)",
		"CREATE TABLE user_map_objects (id INTEGER PRIMARY KEY AUTOINCREMENT, map_object_id INTEGER, last_bonus_time INTEGER, upgrade_cnt INTEGER, dtime INTEGER)",
		"CREATE TABLE monster_stat (id INTEGER PRIMARY KEY AUTOINCREMENT, monster_id INTEGER, cnt INTEGER, ctime INTEGER, info TEXT)",
		"CREATE TABLE user_buy (id INTEGER PRIMARY KEY AUTOINCREMENT, artikul_id INTEGER, cnt INTEGER, ctime INTEGER)",
		"CREATE TABLE user_rooms (id INTEGER PRIMARY KEY AUTOINCREMENT, count INTEGER, last_mode_id INTEGER, master_level INTEGER, room_id INTEGER, open_for_real INTEGER, next_mode_id INTEGER, phenomenon_id INTEGER, min_time INTEGER, helper_id INTEGER, last_phenomenon_step INTEGER, total_count INTEGER, robbery_users TEXT, open_time INTEGER)",
		"CREATE TABLE user_settings (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT)",
		"CREATE TABLE phenomenon_stat (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER DEFAULT 0, room_id INTEGER, phenomenon_id INTEGER, ctime INTEGER, cnt INTEGER)",
		"CREATE TABLE user_events (id INTEGER PRIMARY KEY AUTOINCREMENT, ctime INTEGER, json TEXT)",
		"CREATE TABLE user_quest_goals (id INTEGER PRIMARY KEY, quest_id INTEGER, goal TEXT, value1 INTEGER, value2 INTEGER, status INTEGER, counter INTEGER, rnd INTEGER)",
		"CREATE TABLE user_quests (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER DEFAULT 0, quest_id INTEGER, type INTEGER, ctime INTEGER, etime INTEGER, status INTEGER, flags INTEGER, counter INTEGER, ltime INTEGER, need_level INTEGER)",
		"CREATE TABLE user_quest_drop (id INTEGER PRIMARY KEY, quest_id INTEGER, artikul_id INTEGER, cnt INTEGER)",
		"CREATE TABLE user_monsters (id INTEGER PRIMARY KEY AUTOINCREMENT, monster_id INTEGER, flags INTEGER, hp INTEGER, dtime INTEGER, from_user_id INTEGER, from_user_monster_id INTEGER, ctime INTEGER)",
		"CREATE TABLE user_gifts (id INTEGER PRIMARY KEY, user_id INTEGER, artikul_id INTEGER, type INTEGER, ctime INTEGER, text TEXT)",
		"CREATE TABLE user_gift_sends (id INTEGER PRIMARY KEY, to_user_id INTEGER, to_sn_id TEXT, type INTEGER, artikul_id INTEGER, ctime INTEGER)",
		"CREATE TABLE user_gift_unlocks (id INTEGER PRIMARY KEY, artikul_id INTEGER, ctime INTEGER)",
		"CREATE TABLE user_gift_pool (id INTEGER PRIMARY KEY, artikuls TEXT, ctime INTEGER)",
		"CREATE TABLE user_crafts (id INTEGER PRIMARY KEY AUTOINCREMENT, artikul_id INTEGER, cnt INTEGER)",
		"CREATE TABLE friends (id INTEGER PRIMARY KEY, name TEXT)",
		"CREATE TABLE user_social_info (id INTEGER PRIMARY KEY, nickname TEXT, house_name TEXT, avatar TEXT, exp INTEGER DEFAULT 0, level INTEGER DEFAULT 0, professionId INTEGER DEFAULT 0, totalMoney INTEGER DEFAULT 0, totalMoneyR INTEGER DEFAULT 0, status INTEGER DEFAULT 0, rating INTEGER DEFAULT 0, hints_left INTEGER DEFAULT 0, last_visit_time INTEGER DEFAULT 0, gift_request_time INTEGER DEFAULT 0, helped_time INTEGER DEFAULT 0, helps INTEGER DEFAULT 0, locked INTEGER DEFAULT 0, to_update_time INTEGER DEFAULT 0)",
		"CREATE TABLE daily_limit (id INTEGER PRIMARY KEY AUTOINCREMENT, type_id INTEGER, field INTEGER, value INTEGER, mtime INTEGER)",
		"CREATE TABLE user_billing (id INTEGER PRIMARY KEY AUTOINCREMENT, order_id INTEGER, status INTEGER, data TEXT, ctime INTEGER, ptime INTEGER, stat_sent INTEGER)",
		"CREATE TABLE user_room_ratings (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, room_id INTEGER, mode_id INTEGER, ml INTEGER, min_etime INTEGER)",
	};

	// The skills UserStorage reads at every start without checking that they exist.
	private static final String[] SKILLS = {
		"ENERGY", "ENERGY_MAX", "BASE_ENERGY_MAX", "ENERGY_RESTORE_T", "BASE_ENERGY_RESTORE_T", "ENERGY_UPTIME",
		"ENDURANCE", "ENDURANCE_MAX", "BASE_ENDURANCE_MAX", "ENDURANCE_RESTORE_T", "BASE_ENDURANCE_RESTORE_T", "ENDURANCE_UPTIME",
		"EXP", "FRIEND_FREE_COUNT", "FRIEND_FREE_TIME", "FRIEND_VISIT_COUNT", "FRIEND_VISIT_TIME", "REPUTATION",
		"MONSTER_DROP_CHANCE",
	};
	private static final long[] SKILL_VALUES = {
		30, 30, 30, 180, 180, 0,
		30, 30, 30, 180, 180, 0,
		0, 0, 0, 0, 0, 0,
		0,
	};

	private static DataBaseHelper_v2 _instance = null;

	private int openCount = 0;
	// The gets each thread holds: a closeUserDb on a thread that holds none releases nothing.
	private final ThreadLocal<int[]> threadCount = new ThreadLocal<int[]>() {
		@Override
		protected int[] initialValue() {
			return new int[1];
		}
	};

	private DataBaseHelper_v2(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized void initDataBases() {
		if (_instance == null) {
			_instance = new DataBaseHelper_v2(LiquidStorage.getCurrentActivity().getApplicationContext());
		}
	}

	public static synchronized DataBaseHelper_v2 userDatabase() {
		initDataBases();
		return _instance;
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		openCount++;
		threadCount.get()[0]++;
		return db;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		openCount++;
		threadCount.get()[0]++;
		return db;
	}

	public static void closeUserDb() {
		DataBaseHelper_v2 helper = _instance;
		if (helper != null) {
			helper.release();
		}
	}

	private synchronized void release() {
		int[] held = threadCount.get();
		if (held[0] > 0) {
			held[0]--;
			if (--openCount == 0) {
				close();
			}
		}
	}

	public static void SQLiteMemoryRelease() {
		SQLiteDatabase.releaseMemory();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : TABLES) {
			db.execSQL(sql);
		}
		// The storages create their common tables themselves; they are made here too, so that a
		// restore on a new install finds them before the storages have run.
		for (StorageManager.USER_TABLES table : StorageManager.USER_TABLES.values()) {
			db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (obj INTEGER, id INTEGER, field INTEGER, value TEXT, PRIMARY KEY (obj,id,field))", table.tableName));
		}

		// first_visit stays 0, so the first start registers the player.
		ContentValues user = new ContentValues();
		user.put("id", 1);
		user.put("level", 1);
		db.insertOrThrow("users", null, user);
		for (int i = 0; i < SKILLS.length; i++) {
			ContentValues skill = new ContentValues();
			skill.put("skill_id", SKILLS[i]);
			skill.put("value", SKILL_VALUES[i]);
			db.insertOrThrow("user_skills", null, skill);
		}
		// The new player's living room is open: the tutorial's first room window is the open room's.
		ContentValues room = new ContentValues();
		room.put("room_id", 1);
		room.put("next_mode_id", 1);
		db.insertOrThrow("user_rooms", null, room);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
