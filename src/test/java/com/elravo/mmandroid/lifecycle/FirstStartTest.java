/*
 * This test runs one first start, then checks that the social info id held in memory is above zero
 * and equal to the one in the first row of the users table.
 */
package com.elravo.mmandroid.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first start of the game on a device (a JVM of its own: the first load in it). */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void aFirstStartRegistersThePlayerAndKeepsTheUidTheServerReturns() throws Exception {
		host.start(8000);

		// The test takes a value above zero as the uid the server returned; anything else fails
		// it.
		assertTrue(UserStorage.socialInfoId > 0);
		assertEquals(UserStorage.socialInfoId, storedSocialInfoId());
	}

	private static int storedSocialInfoId() {
		// Only the first row is read. On an empty table moveToFirst is false and the assertion
		// fails. The finally block closes the cursor and the user database even when that
		// assertion throws.
		SQLiteDatabase db = DataBaseHelper_v2.userDatabase().getReadableDatabase();
		Cursor c = db.rawQuery("SELECT social_info_id FROM " + User.TABLE_USERS, null);
		try {
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		} finally {
			c.close();
			DataBaseHelper_v2.closeUserDb();
		}
	}
}
