package com.elravo.mmandroid.lifecycle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elravo.mmandroid.dlc.BundleInfoStorage;
import com.elravo.mmandroid.testutil.Host;

import gameserver.GameServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's reloadContentPack action makes the device forget the pack it keeps. */
@RunWith(RobolectricTestRunner.class)
public class ReloadContentPackTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void aPackTheServerReloadsIsForgotten() throws Exception {
		host.start(8000);
		final String pack = "Room_005_Attic_all";
		// the device keeps the pack, as a download leaves it
		new BundleInfoStorage(host.current).load(pack, 1);
		assertTrue(new BundleInfoStorage(host.current).isLoaded(pack));

		GameServer.reloadContentPack(pack);
		// one cycle of the statistics timer
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
		// the statistics reply comes on the request thread
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return !new BundleInfoStorage(host.current).isLoaded(pack);
			}
		}, 20000);

		assertFalse(new BundleInfoStorage(host.current).isLoaded(pack));
	}
}
