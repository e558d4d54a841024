package com.elravo.mmandroid.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.dataex.QuestGoalData;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.mhnative.NativeManager;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	private final Host host = new Host();

	/** Each test is a new process of the game: the user database's helper is made anew, for this test's files. */
	@Before
	public void newProcess() throws Exception {
		Field helper = DataBaseHelper_v2.class.getDeclaredField("_instance");
		helper.setAccessible(true);
		helper.set(null, null);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The preloader loads every storage from the shipped content, and its loader logs no error. */
	@Test
	public void thePreloaderLoadsTheContentThroughStorageManagerWithoutAnError() throws Exception {
		Activity map = host.start(8000);

		assertTrue(map instanceof MapActivity);
		assertTrue(MapActivity.isDataInit);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.tag + ": " + item.msg, item.type >= Log.ERROR && item.tag.startsWith("PreloaderActivity"));
		}
		assertEquals(1, UserStorage.getLevel());
	}

	/** The native storages answer the program's look-ups, and a reinit's old instance freeing itself leaves the new one whole. */
	@Test
	public void theNativeStoragesAnswerLookUpsAfterAReinitWhoseOldInstanceIsFreed() throws Exception {
		host.start(8000);
		NativeManager old = NativeManager.get();

		// the preloader's load once more, while the old instance waits for its finalizer
		reload();
		old.close();

		List<Integer> goals = new ArrayList<Integer>();
		for (QuestGoalData goal : QuestGoalData.QuestGoalDataStorage.get().listByIndex(3)) {
			goals.add(goal.id);
		}
		assertEquals(List.of(3, 4, 9), goals);
		assertEquals(List.of(101, 102, 103, 104, 105), ArtikulStorage.artikulsInSets(1));
		RoomData room = RoomDataStorage.getRoomByRealId(1);
		assertEquals(6, room.getItemCounts(0, 2));
		assertEquals(8, room.getItemCounts(3, 2));
		Collection<QuestGoalData> none = QuestGoalData.QuestGoalDataStorage.get().listByIndex(9999);
		assertEquals(0, none.size());
		assertEquals(List.of(), ArtikulStorage.artikulsInSets(9999));
	}

	/** The first start creates and seeds the user's database; a change the game saves is what the next load reads. */
	@Test
	public void theFirstStartSeedsTheDatabaseAndTheNextLoadReadsWhatWasSaved() throws Exception {
		host.start(8000);
		SQLiteDatabase db = DataBaseHelper_v2.userDatabase().getReadableDatabase();
		try (Cursor users = db.rawQuery("SELECT level, tutorial_status FROM users", null)) {
			assertEquals(1, users.getCount());
			assertTrue(users.moveToFirst());
			assertEquals(1, users.getInt(0));
		}
		try (Cursor skills = db.rawQuery("SELECT value FROM user_skills WHERE skill_id = ?", new String[] { "ENERGY_MAX" })) {
			assertTrue(skills.moveToFirst());
			assertEquals(UserStorage.getEnergyMax(), skills.getInt(0));
		}
		DataBaseHelper_v2.closeUserDb();

		ContentValues cv = new ContentValues();
		cv.put("money", 4321);
		cv.put("level", 2);
		User.user_save(cv);
		reload();

		assertEquals(4321, UserStorage.getMoney());
		assertEquals(2, UserStorage.getLevel());
	}

	/** A storage's own open and close inside the preloader's keeps the outer handle open until the outer close. */
	@Test
	public void aNestedCloseKeepsTheOuterHandleOpen() throws Exception {
		host.start(8000);
		SQLiteDatabase outer = DataBaseHelper_v2.userDatabase().getWritableDatabase();

		UserStorage.setTutorialStatus(-1);

		assertTrue(outer.isOpen());
		try (Cursor c = outer.rawQuery("SELECT tutorial_status FROM users", null)) {
			assertTrue(c.moveToFirst());
			assertEquals(-1, c.getInt(0));
		}
		DataBaseHelper_v2.closeUserDb();
		assertFalse(outer.isOpen());
	}

	/** A close on another thread that opened nothing (Artifact's early return) leaves the holder's handle open until its own close. */
	@Test
	public void aCloseThatOpenedNothingLeavesAnotherThreadsHandleOpen() throws Exception {
		host.start(8000);
		SQLiteDatabase held = DataBaseHelper_v2.userDatabase().getWritableDatabase();

		Thread other = new Thread(new Runnable() {
			@Override
			public void run() {
				// an artikul the player has neither in the inventory nor in the database
				Artifact.artifact_change_cnt_new(1, 999999, 0);
			}
		});
		other.start();
		other.join();

		assertTrue(held.isOpen());
		DataBaseHelper_v2.closeUserDb();
		assertFalse(held.isOpen());
	}

	/** The preloader's load sequence (PreloaderActivity.startLoading) run again. */
	private static void reload() throws Exception {
		NativeManager.reinit();
		DataBaseHelper_v2.initDataBases();
		SQLiteDatabase userDb = DataBaseHelper_v2.userDatabase().getWritableDatabase();
		try {
			StorageManager.init(LiquidStorage.getCurrentActivity(), userDb);
		} finally {
			DataBaseHelper_v2.closeUserDb();
		}
	}
}
