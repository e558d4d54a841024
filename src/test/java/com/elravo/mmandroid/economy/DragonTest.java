package com.elravo.mmandroid.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.dragon.DragonManager;
import com.elravo.mmandroid.managers.dragon.DragonWindow;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.world.WorldSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dragon, bought, is at its diamonds; "Take" pays the diamonds the server's dragon offer names; the progress toward the next gift shows only then. */
@RunWith(RobolectricTestRunner.class)
public class DragonTest {

	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
		StoreJobsTest.endProcess();
	}

	@Test
	public void theBoughtDragonPaysTheDiamondsItsOfferNames() throws Exception {
		Activity map = StoreJobsTest.offersIn(host, 1);
		WorldSteps.tap(host, "dragon_treas");
		Dialog offer = StoreJobsTest.shown(DragonWindow.class);
		// the progress toward the next gift shows only while the dragon waits for it
		assertFalse(offer.findViewById(R.id.dragon_progressbar).isShown());
		offer.findViewById(R.id.dragon_buy_btn).performClick();
		StoreJobsTest.backUnpaid(host, map);
		// the store's purchase, verified, reaches the game as a paid one does
		InAppPurchaseManager.getInstance().giveBonusFromInAppPurchase("com.elravo.mmandroid.dragon");
		host.settle(500);
		assertEquals(DragonManager.LEVEL_DROP_DIAMONDS, DragonManager.get().getDragonLevel());

		int named = DragonManager.get().getInAppDragon().currencyValue;
		assertTrue("the dragon offer names its diamonds", named > 0);
		int diamonds = UserStorage.getRealMoney();
		MapDropItemManager.removeAllDrop();
		WorldSteps.tap(host, "dragon_treas");
		Dialog dragon = StoreJobsTest.shown(DragonWindow.class);
		assertEquals("Take", ((TextView) dragon.findViewById(R.id.dragon_buy_btn)).getText().toString());
		dragon.findViewById(R.id.dragon_buy_btn).performClick();
		host.settle(500);
		// the diamonds drop on the map, and the player picks them up
		MapDropItemManager.takeAllDrop();
		host.settle(300);

		assertEquals(diamonds + named, UserStorage.getRealMoney());
		assertEquals(DragonManager.LEVEL_TIMER, DragonManager.get().getDragonLevel());
		WorldSteps.tap(host, "dragon_treas");
		assertTrue(StoreJobsTest.shown(DragonWindow.class).findViewById(R.id.dragon_progressbar).isShown());
	}
}
