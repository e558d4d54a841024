/*
 * This test reads GIStat's private static requestStorage queue by reflection. A pause must add
 * exactly one request to it, and a resume must empty it within about five seconds.
 */
package com.elravo.mmandroid.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;

import com.elravo.gistat2.GIStat;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Queue;

/** The analytics session, queued for GIStat and delivered (the map's first start in this JVM). */
@RunWith(RobolectricTestRunner.class)
public class GIStatQueueTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void theGameSessionGoesIntoGIStatsQueueAtAPauseAndIsSentAtTheResume() throws Exception {
		Activity map = host.start(8000);
		Field storage = GIStat.class.getDeclaredField("requestStorage");
		storage.setAccessible(true);
		Queue<?> queue = (Queue<?>) storage.get(null);
		// The count taken here is the baseline, so requests already queued in this JVM don't upset
		// the +1 check.
		int queued = queue.size();

		new Instrumentation().callActivityOnPause(map);
		assertEquals(queued + 1, queue.size());

		new Instrumentation().callActivityOnResume(map);
		// The loop polls up to 100 times at 50 ms, about 5 s in all, and stops as soon as the
		// queue is empty. The queue empties apart from this thread, so the test waits instead of
		// checking straight away.
		for (int i = 0; i < 100 && !queue.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertTrue(queue.isEmpty());
	}
}
