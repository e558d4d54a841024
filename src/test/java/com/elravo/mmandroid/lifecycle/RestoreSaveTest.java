package com.elravo.mmandroid.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.PreloaderActivity;
import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.RestoreWindow;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.net.UserInfoRestore;
import com.elravo.mmandroid.net.WaitDialog;
import com.elravo.mmandroid.testutil.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launch's cloud save, restored at a later launch. */
@RunWith(RobolectricTestRunner.class)
public class RestoreSaveTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void aSaveMadeByOneStartIsRestoredByAnother() throws Exception {
		host.start(8000);
		int savedMoney = UserStorage.getMoney();
		// the player loses money after the launch's save
		User.user_make_payment(1, -savedMoney);

		// the server's restoreWindow action sets the flag and restarts the process
		UserInfoRestore.setRestore(host.current);
		// the process ends: its screen's window goes with it
		host.current.getWindowManager().removeViewImmediate(host.current.getWindow().getDecorView());
		endProcess();
		final Host second = new Host();
		second.start(3000);
		RestoreWindow window = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof RestoreWindow) {
				window = (RestoreWindow) shown;
			}
		}
		ListView list = (ListView) window.findViewById(R.id.restore_list);
		assertEquals(1, list.getAdapter().getCount());
		second.settle(100);
		assertFalse("the list came: the wait window is gone", waitWindowShown());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		second.settle(200);
		// "restore this save?" - yes
		ShadowDialog.getLatestDialog().findViewById(R.id.bttn_ok).performClick();
		second.settleUntil(new Host.Condition() {
			public boolean holds() {
				return second.current instanceof MapActivity && !waitWindowShown();
			}
		}, 30000);

		assertTrue(second.current instanceof MapActivity);
		assertEquals(savedMoney, UserStorage.getMoney());
		assertFalse(waitWindowShown());
	}

	static boolean waitWindowShown() {
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof WaitDialog && shown.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * As in a new process, no game screen is current, so the launcher loads afresh instead of bringing one back.
	 * The statics of an earlier start stay in this JVM (its listeners still reach its map), so the launcher's
	 * check is given a launcher that never opened.
	 */
	public static void endProcess() {
		LiquidStorage.setCurrentActivity(Robolectric.buildActivity(PreloaderActivity.class).get());
	}
}
