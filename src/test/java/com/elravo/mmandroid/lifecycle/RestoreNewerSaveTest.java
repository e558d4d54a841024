/*
 * This test builds a save that this version cannot write: it adds a column to user_settings, dumps
 * the data, then drops the column again. It records the settings rows, restarts with the pushed
 * save, and checks three things. The map opens, the settings are unchanged, and the screen reports
 * that the restore failed.
 */
package com.elravo.mmandroid.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.net.UserInfoDumper;
import com.elravo.mmandroid.testutil.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Data mode: a pushed save that this version can't write. Alone in its class: it ends a process, as RestoreSaveTest does. */
@RunWith(RobolectricTestRunner.class)
public class RestoreNewerSaveTest {

	/**
	 * group_concat joins each row's id and name into one string, so a single equality check
	 * compares every settings row.
	 */
	private static final String SETTINGS = "SELECT group_concat(id || name) FROM user_settings";

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void aNewerVersionsSaveThatCantBeWrittenLeavesThePlayersDataAsItWasAndThePlayerIsTold() throws Exception {
		host.start(8000);
		// a newer version's save: its settings table has one more column
		SQLiteDatabase db = DataBaseHelper_v2.userDatabase().getWritableDatabase();
		// The extra column exists only while the dump runs, so the pushed save carries it and the
		// device's own table is back to its own shape before the restart.
		db.execSQL("ALTER TABLE user_settings ADD COLUMN note TEXT DEFAULT 'x'");
		JSONObject pushed = new JSONObject().put("ver", "5").put("save", new UserInfoDumper().dumpInfo(true, true));
		db.execSQL("ALTER TABLE user_settings DROP COLUMN note");
		String settings = DatabaseUtils.stringForQuery(db, SETTINGS, null);
		// The user database is closed before the restart, so the second start opens its own
		// connection.
		DataBaseHelper_v2.closeUserDb();

		Host second = RestorePushedSaveTest.restartWith(host, pushed);

		assertTrue(second.current instanceof MapActivity);
		db = DataBaseHelper_v2.userDatabase().getReadableDatabase();
		// An unchanged string means the failed restore left the player's settings rows exactly as
		// they were.
		assertEquals(settings, DatabaseUtils.stringForQuery(db, SETTINGS, null));
		DataBaseHelper_v2.closeUserDb();
		assertTrue(second.describe(), second.describe().contains("Restore user data fail"));
	}
}
