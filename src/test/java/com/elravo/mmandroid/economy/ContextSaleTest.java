package com.elravo.mmandroid.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.User;
import com.elravo.mmandroid.components.OpenRoomWindow;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.contextsale.ContextSaleWindow;
import com.elravo.mmandroid.managers.contextsale.InstrumentUseStorage;
import com.elravo.mmandroid.map.MapScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A room card offers the player's most used instrument as a pack for diamonds; buying it pays and gives the pack. */
@RunWith(RobolectricTestRunner.class)
public class ContextSaleTest extends MapScreenTest {

	private static final int LIVING_ROOM = 1;

	@Test
	public void theRoomCardOffersACompassPackThatDiamondsBuyOncePerPeriod() throws Exception {
		startPastTutorial();
		host.settle(500);
		for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			d.dismiss();
		}
		UserStorage.setLevel(6);
		InstrumentUseStorage.get().instrumentUsed(4950);
		User.user_make_payment(2, 20);
		UserStorage.setRealMoneyPurchased(UserStorage.getRealMoney() + 20);
		int diamonds = UserStorage.getRealMoney();
		int compasses = StoreJobsTest.compasses();

		tapRoom(LIVING_ROOM);
		Dialog sale = StoreJobsTest.shown(ContextSaleWindow.class);
		StoreJobsTest.shown(OpenRoomWindow.class);
		String texts = StoreJobsTest.texts(sale.getWindow().getDecorView());
		assertTrue(texts, texts.contains("3 compasses") && texts.contains("for 5"));
		sale.findViewById(R.id.inapp_wnd_btn).performClick();
		host.settle(500);
		assertEquals(diamonds - 5, UserStorage.getRealMoney());
		assertEquals(compasses + 3, StoreJobsTest.compasses());
		assertTrue(!sale.isShowing());

		// the same card again within the offer's period offers nothing
		StoreJobsTest.shown(OpenRoomWindow.class).dismiss();
		host.settle(300);
		tapRoom(LIVING_ROOM);
		StoreJobsTest.shown(OpenRoomWindow.class);
		for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			assertTrue(!(d instanceof ContextSaleWindow) || d == sale);
		}

		// the least used instrument's offer waits on its own show time, not on the most used one's:
		// once every other instrument is used more, the card offers the compass again
		StoreJobsTest.shown(OpenRoomWindow.class).dismiss();
		host.settle(300);
		for (ArtikulData instrument : ArtikulStorage.get().listByIndex(ArtikulStorage.INDEX_TYPE_ID, ArtikulStorage.ARTIFACT_TYPE_BONUS)) {
			if (instrument.pktArtikulId == 0 && !instrument.isCellar() && instrument.id != 4950) {
				InstrumentUseStorage.get().instrumentUsed(instrument.id);
				InstrumentUseStorage.get().instrumentUsed(instrument.id);
			}
		}
		tapRoom(LIVING_ROOM);
		StoreJobsTest.shown(OpenRoomWindow.class);
		Dialog again = StoreJobsTest.shown(ContextSaleWindow.class);
		assertTrue(again != sale);
		texts = StoreJobsTest.texts(again.getWindow().getDecorView());
		assertTrue(texts, texts.contains("3 compasses") && texts.contains("for 5"));
	}
}
