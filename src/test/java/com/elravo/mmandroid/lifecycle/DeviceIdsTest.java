/*
 * These tests check that the ids sent with statistics and server requests stay stable: across a
 * simulated restart, after the game's preferences are wiped while external storage stays mounted,
 * and when the device reports no ANDROID_ID. The ids live in static fields, read and written by
 * reflection. forgetIds nulls them to stand for the end of a process, so the next init or start
 * has to derive them again instead of reusing the ones in memory. Each test forgets the ids before
 * an init; if it didn't, the init would find them already set and the comparison would prove
 * nothing.
 */
package com.elravo.mmandroid.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import com.elravo.mmandroid.net.DeviceUuidFactory;
import com.elravo.mmandroid.net.SystemStatisticManager;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.utils.openUDID.OpenUDID_manager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The device ids the statistics and the server requests carry. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdsTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void theDeviceIdsAreTheSameAtTheNextStart() throws Exception {
		Activity map = host.start(8000);
		// ids() returns the uuid, guid, OpenUDID and odin in that order, so index 1 is the guid
		// and index 2 the OpenUDID.
		List<String> first = ids();

		// Dropping the first map's window, then clearing the ids and the current activity, lets
		// the second Host load afresh as a new process would, rather than bring the old map back.
		map.getWindowManager().removeViewImmediate(map.getWindow().getDecorView());
		forgetIds();
		RestoreSaveTest.endProcess();
		new Host().start(8000);

		// Index 0 passes through String.valueOf and is never null, so these checks cover the guid
		// and the OpenUDID. Without them, two lists of nulls would still pass the equality check.
		assertNotNull(first.get(1));
		assertNotNull(first.get(2));
		assertEquals(first, ids());
	}

	@Test
	public void aReinstalledGameTakesItsIdsBackFromTheSdCard() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The first init runs with storage mounted and this ANDROID_ID, so whatever it writes
		// outside the preferences is there for the second init to find.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c1a2b4d6e7f80");
		// Clears ids left by an earlier test in this JVM, so this init derives them anew from the
		// ANDROID_ID set above.
		forgetIds();
		DeviceUuidFactory.init(app);
		Object uuid = staticField(DeviceUuidFactory.class, "uuid").get(null);
		Object guid = staticField(DeviceUuidFactory.class, "guid").get(null);

		// the game's own data goes with the uninstall; the file on the SD card stays
		app.getSharedPreferences(DeviceUuidFactory.PREFS_FILE, 0).edit().clear().commit();
		// Forgetting again after the preferences are cleared leaves the second init nothing in
		// memory or preferences, only what the first init put elsewhere.
		forgetIds();
		DeviceUuidFactory.init(app);

		assertEquals(uuid, staticField(DeviceUuidFactory.class, "uuid").get(null));
		assertEquals(guid, staticField(DeviceUuidFactory.class, "guid").get(null));
	}

	@Test
	public void aDeviceWithoutAnAndroidIdStillGetsItsIds() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A null ANDROID_ID stands for a device that reports none; the init must still produce a
		// uuid and a guid.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		forgetIds();
		DeviceUuidFactory.init(app);

		assertNotNull(DeviceUuidFactory.getDeviceUuid());
		assertNotNull(staticField(DeviceUuidFactory.class, "guid").get(null));
		// Clears the ids derived without an ANDROID_ID, so later tests in the JVM don't inherit
		// them.
		forgetIds();
	}

	private static List<String> ids() throws Exception {
		return Arrays.asList(String.valueOf(DeviceUuidFactory.getDeviceUuid()), (String) staticField(DeviceUuidFactory.class, "guid").get(null),
				OpenUDID_manager.getOpenUDID(), SystemStatisticManager.getOdin());
	}

	/** What the end of the process takes: the ids the game keeps in memory. */
	private static void forgetIds() throws Exception {
		for (String name : new String[] { "uuid", "guid", "imei", "imsi" })
			staticField(DeviceUuidFactory.class, name).set(null, null);
		staticField(OpenUDID_manager.class, "openUDID").set(null, null);
		// Resetting initialized together with openUDID puts the manager back to its state before
		// any set-up.
		staticField(OpenUDID_manager.class, "initialized").set(null, false);
		staticField(SystemStatisticManager.class, "openUdid").set(null, null);
		staticField(SystemStatisticManager.class, "odin").set(null, null);
	}

	/**
	 * getDeclaredField finds only fields declared on owner itself, not inherited ones, and throws
	 * if the name is absent. setAccessible allows private fields to be read and written. The
	 * callers pass null as the instance because every field they name is static.
	 */
	private static Field staticField(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
