package com.elravo.mmandroid.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elravo.mmandroid.MapActivity;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.net.UserInfoDumper;
import com.elravo.mmandroid.net.UserInfoRestore;
import com.elravo.mmandroid.testutil.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Data mode: a save the server pushes is restored at the next launch. Alone in its class: it ends a process, as RestoreSaveTest does. */
@RunWith(RobolectricTestRunner.class)
public class RestorePushedSaveTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void aSaveTheServerPushesIsRestoredAtTheNextLaunchAndThePlayerIsTold() throws Exception {
		host.start(8000);
		int savedMoney = UserStorage.getMoney();
		JSONObject pushed = new JSONObject().put("ver", "5").put("save", new UserInfoDumper().dumpInfo(true, true));
		User.user_make_payment(1, -savedMoney);

		Host second = restartWith(host, pushed);

		assertTrue(second.current instanceof MapActivity);
		assertEquals(savedMoney, UserStorage.getMoney());
		assertTrue(second.describe(), second.describe().contains("Restore user data sucess"));
	}

	/** The server's restoreFullSave action keeps its save and restarts the process: the game starts again with it. */
	static Host restartWith(Host host, JSONObject pushed) throws Exception {
		UserInfoRestore.setRestoreWithData(host.current, pushed);
		host.current.getWindowManager().removeViewImmediate(host.current.getWindow().getDecorView());
		RestoreSaveTest.endProcess();
		Host second = new Host();
		second.start(8000);
		return second;
	}
}
