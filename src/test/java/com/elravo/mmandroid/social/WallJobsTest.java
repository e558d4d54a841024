package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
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
import com.elravo.mmandroid.world.WorldSteps;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WallJobsTest {

	/**
	 * Each test gets its own Host; the server it starts is stopped in tearDown.
	 */
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** The wall lists what another player wrote there, and a message the player posts is added to it on the server. */
	@Test
	public void theWallListsAnotherPlayersMessageAndTakesTheOwnersPost() throws Exception {
		Activity map = GiftsJobsTest.startPastTutorial(host);
		// The player's own id, read after the start: Bob's post is addressed to it, and the
		// player's own post is later checked to carry it.
		final int me = UserStorage.socialInfoId;
		final GiftsJobsTest.Device other = new GiftsJobsTest.Device(host);
		other.register("Bob");
		// A one-slot holder handed to Bob's request and awaited below, so the wall is opened only
		// after that request has been answered.
		final JSONObject[] reply = new JSONObject[1];
		other.run(new Runnable() {
			public void run() {
				NetworkProtocol.wallMessagePost(me, "hello from Bob", other.keep(reply));
			}
		});
		other.await(reply);

		// The first open of the wall asks for a nickname, then an avatar, before the wall itself
		// shows.
		map.findViewById(R.id.button_wall).performClick();
		host.settle(200);
		Dialog register = ShadowDialog.getLatestDialog();
		assertTrue(register instanceof RegisterDialog);
		((EditText) register.findViewById(R.id.register_input_player)).setText("Anna");
		register.findViewById(R.id.bttn_ok).performClick();
		SelectAvatarDialog avatars = WorldSteps.awaitShown(host, SelectAvatarDialog.class);
		avatars.findViewById(R.id.avatar_3).performClick();
		avatars.findViewById(R.id.bttn_ok).performClick();
		WallWindow wall = WorldSteps.awaitShown(host, WallWindow.class);
		ListView list = (ListView) wall.findViewById(R.id.message_list);
		awaitMessages(list, 1);
		assertEquals(1, list.getAdapter().getCount());
		WallMessageData bobs = (WallMessageData) list.getAdapter().getItem(0);
		assertEquals("hello from Bob", bobs.text);
		assertEquals("Bob", bobs.userNick);

		wall.findViewById(R.id.bttn_post).performClick();
		host.settle(200);
		TextInputWindow input = GiftsJobsTest.shown(TextInputWindow.class);
		((EditText) input.findViewById(R.id.text_input)).setText("thanks Bob");
		input.findViewById(R.id.bttn_blue).performClick();
		awaitMessages(list, 2);
		assertEquals(2, list.getAdapter().getCount());
		// The reply is read at index 0, ahead of Bob's older message.
		WallMessageData mine = (WallMessageData) list.getAdapter().getItem(0);
		assertEquals("thanks Bob", mine.text);
		assertEquals(me, mine.uid);
		assertEquals("Anna", mine.userNick);
		// The avatar is a string in the stored profile but a number on the message, hence the
		// conversion before comparing.
		assertEquals("the chosen avatar is the one the server shows", UserStorage.getSocialInfo().avatar, String.valueOf(mine.avatarId));

		// the owner's Delete on the first row, touched at its centre, takes the message off; Back closes the wall
		WorldSteps.touchAtCentre(host, wall, list.getChildAt(0).findViewById(R.id.delete));
		awaitMessages(list, 1);
		assertEquals("thanks Bob deleted", 1, list.getAdapter().getCount());
		WorldSteps.back(host, wall);
		assertFalse(wall.isShowing());
	}

	/** Waits for the wall to list so many messages, as it does on the server's answer, on the game's thread. */
	private void awaitMessages(final ListView list, final int count) throws Exception {
		// settleUntil runs the looper in 50 ms steps for up to 20 s; on timeout it just returns,
		// and the caller's count assertion then fails.
		host.settleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return list.getAdapter().getCount() == count;
			}
		}, 20000);
	}

}
