package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.components.RegisterDialog;
import com.elravo.mmandroid.components.SelectAvatarDialog;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.wall.TextInputWindow;
import com.elravo.mmandroid.wall.WallMessageData;
import com.elravo.mmandroid.wall.WallWindow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WallJobsTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** Jobs 66 and 60: the wall lists what another player wrote there, and a message the player posts is added to it on the server. */
	@Test
	public void theWallListsAnotherPlayersMessageAndTakesTheOwnersPost() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		final int me = UserStorage.socialInfoId;
		final GiftsJobsTest.Device other = new GiftsJobsTest.Device(host);
		other.register("Bob");
		final JSONObject[] reply = new JSONObject[1];
		other.run(new Runnable() {
			public void run() {
				NetworkProtocol.wallMessagePost(me, "hello from Bob", other.keep(reply));
			}
		});
		other.await(reply);

		map.findViewById(R.id.button_wall).performClick();
		host.settle(200);
		Dialog register = ShadowDialog.getLatestDialog();
		assertTrue(register instanceof RegisterDialog);
		((EditText) register.findViewById(R.id.register_input_player)).setText("Anna");
		register.findViewById(R.id.bttn_ok).performClick();
		SelectAvatarDialog avatars = null;
		for (int spent = 0; spent < 3000 && (avatars = GiftsJobsTest.shown(SelectAvatarDialog.class)) == null; spent += 50)
			host.settle(50);
		avatars.findViewById(R.id.avatar_3).performClick();
		avatars.findViewById(R.id.bttn_ok).performClick();
		WallWindow wall = null;
		for (int spent = 0; spent < 3000 && (wall = GiftsJobsTest.shown(WallWindow.class)) == null; spent += 50)
			host.settle(50);
		ListView list = (ListView) wall.findViewById(R.id.message_list);
		for (int spent = 0; spent < 3000 && list.getAdapter().getCount() == 0; spent += 50)
			host.settle(50);
		assertEquals(1, list.getAdapter().getCount());
		WallMessageData bobs = (WallMessageData) list.getAdapter().getItem(0);
		assertEquals("hello from Bob", bobs.text);
		assertEquals("Bob", bobs.userNick);

		wall.findViewById(R.id.bttn_post).performClick();
		host.settle(200);
		TextInputWindow input = GiftsJobsTest.shown(TextInputWindow.class);
		((EditText) input.findViewById(R.id.text_input)).setText("thanks Bob");
		input.findViewById(R.id.bttn_blue).performClick();
		for (int spent = 0; spent < 3000 && list.getAdapter().getCount() < 2; spent += 50)
			host.settle(50);
		assertEquals(2, list.getAdapter().getCount());
		WallMessageData mine = (WallMessageData) list.getAdapter().getItem(0);
		assertEquals("thanks Bob", mine.text);
		assertEquals(me, mine.uid);
		assertEquals("Anna", mine.userNick);
		assertEquals("the chosen avatar is the one the server shows", UserStorage.getSocialInfo().avatar, String.valueOf(mine.avatarId));

		// the owner's Delete on the first row, touched at its centre, takes the message off; Back closes the wall
		host.layOut(wall);
		touchAtCentre(wall, list.getChildAt(0).findViewById(R.id.delete));
		for (int spent = 0; spent < 3000 && list.getAdapter().getCount() > 1; spent += 50)
			host.settle(50);
		assertEquals("thanks Bob deleted", 1, list.getAdapter().getCount());
		wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.settle(100);
		assertFalse(wall.isShowing());
	}

	/** A finger down and up on the window where the centre of the view shows. */
	public static void touchAtCentre(Dialog window, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

}
