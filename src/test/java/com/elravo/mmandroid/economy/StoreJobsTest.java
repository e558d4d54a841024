package com.elravo.mmandroid.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.billing.api3.BillingManager;
import com.elravo.mmandroid.billing.api3.PurchaseData;
import com.elravo.mmandroid.billing.api3.PurchaseStorage;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseManager;
import com.elravo.mmandroid.billing.inapp.InAppPurchaseWindow;
import com.elravo.mmandroid.billing.subscription.SubscriptionManager;
import com.elravo.mmandroid.commands.BaseCommand;
import com.elravo.mmandroid.components.AmuletPanelItem;
import com.elravo.mmandroid.components.BankWindow;
import com.elravo.mmandroid.components.BonusItemInfoDialog;
import com.elravo.mmandroid.components.BuyItemWindow;
import com.elravo.mmandroid.components.EventMessageWindow;
import com.elravo.mmandroid.components.InventoryWindow;
import com.elravo.mmandroid.components.MessageBox;
import com.elravo.mmandroid.components.MiniStoreWindow;
import com.elravo.mmandroid.components.MinistoreItem;
import com.elravo.mmandroid.components.NeedMoneyWindow;
import com.elravo.mmandroid.components.RegisterDialog;
import com.elravo.mmandroid.components.StoreItem;
import com.elravo.mmandroid.components.StoreWindow;
import com.elravo.mmandroid.components.tutorial.TutorialManager;
import com.elravo.mmandroid.commands.serverlogic.Artifact;
import com.elravo.mmandroid.data.EventMessageData;
import com.elravo.mmandroid.data.InventoryCollection;
import com.elravo.mmandroid.data.InventoryData;
import com.elravo.mmandroid.data.InventoryStorage;
import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.data.UserStorage;
import com.elravo.mmandroid.data.events.GameEvents;
import com.elravo.mmandroid.db.DataBaseHelper_v2;
import com.elravo.mmandroid.initializers.InitAmuletPanel;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.managers.MapDropItemManager;
import com.elravo.mmandroid.managers.chestkey.ChestKeyInfoWindow;
import com.elravo.mmandroid.managers.dragon.DragonManager;
import com.elravo.mmandroid.managers.dragon.DragonWindow;
import com.elravo.mmandroid.progress.ProgressSteps;
import com.elravo.mmandroid.testutil.Host;
import com.elravo.mmandroid.ui.widgets.ItemSlider;
import com.elravo.mmandroid.ui.widgets.ItemTabView;
import com.elravo.mmandroid.world.WorldSteps;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

	private static final int COMPASS = 4950;
	private static final int STOPWATCH = 6457;
	private static final int TEA = 301;

	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
		endProcess();
	}

	/** A bank pack credits gold, the store sells a compass for it, the next start reads the rest back. */
	@Test
	public void aCompassBoughtInTheStoreCostsItsPriceAndTheMoneyLeftIsReadOnTheNextStart() throws Exception {
		Activity map = host.start(8000);
		skipTutorial();

		Dialog bank = openBank(map);
		int compasses = compasses();
		BankWindow.purchase(purchase("com.elravo.mmandroid.coins0"));
		host.settle(300);
		assertEquals(990, UserStorage.getMoney());
		bank.dismiss();
		host.settle(300);

		Dialog store = openStore(map, ItemTabView.ItemTab.TOOLS);
		StoreItem compass = storeItem(store, "Compass");
		assertNotNull(host.describe(), compass);
		assertTrue(texts(compass).contains("20"));

		press(compass.findViewById(R.id.buy_bttn));
		host.settle(300);
		Dialog buy = shown(BonusItemInfoDialog.class);
		assertTrue(texts(buy.getWindow().getDecorView()).contains("Buy for 20"));
		press(buy.findViewById(R.id.bttn_ok));
		host.settle(1000);

		assertEquals(970, UserStorage.getMoney());
		assertEquals(compasses + 1, compasses());

		host.stop();
		endProcess();
		Host again = new Host();
		assertTrue(again.start(8000) != map);
		again.stop();
		assertEquals(970, UserStorage.getMoney());
		assertEquals(compasses + 1, compasses());
	}

	/** A purchase short of gold asks to go to the bank, which opens. */
	@Test
	public void buyingWithoutGoldLeadsToTheBank() throws Exception {
		Activity map = host.start(8000);
		skipTutorial();
		host.settle(300);
		int compasses = compasses();

		Dialog store = openStore(map, ItemTabView.ItemTab.TOOLS);
		press(storeItem(store, "Compass").findViewById(R.id.buy_bttn));
		host.settle(300);
		press(shown(BonusItemInfoDialog.class).findViewById(R.id.bttn_ok));
		host.settle(500);

		Dialog need = shown(NeedMoneyWindow.class);
		assertTrue(texts(need.getWindow().getDecorView()).contains("Not enough money."));
		assertEquals(0, UserStorage.getMoney());
		assertEquals(compasses, compasses());

		need.findViewById(R.id.bttn_ok).performClick();
		host.settle(1500);
		shown(BankWindow.class);
	}

	/** The stopwatch, sold for 3 diamonds, its Buy pressed three times before the first purchase shows, is bought as often as the player's 6 diamonds pay for, and the third asks for diamonds. */
	@Test
	public void buyPressedAgainBeforeThePurchaseShowsSpendsOnlyTheDiamondsThePlayerHas() throws Exception {
		Activity map = host.start(8000);
		skipTutorial();
		UserStorage.doAddMoney(2, 6 - UserStorage.getRealMoney());
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return UserStorage.getRealMoney() == 6;
			}
		}, 5000);

		Dialog store = openStore(map, ItemTabView.ItemTab.TOOLS);
		final int stopwatches = InventoryStorage.getItemCnt(STOPWATCH);
		press(storeItem(store, "Stopwatch").findViewById(R.id.buy_bttn));
		host.settle(300);
		View buy = shown(BonusItemInfoDialog.class).findViewById(R.id.bttn_ok);
		press(buy);
		press(buy);
		press(buy);
		// the game's worker takes all three before the screen's thread gets to show the first
		Field worker = BaseCommand.class.getDeclaredField("executor");
		worker.setAccessible(true);
		((ExecutorService) worker.get(null)).submit(new Runnable() {
			public void run() {
			}
		}).get(10, TimeUnit.SECONDS);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				for (Dialog dialog : ShadowDialog.getShownDialogs())
					if (dialog instanceof NeedMoneyWindow && dialog.isShowing())
						return true;
				return InventoryStorage.getItemCnt(STOPWATCH) == stopwatches + 3;
			}
		}, 20000);

		assertEquals(stopwatches + 2, InventoryStorage.getItemCnt(STOPWATCH));
		assertEquals(0, UserStorage.getRealMoney());
		shown(NeedMoneyWindow.class);
	}

	/** The coins open the bank with the store's prices of its packs; the player backs out of a pack's purchase, which adds nothing. */
	@Test
	public void theCoinsOpenTheBankWhosePackThePlayerLeavesUnpaid() throws Exception {
		final Activity map = host.start(8000);
		skipTutorial();
		host.settle(300);
		int money = UserStorage.getMoney();

		Dialog bank = openBank(map);
		assertTrue(texts(bank.getWindow().getDecorView()).contains("$0.99"));
		ArrayList<View> buttons = new ArrayList<View>();
		BillingSignatureTest.collect(bank.getWindow().getDecorView(), buttons);
		buttons.get(0).performClick();
		backUnpaid(host, map);
		assertEquals(money, UserStorage.getMoney());
	}

	/** The bank from the coins closes by the device's Back key, and again by a touch on its Close, on the start's screen. */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void theBankClosesByBackAndByItsClose() throws Exception {
		Activity map = host.start(8000);
		skipTutorial();
		host.settle(300);
		Dialog bank = openBank(map);
		WorldSteps.back(host, bank);
		assertTrue(!bank.isShowing());

		bank = openBank(map);
		WorldSteps.touchAtCentre(host, bank, bank.findViewById(R.id.bttn_close));
		assertTrue(!bank.isShowing());
	}


	/** The player backs out of the store's purchase screen: the game is back on the map with the purchase's payload cleared and no purchase kept. */
	static void backUnpaid(final Host host, final Activity map) throws Exception {
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return host.current == map && "".equals(map.getIntent().getStringExtra("BUNDLE_SERVER_PAYLOAD"));
			}
		}, 20000);
		assertEquals("", map.getIntent().getStringExtra("BUNDLE_SERVER_PAYLOAD"));
		assertTrue(PurchaseStorage.get().all().isEmpty());
	}

	/** The server's offers reach the game, and the energy button offers the energy pack at the store's price. */
	@Test
	public void theEnergyButtonOffersTheServersEnergyPack() throws Exception {
		Activity map = host.start(8000);
		skipTutorial();
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return InAppPurchaseManager.getInstance().isEnable();
			}
		}, 20000);

		map.findViewById(R.id.add_energy).performClick();
		host.settle(1000);
		String texts = texts(shown(InAppPurchaseWindow.class).getWindow().getDecorView());
		assertTrue(texts, texts.contains("Special offer") && texts.contains("$11.99"));
	}

	/** The VIP event on the amulet panel offers the month's subscription; the player leaves the store's screen unpaid, and no VIP comes. */
	@Test
	public void theVipEventOffersTheMonthWhichThePlayerLeavesUnpaid() throws Exception {
		Activity map = offersIn(host, 1);
		press(icon(host, "subscriptionVIP"));
		host.settle(1000);
		Dialog vip = shown(EventMessageWindow.class);
		String texts = texts(vip.getWindow().getDecorView());
		assertTrue(texts, texts.contains("VIP subscription") && texts.contains("Buy for a month"));

		vip.findViewById(R.id.take_button).performClick();
		backUnpaid(host, map);
		assertTrue(!SubscriptionManager.isInventoryContainVIP());
	}

	/** The dragon the server offers opens its window with the offer's price; bought unpaid, the dragon stays unbought. */
	@Test
	public void theDragonOffersItselfAtItsPriceAndStaysUnboughtUnpaid() throws Exception {
		Activity map = offersIn(host, 1);
		WorldSteps.tap(host, "dragon_treas");
		Dialog dragon = shown(DragonWindow.class);
		assertEquals("Buy for 4.99$", ((TextView) dragon.findViewById(R.id.dragon_buy_btn)).getText().toString());

		dragon.findViewById(R.id.dragon_buy_btn).performClick();
		backUnpaid(host, map);
		assertEquals(DragonManager.LEVEL_CAN_BUY_INNAP, DragonManager.get().getDragonLevel());
	}

	/** The start past the tutorial at that level, once the server's in-app offers have come with the statistics and the amulet panel shows them. */
	static Activity offersIn(Host host, int level) throws Exception {
		forgetOpenWindows();
		Activity map = host.start(8000);
		skipTutorial();
		UserStorage.setLevel(level);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return InAppPurchaseManager.getInstance().isEnable();
			}
		}, 20000);
		// what changes the panel's offers asks it to refresh
		GameEvents.dispatchEvent(GameEvents.Events.UPDATE_AMULETS_LIST);
		return map;
	}

	/** The amulet panel's icon of the event with that code, once the panel shows it. */
	public static View icon(Host host, final String code) throws Exception {
		final Field instance = InitAmuletPanel.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		final Field items = InitAmuletPanel.class.getDeclaredField("items");
		items.setAccessible(true);
		final View[] icon = new View[1];
		host.settleUntil(new Host.Condition() {
			@SuppressWarnings("unchecked")
			public boolean holds() {
				try {
					for (AmuletPanelItem item : new ArrayList<AmuletPanelItem>((java.util.List<AmuletPanelItem>) items.get(instance.get(null)))) {
						if (item.getObject() instanceof EventMessageData && ((EventMessageData) item.getObject()).code.equals(code)) {
							icon[0] = item.view;
						}
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				return icon[0] != null;
			}
		}, 20000);
		assertNotNull("no icon of " + code, icon[0]);
		return icon[0];
	}

	/** Gold from the bank buys a cup of tea in the energy mini store, opened by a touch on the energy bar; at full energy the same row's "Use" keeps the tea; with energy spent, it and a second tea bought the same day are both drunk. */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void theEnergyMiniStoreSellsTeaForGoldAndKeepsItWhileEnergyIsFull() throws Exception {
		Activity map = host.start(8000);
		skipTutorial();
		host.settle(300);
		Dialog bank = openBank(map);
		BankWindow.purchase(purchase("com.elravo.mmandroid.coins0"));
		bank.dismiss();
		host.settle(300);
		int energy = UserStorage.getEnergy();

		View tea = row(miniStore(map), MinistoreItem.class, "Cup of tea");
		assertTrue(texts(tea).contains("Buy"));
		tea.findViewById(R.id.ministore_button_use).performClick();
		host.settle(1000);
		assertEquals(975, UserStorage.getMoney());
		assertEquals(1, InventoryStorage.getItem(TEA).getCnt());

		map.findViewById(R.id.touch_energy).performClick();
		host.settle(1000);
		tea = row(shown(MiniStoreWindow.class), MinistoreItem.class, "Cup of tea");
		tea.findViewById(R.id.ministore_button_use).performClick();
		host.settle(1000);
		assertTrue(texts(shown(MessageBox.class).getWindow().getDecorView()).contains("Energy is full"));
		assertEquals(energy, UserStorage.getEnergy());
		assertEquals(1, InventoryStorage.getItem(TEA).getCnt());

		// at 5 energy the tea kept is drunk, and a second tea bought the same day is drunk too
		shown(MessageBox.class).dismiss();
		shown(MiniStoreWindow.class).dismiss();
		UserStorage.setEnergy(5);
		touchTea(miniStore(map), new Host.Condition() {
			public boolean holds() {
				return UserStorage.getEnergy() == 15;
			}
		});
		Dialog mini = miniStore(map);
		touchTea(mini, new Host.Condition() {
			public boolean holds() {
				return UserStorage.getMoney() == 960;
			}
		});
		touchTea(mini, new Host.Condition() {
			public boolean holds() {
				return UserStorage.getEnergy() == 25;
			}
		});
		assertEquals(25, UserStorage.getEnergy());
		assertEquals(25, ProgressSteps.skill("ENERGY"));
		assertEquals(0, InventoryStorage.getItemCnt(TEA));
	}

	/** The mini store, opened by a touch on the energy bar. */
	private Dialog miniStore(Activity map) throws Exception {
		ProgressSteps.touchAtCentre(map.findViewById(R.id.energy_progress_bar));
		return WorldSteps.awaitShown(host, MiniStoreWindow.class);
	}

	/** A touch on the tea's Buy or Use in the mini store, and the wait for what it brings. */
	private void touchTea(Dialog mini, Host.Condition done) throws Exception {
		WorldSteps.touchAtCentre(host, mini, row(mini, MinistoreItem.class, "Cup of tea").findViewById(R.id.ministore_button_use));
		host.settleUntil(done, 20000);
	}

	/** The inventory shows the player's counters, and its "To the shop" opens the store. */
	@Test
	public void theInventoryShowsThePlayerAndLeadsToTheShop() throws Exception {
		Activity map = host.start(8000);
		skipTutorial();
		host.settle(300);

		map.findViewById(R.id.button_inventory).performClick();
		host.settle(1000);
		Dialog inventory = shown(InventoryWindow.class);
		assertEquals(UserStorage.getEnergy() + "/" + UserStorage.getEnergyMax(), ((TextView) inventory.findViewById(R.id.inventory_text_energy_val)).getText().toString());
		assertEquals(String.valueOf(UserStorage.getMoney()), ((TextView) inventory.findViewById(R.id.inventory_text_coins_val)).getText().toString());

		press(inventory.findViewById(R.id.btn_to_the_store));
		host.settle(1000);
		shown(StoreWindow.class);
	}

	/** An inventory cell's Use, touched at its centre on the start's screen, uses the item; a tab of more than eight items scrolls to its last cell. */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void anInventoryCellsUseIsTouchedAndUsesTheItem() throws Exception {
		Activity map = host.start(8000);
		skipTutorial();
		WorldSteps.give(150, 1);
		otherItems(host, map);
		Dialog inventory = shown(InventoryWindow.class);
		WorldSteps.touchAtCentre(host, inventory, row(inventory, ViewGroup.class, "Photo album").findViewById(R.id.button_use));
		host.settle(1000);
		assertEquals(0, InventoryStorage.getItemCnt(150));
		// a tab of nine items: the grid scrolls under the finger to its last cell
		for (int id : new int[] {151, 152, 170, 171, 701, 801, 802, 951, 952})
			WorldSteps.give(id, 1);
		click((ItemTabView) inventory.findViewById(R.id.inventory_tabs), ItemTabView.ItemTab.MISC);
		host.settle(500);
		host.layOut(inventory);
		GridView grid = ((ItemSlider) inventory.findViewById(R.id.item_slider)).getGridView();
		WorldSteps.dragUp(host, grid);
		assertEquals(9, grid.getCount());
		assertEquals(8, grid.getLastVisiblePosition());
	}

	/** Two photo albums of one gift show as two cells, a touch on one's Use uses one, and the one left and the experience the panel shows are what the next start reads. */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void twoTimedItemsOfOneGiftAreUsedOneAtATime() throws Exception {
		Activity map = host.start(8000);
		skipTutorial();
		WorldSteps.give(150, 2);
		GridView grid = otherItems(host, map);
		assertEquals(2, albums(grid));
		Dialog inventory = shown(InventoryWindow.class);
		WorldSteps.touchAtCentre(host, inventory, row(inventory, ViewGroup.class, "Photo album").findViewById(R.id.button_use));
		host.settle(2000);
		assertEquals(1, albums(grid));
		int exp = UserStorage.getExp();

		// the next process reads its inventory from the database
		host.stop();
		endProcess();
		InventoryStorage._itemsMap.clear();
		Host again = new Host();
		map = again.start(8000);
		assertEquals(1, albums(otherItems(again, map)));
		assertEquals(exp, UserStorage.getExp());
		again.stop();
	}

	/** The inventory opened from the map on its tab of other items: its grid. */
	private static GridView otherItems(Host host, Activity map) throws Exception {
		return inventoryTab(host, map, ItemTabView.ItemTab.MISC);
	}

	/** The inventory opened from the map on one of its tabs: its grid. */
	static GridView inventoryTab(Host host, Activity map, ItemTabView.ItemTab tab) throws Exception {
		map.findViewById(R.id.button_inventory).performClick();
		host.settle(1000);
		Dialog inventory = shown(InventoryWindow.class);
		click((ItemTabView) inventory.findViewById(R.id.inventory_tabs), tab);
		host.settle(500);
		host.layOut(inventory);
		return ((ItemSlider) inventory.findViewById(R.id.item_slider)).getGridView();
	}

	/** How many of the grid's cells show a photo album. */
	private static int albums(GridView grid) {
		return cells(grid, "Photo album");
	}

	/** How many of the grid's cells show that item. */
	static int cells(GridView grid, String title) {
		int cells = 0;
		for (int i = 0; i < grid.getCount(); i++)
			if (texts(grid.getAdapter().getView(i, null, grid)).contains(title))
				cells++;
		return cells;
	}

	/** A drag on the store's list reaches the card of cocoa, locked until 3 friends; a touch on its Invite asks to register first, and a touch on the card offers to unlock it. */
	@Test
	@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
	public void theFriendLockedCardsInviteAndCardAreTouched() throws Exception {
		Activity map = host.start(8000);
		skipTutorial();
		Dialog store = openStore(map, ItemTabView.ItemTab.ENERGY);
		host.layOut(store);
		assertTrue(storeItem(store, "Cocoa") == null);
		final GridView grid = ((ItemSlider) store.findViewById(R.id.item_slider)).getGridView();
		// the system puts the window in touch mode at the finger's touch: a list there keeps no selection
		grid.getViewRootImpl().touchModeChanged(true);
		host.settleUntil(new Host.Condition() {
			public boolean holds() {
				return grid.isInTouchMode();
			}
		}, 5000);
		// a drag on the list scrolls it to the rows below
		WorldSteps.dragUp(host, grid);
		host.layOut(store);
		StoreItem cocoa = storeItem(store, "Cocoa");
		WorldSteps.touchAtCentre(host, store, cocoa.findViewById(R.id.invite_bttn));
		host.settle(1000);
		shown(RegisterDialog.class).dismiss();
		host.settle(300);
		WorldSteps.touchAtCentre(host, store, cocoa.findViewById(R.id.store_item));
		shown(BuyItemWindow.class);
	}

	/** The store's cards follow purchases while it shows: closed by its Close, it leaves none of them listening, and opened again, its cards follow them again. */
	@Test
	public void theStoresCardsFollowPurchasesOnlyWhileTheStoreShows() throws Exception {
		Activity map = host.start(8000);
		skipTutorial();
		Dialog store = openStore(map, ItemTabView.ItemTab.TOOLS);
		assertNotNull(host.describe(), storeItem(store, "Compass"));
		assertTrue(cardsListening() > 0);
		store.findViewById(R.id.bttn_close).performClick();
		host.settle(300);
		assertTrue(!store.isShowing());
		assertEquals(0, cardsListening());

		store = openStore(map, ItemTabView.ItemTab.TOOLS);
		assertNotNull(host.describe(), storeItem(store, "Compass"));
		assertTrue(cardsListening() > 0);
		store.findViewById(R.id.bttn_close).performClick();
		host.settle(300);
	}

	/** The store that the map's shop button opens, on the given tab. */
	private Dialog openStore(Activity map, ItemTabView.ItemTab tab) throws Exception {
		map.findViewById(R.id.button_shop).performClick();
		host.settle(1000);
		Dialog store = shown(StoreWindow.class);
		click(store, tab);
		host.settle(300);
		return store;
	}

	/** How many store cards the game's events hold as listeners of purchases. */
	private static int cardsListening() throws Exception {
		Field listeners = GameEvents.class.getDeclaredField("listAllListeners");
		listeners.setAccessible(true);
		java.util.List<?> buys = (java.util.List<?>) ((java.util.Map<?, ?>) listeners.get(null)).get(GameEvents.Events.ITEM_BUY);
		int cards = 0;
		for (Object listener : buys) {
			if (listener.getClass().getEnclosingClass() == StoreItem.class) {
				cards++;
			}
		}
		return cards;
	}

	static int compasses() {
		InventoryData item = InventoryStorage.getItem(COMPASS);
		return item == null ? 0 : item.getCnt();
	}

	/** A coffer without its two keys offers them for their price, buys them and opens, and its diamonds drop on the map. */
	@Test
	public void aCofferOffersItsTwoKeysAtTheirPriceAndItsDiamondsDropOnTheMap() throws Exception {
		Activity map = host.start(8000);
		skipTutorial();
		UserStorage.setMoney(100);
		HashMap<String, Object> drop = new HashMap<String, Object>();
		drop.put(InventoryCollection.KEY_ADD, Artifact.artifact_add(503, 1));
		new InventoryCollection(drop).addToInventory(false);
		map.findViewById(R.id.button_inventory).performClick();
		host.settle(1000);
		InventoryWindow inventory = (InventoryWindow) ShadowDialog.getLatestDialog();
		inventory.onItemUse(null, InventoryStorage.getItem(503), null);
		host.settle(500);

		Dialog keys = ShadowDialog.getLatestDialog();
		assertTrue(host.describe(), keys instanceof ChestKeyInfoWindow);
		assertTrue(host.describe(), ((TextView) keys.findViewById(R.id.price)).getText().toString().endsWith(" 20"));
		int gems = UserStorage.getRealMoney();
		MapDropItemManager.removeAllDrop();
		keys.findViewById(R.id.bttn_ok).performClick();
		host.settle(1000);
		assertEquals(80, UserStorage.getMoney());
		assertEquals(0, InventoryStorage.getItemCnt(503));
		MapDropItemManager.takeAllDrop();
		host.settle(300);
		// the coffer's bonus: 3 to 5 diamonds
		assertTrue(UserStorage.getRealMoney() - gems >= 3 && UserStorage.getRealMoney() - gems <= 5);
	}

	static void skipTutorial() throws Exception {
		TutorialManager.getInstance().getCurrentStep().removeTutorailView();
		TutorialManager.getInstance().setStatus(-1);
		TutorialManager.getInstance().restartTutor();
	}

	/** The game ends with its process: a new one holds no activity, no running engine, no listeners of the old screens, no open database, no store connection, no bank on screen, no amulet panel and no money in memory. */
	public static void endProcess() throws Exception {
		if (LiquidStorage.getMapActivity() != null) {
			LiquidStorage.getMapActivity().getEngine().stop();
		}
		LiquidStorage.setCurrentActivity(null);
		LiquidStorage.setMapActivity(null);
		Field listeners = GameEvents.class.getDeclaredField("listAllListeners");
		listeners.setAccessible(true);
		((java.util.Map<?, ?>) listeners.get(null)).clear();
		UserStorage.setMoneyPurchased(0);
		Field db = DataBaseHelper_v2.class.getDeclaredField("_instance");
		db.setAccessible(true);
		db.set(null, null);
		Field billing = BillingManager.class.getDeclaredField("instance");
		billing.setAccessible(true);
		billing.set(null, null);
		Field bank = BankWindow.class.getDeclaredField("bankShown");
		bank.setAccessible(true);
		bank.set(null, false);
		Field panel = InitAmuletPanel.class.getDeclaredField("mInstance");
		panel.setAccessible(true);
		panel.set(null, null);
	}

	/** A new process starts without the windows an earlier test of this one left open. */
	public static void forgetOpenWindows() throws Exception {
		Field dialogs = DialogManager.class.getDeclaredField("instance");
		dialogs.setAccessible(true);
		dialogs.set(null, null);
	}

	/** Taps a view the way the user does: on the part of it that listens. */
	public static void press(View view) {
		if (view.hasOnClickListeners()) {
			view.performClick();
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				if (child.getVisibility() == View.VISIBLE && listens(child)) {
					press(child);
					return;
				}
			}
		}
		throw new AssertionError("nothing listens in " + view);
	}

	private static boolean listens(View view) {
		if (view.hasOnClickListeners()) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (listens(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The last window of that class that is showing. */
	static Dialog shown(Class<? extends Dialog> type) {
		Dialog found = showing(type);
		assertNotNull("no " + type.getSimpleName() + " showing", found);
		return found;
	}

	/** The last window of that class that is showing, or null. */
	static Dialog showing(Class<? extends Dialog> type) {
		Dialog found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (type.isInstance(dialog) && dialog.isShowing()) {
				found = dialog;
			}
		}
		return found;
	}

	static PurchaseData purchase(String sku) throws Exception {
		JSONObject json = new JSONObject().put("orderId", "order-" + sku).put("packageName", "com.elravo.mmandroid")
				.put("productId", sku).put("purchaseTime", 1L).put("purchaseState", 0).put("developerPayload", "1").put("purchaseToken", "token-" + sku);
		return new PurchaseData(json.toString(), "");
	}

	static void click(Dialog store, ItemTabView.ItemTab tab) {
		click((ItemTabView) store.findViewById(R.id.store_tabs), tab);
	}

	static void click(ItemTabView tabs, ItemTabView.ItemTab tab) {
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (tabs.getChildAt(i).getTag() == tab) {
				tabs.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no tab " + tab);
	}

	static View row(Dialog window, Class<? extends View> type, String name) {
		ArrayList<View> found = new ArrayList<View>();
		window.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			for (View p = v; p != null && p.getParent() instanceof View; p = (View) p.getParent()) {
				if (type.isInstance(p)) {
					return p;
				}
			}
		}
		throw new AssertionError("no " + name + " in " + texts(window.getWindow().getDecorView()));
	}

	static StoreItem storeItem(Dialog store, String name) {
		ArrayList<View> found = new ArrayList<View>();
		store.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			for (View p = v; p != null && p.getParent() instanceof View; p = (View) p.getParent()) {
				if (p instanceof StoreItem && p.getVisibility() == View.VISIBLE) {
					return (StoreItem) p;
				}
			}
		}
		return null;
	}

	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** The coins on the map's panel open the bank. */
	private Dialog openBank(Activity map) throws Exception {
		map.findViewById(R.id.money).performClick();
		host.settle(1500);
		return shown(BankWindow.class);
	}

}
