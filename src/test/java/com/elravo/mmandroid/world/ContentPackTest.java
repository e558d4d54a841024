/*
 * Opens the pack event's download window, downloads the attic pack and waits until the bundle
 * storage reports it loaded. It then checks the unpacked image and that nothing is left to
 * download. After that it records an older version of the pack and starts a second Host, whose
 * start has to drop the pack from the loaded ones.
 */
package com.elravo.mmandroid.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elravo.mmandroid.world.WorldSteps.*;

import com.elravo.mmandroid.PreloaderActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.EventMessageDownloadWindow;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.dlc.BundleInfoStorage;
import com.elravo.mmandroid.dlc.ContentManager;
import com.elravo.mmandroid.testutil.Host;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentPackTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The pack event's "download" fetches the pack from the content host, unpacks it and marks it loaded; a pack changed on the server is loaded again. */
	@Test
	public void aDownloadedPackIsUnpackedAndMarkedLoaded() throws Exception {
		startPastTheTutorial(host);
		String pack = "Room_005_Attic_all";
		// Before the download, the attic pack is among the content still to fetch.
		assertTrue(ContentManager.isAnythingToDownload());

		// Event 13 is opened directly rather than from a tap on the map.
		EventMessageWindow.createAndOpenActionWindow(host.current, EventMessageData.EventMessageStorage.get().getData(13));
		host.settle(300);
		EventMessageDownloadWindow window = shown(EventMessageDownloadWindow.class);
		assertTrue("the pack event opens its download window", window != null);
		window.findViewById(R.id.buy_button).performClick();
		// The loop settles in 100 ms steps for up to 5000 ms and ends as soon as the pack is
		// marked loaded.
		for (int spent = 0; spent < 5000 && !new BundleInfoStorage(host.current).isLoaded(pack); spent += 100)
			host.settle(100);
		// The extra settle gives the window time to update its text after the load.
		host.settle(300);

		assertTrue(new BundleInfoStorage(host.current).isLoaded(pack));
		// The unpacked image is expected under the asset dir at gfx/rooms/<pack>/<pack>_.png.
		assertTrue(new File(ContentManager.getAssetDir(host.current) + "gfx/rooms/" + pack + "/" + pack + "_.png").isFile());
		assertEquals("The attic pictures are ready.", text(window, R.id.action_text));
		assertFalse(ContentManager.isAnythingToDownload());

		// the device keeps an older version of the pack: the next start finds its size changed on the server and forgets it
		new BundleInfoStorage(host.current).load(pack, 1);
		// The first activity's window is taken off the window manager before a second Host starts
		// on a fresh preloader activity.
		host.current.getWindowManager().removeViewImmediate(host.current.getWindow().getDecorView());
		LiquidStorage.setCurrentActivity(Robolectric.buildActivity(PreloaderActivity.class).get());
		// The second Host starts with 3000 of settling; tearDown still stops only the first one.
		Host next = new Host();
		next.start(3000);
		assertFalse(new BundleInfoStorage(next.current).isLoaded(pack));
		// With the pack forgotten, there is again something to download.
		assertTrue(ContentManager.isAnythingToDownload());
	}
}
