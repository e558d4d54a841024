/*
 * This test starts the preloader directly on a prepared device that has no expansion file. It
 * checks that the preloader is still the current screen after a second and shows the no-graphics
 * text. It then lays the file, reports a completed download to the preloader, and waits up to
 * 60000 ms for the map to become current.
 */
package com.elravo.mmandroid.lifecycle;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.PreloaderActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.testutil.Host;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A first start without the expansion file. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloadTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void withoutTheExpansionFileThePreloaderSaysSoAndLoadsOnceTheDownloadCompletes() throws Exception {
		Application app = host.prepareDevice();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, PreloaderActivity.class);
		PreloaderActivity preloader = Robolectric.buildActivity(PreloaderActivity.class, launch).setup().get();
		// The activity is built by hand rather than through host.start, so host.current is set
		// here; settle and describe work from it.
		host.current = preloader;
		host.settle(1000);

		// The same preloader is still current, so without the file the launch has not moved on to
		// the map.
		assertSame(preloader, host.current);
		assertTrue(host.describe(), host.describe().contains(app.getString(R.string.no_graphics_text)));

		// The file is laid before the completed state is reported, so the loading that follows the
		// download finds it.
		Host.layExpansionFile(app);
		preloader.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return host.current instanceof MapActivity;
			}
		}, 60000);

		assertTrue(host.current instanceof MapActivity);
	}
}
