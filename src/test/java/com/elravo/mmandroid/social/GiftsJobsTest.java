/*
 * Checks receiving and sending gifts, and holds helpers that the other social tests share. A
 * Device sends requests under a second device id, so one program run can also act as another
 * registered player. The test has such a player send a gift, registers from the gifts window and
 * finds the gift listed. It then sends a coin-priced gift to a friend, first with no coins and
 * then with enough. startPastTutorial, registerAs and shown are also used by the ask, Facebook and
 * friends tests.
 */
package com.elravo.mmandroid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.FriendsGiftWindow;
import com.elravo.mmandroid.components.GiftsWindow;
import com.elravo.mmandroid.components.NeedMoneyWindow;
import com.elravo.mmandroid.components.RegisterDialog;
import com.elravo.mmandroid.components.SelectAvatarDialog;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.GiftData;
import com.elravo.mmandroid.data.GiftSendsData;
import com.elravo.mmandroid.data.GiftStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.net.DeviceUuidFactory;
import com.elravo.mmandroid.net.IHTTPCallback;
import com.elravo.mmandroid.net.NetworkProtocol;
import com.elravo.mmandroid.testutil.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GiftsJobsTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** A gift another registered player sends is listed in the player's gifts window, opened after registering from it; a gift sold for coins is sent to a friend and its price taken. */
	@Test
	public void aGiftFromASecondPlayerIsListedInTheGiftsWindowAfterRegistering() throws Exception {
		Activity map = startPastTutorial(host);
		int me = UserStorage.socialInfoId;
		assertTrue("the first start registers the player", me > 0);
		// The first entry of the sendable gift list serves as the gift item.
		final int code = GiftStorage.giftSendList.get(0);
		Device other = new Device(host);
		int friend = other.register("Bob");
		// The same holder serves both giftAdd and giftCommit; await clears it after each reply, so
		// the second wait does not return the first reply at once.
		final JSONObject[] added = new JSONObject[1];
		other.run(new Runnable() {
			public void run() {
				NetworkProtocol.giftAdd(me, String.valueOf(code), true, other.keep(added));
			}
		});
		// giftAdd replies with the gift's id, which giftCommit needs.
		final int giftId = other.await(added).getInt("id");
		other.run(new Runnable() {
			public void run() {
				NetworkProtocol.giftCommit(new int[] { giftId }, true, other.keep(added));
			}
		});
		other.await(added);

		// Before registration the gifts button shows the register window; the gifts window opens
		// after it.
		map.findViewById(R.id.button_gifts).performClick();
		host.settle(200);
		Dialog register = ShadowDialog.getLatestDialog();
		assertTrue(register instanceof RegisterDialog);
		((EditText) register.findViewById(R.id.register_input_player)).setText("Anna");
		register.findViewById(R.id.bttn_ok).performClick();
		host.settle(1000);

		assertEquals("Anna", UserStorage.getSocialInfo().nickname);
		assertEquals(me, UserStorage.getSocialInfo().id);
		GiftsWindow gifts = null;
		// Keeps the last showing GiftsWindow, which is the one just opened.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof GiftsWindow && d.isShowing())
				gifts = (GiftsWindow) d;
		assertTrue("the gifts window opens once registered", gifts != null);
		gifts.findViewById(R.id.gifts_tab_1).performClick();
		host.settle(100);
		GridView grid = (GridView) gifts.findViewById(R.id.gifts_grid);
		assertEquals(1, grid.getAdapter().getCount());
		GiftData gift = (GiftData) grid.getAdapter().getItem(0);
		assertEquals(friend, gift.fromUserId);
		assertEquals(code, gift.artikulId);
		assertEquals("1", ((TextView) gifts.findViewById(R.id.gifts_text_counter)).getText().toString());

		// a gift sold for coins, sent from the Send tab to a friend picked in the chooser, takes its price
		gifts.findViewById(R.id.bttn_close).performClick();
		final int carl = VisitJobsTest.befriend(host, "Carl");
		VisitJobsTest.awaitFriendsListed(host, map);
		map.findViewById(R.id.button_gifts).performClick();
		gifts = VisitJobsTest.awaitShown(host, GiftsWindow.class);
		gifts.findViewById(R.id.gifts_tab_2).performClick();
		grid = (GridView) gifts.findViewById(R.id.gifts_grid);
		int cell = 0;
		// Scans the cells for the first whose giftPriceType is 1, the coin-priced gift this part
		// needs.
		while (ArtikulStorage.getArtikul((Integer) grid.getAdapter().getItem(cell)).giftPriceType != 1)
			cell++;
		ArtikulData paid = ArtikulStorage.getArtikul((Integer) grid.getAdapter().getItem(cell));
		// a send refused for want of coins leaves no friend behind: the next Give asks for one again
		final int own = UserStorage.getMoney();
		// Both calls bring the balance down to zero, so the send below is refused for want of
		// coins.
		User.user_make_payment(1, -own);
		UserStorage.setMoney(0);
		// The number of dialog layers before the attempt; waiting for it to come back means every
		// window the refused send opened has closed before Give is pressed again.
		final int layers = DialogManager.getInstance().getLayers().size();
		grid.getAdapter().getView(cell, null, grid).findViewById(R.id.giftitem_button_send).performClick();
		GridView chooser = (GridView) VisitJobsTest.awaitShown(host, FriendsGiftWindow.class).findViewById(R.id.friends_grid);
		chooser.getAdapter().getView(0, null, chooser).findViewById(R.id.avatar).performClick();
		VisitJobsTest.awaitShown(host, NeedMoneyWindow.class).findViewById(R.id.bttn_cancel).performClick();
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return DialogManager.getInstance().getLayers().size() == layers;
			}
		}, 5000);
		// A second Give must open the chooser again, which shows that no friend was kept from the
		// refused attempt.
		grid.getAdapter().getView(cell, null, grid).findViewById(R.id.giftitem_button_send).performClick();
		FriendsGiftWindow asked = VisitJobsTest.awaitShown(host, FriendsGiftWindow.class);
		assertTrue("the next Give opens the friend chooser", asked != null);
		// Puts back the earlier balance plus 100, through the same two calls, before the friend is
		// picked.
		User.user_make_payment(1, own + 100);
		UserStorage.setMoney(own + 100);
		final int money = UserStorage.getMoney();
		final int sends = GiftStorage.giftSendsList.size();
		chooser = (GridView) asked.findViewById(R.id.friends_grid);
		chooser.getAdapter().getView(0, null, chooser).findViewById(R.id.avatar).performClick();
		// Waits up to 10000 ms for both the charge and the new send record, since either could
		// arrive first.
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return UserStorage.getMoney() != money && GiftStorage.giftSendsList.size() > sends;
			}
		}, 10000);
		// Both checks expect a loss of exactly the price: with 1100 coins and a price of 30, each
		// ends at 1070.
		assertEquals(money - paid.giftPrice, UserStorage.getMoney());
		assertEquals(money - paid.giftPrice, SocialPostJobsTest.stored("money"));
		GiftSendsData sent = GiftStorage.giftSendsList.get(GiftStorage.giftSendsList.size() - 1);
		assertEquals(carl, sent.toUserId);
		assertEquals((int) paid.id, sent.artikulId);
	}

	/**
	 * Starts the program and ends the tutorial. The current step's view is removed first, then the
	 * status is set to -1 and the tutor restarted, leaving the map free to use.
	 */
	public static Activity startPastTutorial(Host host) throws Exception {
		Activity map = host.start(8000);
		TutorialManager.getInstance().getCurrentStep().removeTutorailView();
		TutorialManager.getInstance().setStatus(-1);
		TutorialManager.getInstance().restartTutor();
		host.settle(100);
		return map;
	}

	/** A second device: its requests are made the way the program makes them, under another device id. */
	public static class Device {
		final Host host;
		/**
		 * Each Device gets a random id, so each second player differs from the program's own id
		 * and from other Devices.
		 */
		final UUID uuid = UUID.randomUUID();

		public Device(Host host) {
			this.host = host;
		}

		/**
		 * Swaps DeviceUuidFactory's static uuid for this device's id while the request runs. The
		 * finally block puts the program's own id back even if the request throws. Only what the
		 * request reads before it returns sees the swapped id, so each request must be issued
		 * inside run.
		 */
		public void run(Runnable request) throws Exception {
			Field field = DeviceUuidFactory.class.getDeclaredField("uuid");
			field.setAccessible(true);
			Object own = field.get(null);
			field.set(null, uuid);
			try {
				request.run();
			} finally {
				field.set(null, own);
			}
		}

		/** Runs the program until the reply is in. */
		public JSONObject await(JSONObject[] reply) throws Exception {
			// Settles in 50 ms steps for at most 5000 ms; if no reply came in that time, got is
			// null.
			for (int spent = 0; reply[0] == null && spent < 5000; spent += 50)
				host.settle(50);
			JSONObject got = reply[0];
			// Clearing the slot lets the same holder wait for a later reply.
			reply[0] = null;
			return got;
		}

		public IHTTPCallback keep(final JSONObject[] into) {
			return new IHTTPCallback() {
				public void httpCallback(HashMap<String, Object> response) {
					// A reply whose response is not a JSON object is kept as an empty object, so
					// await still sees that the reply came.
					into[0] = response.get("response") instanceof JSONObject ? (JSONObject) response.get("response") : new JSONObject();
				}
			};
		}

		public int register(final String nick) throws Exception {
			final JSONObject[] reply = new JSONObject[1];
			run(new Runnable() {
				public void run() {
					NetworkProtocol.register(nick, nick, "1", 1, keep(reply));
				}
			});
			// The new player's id is the uid field of the reply.
			return await(reply).getInt("uid");
		}
	}
	/** Fills in the register window the program shows before its first social window, then keeps the offered avatar. */
	static void registerAs(Host host, String name) throws Exception {
		RegisterDialog register = shown(RegisterDialog.class);
		assertTrue(host.describe(), register != null);
		((EditText) register.findViewById(R.id.register_input_player)).setText(name);
		register.findViewById(R.id.bttn_ok).performClick();
		// The avatar dialog follows the register one; this polls up to 3000 ms for it, then
		// accepts the offered avatar.
		SelectAvatarDialog avatars = null;
		for (int spent = 0; spent < 3000 && (avatars = shown(SelectAvatarDialog.class)) == null; spent += 50)
			host.settle(50);
		avatars.findViewById(R.id.bttn_ok).performClick();
		host.settle(100);
	}

	@SuppressWarnings("unchecked")
	static <T extends Dialog> T shown(Class<T> type) {
		// Walks every dialog ever shown and keeps the last one that matches the type and is still
		// showing; null if there is none.
		T found = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (type.isInstance(d) && d.isShowing())
				found = (T) d;
		return found;
	}
}
