package com.elravo.mmandroid.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.commands.serverlogic.VisitBonus;
import com.elravo.mmandroid.components.MarathonWindow;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.MarathonStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VisitMarathonTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The last marathon visit moved back by the given days, in memory and in the user row. */
	private static void lastVisitDaysAgo(int days) {
		UserStorage.vbTime -= days * 86400L;
		ContentValues cv = new ContentValues();
		cv.put("vb_time", UserStorage.vbTime);
		User.user_save(cv);
	}

	/** The map's load, which checks the visit, and the marathon window's close button. */
	private void visit() throws Exception {
		((MapActivity) host.current).onLoadComplete();
		host.settle(300);
		Dialog window = ShadowDialog.getLatestDialog();
		assertTrue(host.describe(), window instanceof MarathonWindow && window.isShowing());
		window.findViewById(R.id.bttn_cancel).performClick();
		host.settle(300);
	}

	// the visit marathon
	@Test
	public void fiveDailyVisitsInARowGiveTheMarathonPart() throws Exception {
		// a session on this device before this one, as the analytics count them
		RuntimeEnvironment.getApplication().getSharedPreferences("analytics", Context.MODE_PRIVATE).edit().putInt("session_count", 1).commit();
		ProgressSteps.startPastTutorial(host);

		visit();
		assertEquals(1, UserStorage.vbCnt);
		int part = UserStorage.vbArtikulId;
		assertEquals(part, MarathonStorage.visitArtikulId);
		assertEquals(0, InventoryStorage.getItemCnt(part));
		// the same day counts once
		assertNull(VisitBonus.visit_bonus_check());
		// a missed day starts the marathon over
		lastVisitDaysAgo(1);
		assertNotNull(VisitBonus.visit_bonus_check());
		assertEquals(2, UserStorage.vbCnt);
		lastVisitDaysAgo(2);
		assertNotNull(VisitBonus.visit_bonus_check());
		assertEquals(1, UserStorage.vbCnt);

		for (int day = 2; day <= 5; day++) {
			lastVisitDaysAgo(1);
			visit();
			assertEquals(day, UserStorage.vbCnt);
		}
		assertEquals(part, UserStorage.vbArtikulId);
		assertEquals(1, InventoryStorage.getItemCnt(part));
	}
}
