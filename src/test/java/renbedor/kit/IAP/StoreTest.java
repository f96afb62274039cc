/*
 * Robolectric tests for the store against a local server: loading and signing the catalog, and
 * listing currencies, goods and categories. They also cover giving, using and buying, queuing
 * actions while offline, logout, and tampered rows. vgCb and vcCb put every outcome into log as an
 * action or an error type, so one assertion checks both order and kind. start waits for the
 * library start and for exactly one store load reported on the main looper. lists and waitForLoad
 * detect a reload by the three catalog lists changing; local state is read through LiStore and the
 * database, server state through server.user and server.inventory.
 */
package renbedor.kit.IAP;

import static org.junit.Assert.*;
import static renbedor.LiCore.LiErrorHandler.RenbedorResponse.*;
import static renbedor.kit.IAP.IAP.LiCurrency.*;
import static renbedor.kit.IAP.IAP.LiIapAction.*;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Looper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiTestSupport;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.kit.IAP.Callbacks.*;
import renbedor.server.StandInServer;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiManager;
import com.renbedor.RenbedorManager.LiStore;
import com.renbedor.User.User;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.*;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	StandInServer server;
	LiCoreDBmanager db;
	int loads;
	/**
	 * A Vector, so appends from callback threads and the test's reads are synchronized.
	 */
	final List<Object> log = new Vector<>();
	final LiCallbackVirtualGoodRequest vgCb = new LiCallbackVirtualGoodRequest() {
		public void onActionFinisedSuccessfully(IAP.LiIapAction a, VirtualGood i) { log.add(a); }
		public void onActionFailed(IAP.LiIapAction a, VirtualGood i, LiErrorHandler e) { log.add(e.getErrorType()); }
	};
	final LiCallbackVirtualCurrencyRequest vcCb = new LiCallbackVirtualCurrencyRequest() {
		public void onActionFinisedSuccessfully(IAP.LiIapAction a, int n, IAP.LiCurrency c) { log.add(a); }
		public void onActionFailed(IAP.LiIapAction a, int n, IAP.LiCurrency c, LiErrorHandler e) { log.add(e.getErrorType()); }
	};

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		LiTestSupport.reset(server);
		db = LiCoreDBmanager.getLiCoreDBmanager(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void start() throws Exception {
		LiManager.initialize(RuntimeEnvironment.getApplication(), LiTestSupport.callback, new LiCallbackIAPInitialize() {
			// Only completions on the main looper count, so loads == 1 means one load delivered on
			// the main thread.
			public void onFinishedInit() { if (Looper.myLooper() == Looper.getMainLooper()) loads++; }
			public void errorReceiver(String m, LiErrorHandler e) {}
		});
		waitFor(() -> loads == 1 && LiTestSupport.initCompleted >= 2);
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		LiTestSupport.waitFor(c);
	}

	/**
	 * The three catalog lists as they are now, kept to tell when a reload has replaced them.
	 */
	static List<?>[] lists() {
		return new List<?>[] { LiIAPmanager.virtualCurrencyList, LiIAPmanager.virtualGoodList, LiIAPmanager.virtualGoodCategoryList };
	}

	/**
	 * disjoint compares with List.equals, so the wait ends only when no current list equals any
	 * earlier one. A list whose contents stay equal, such as two empty lists, keeps it waiting.
	 */
	static void waitForLoad(List<?>[] before) throws Exception {
		waitFor(() -> Collections.disjoint(Arrays.asList(lists()), Arrays.asList(before)));
	}

	static VirtualGood good(String id) {
		for (VirtualGood g : LiIAPmanager.virtualGoodList)
			if (g.VirtualGoodID.equals(id))
				return g;
		return null;
	}

	static Set<String> ids(List<VirtualGood> goods) {
		Set<String> s = new HashSet<>();
		for (VirtualGood g : goods)
			s.add(g.VirtualGoodID);
		return s;
	}

	/**
	 * The argument is appended after FROM, so it is a table name with an optional WHERE; for
	 * example, "tbl_IapAction" counts the queued actions.
	 */
	long rows(String sql) {
		return DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT COUNT(*) FROM " + sql, null);
	}

	/**
	 * Reads user1's balance on the server; "Main" reads UserMainCurrencyBalance.
	 */
	int balance(String kind) throws Exception {
		return server.user("user1").getInt("User" + kind + "CurrencyBalance");
	}

	// job 1 and 2: the store is loaded, signed, listed, and the next GET asks only for changes
	@Test
	public void storeLoadsSignedAndListsIt() throws Exception {
		// Cleared before the start, so the vg4 deal found later comes from this load.
		LiIAPmanager.virtualGoodDealsKeyMap.clear();
		start();
		assertEquals(3, rows("tbl_VirtualCurrency WHERE IapHash IS NOT NULL"));
		assertEquals(4, rows("tbl_VirtualGood WHERE IapHash IS NOT NULL"));
		assertEquals("vc1", LiStore.getAllVirtualCurrency(MainCurrency).get(0).VirtualCurrencyID);
		assertEquals(1, LiStore.getAllVirtualCurrency(SencondaryCurrency).size());
		// ALL lists vg1 to vg3 without the deal; with nothing bought yet, all three have no
		// inventory.
		assertEquals(Set.of("vg1", "vg2", "vg3"), ids(LiStore.getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL)));
		assertEquals(3, LiStore.getAllVirtualGoods(IAP.GetVirtualGoodKind.NoInventory).size());
		assertEquals(0, LiStore.getAllVirtualGoods(IAP.GetVirtualGoodKind.HasInventory).size());
		assertEquals("vg2", good("vg3").VirtualGoodRelatedVirtualGood);
		assertEquals("Shield deal", LiStore.getVirtualGoodDealById("vg4").VirtualGoodTitle);
		VirtualGoodCategory cat2 = LiStore.getAllCategories().get(1);
		assertEquals("Potions", cat2.VirtualGoodCategoryName);
		assertEquals(Set.of("vg2", "vg3"), ids(LiStore.getVirtualGoodByCategory(cat2, IAP.GetVirtualGoodKind.ALL)));
		// A null category is refused with INPUT_VALUES_ERROR, thrown as an LiErrorHandler.
		try {
			LiStore.getVirtualGoodByCategory(null, IAP.GetVirtualGoodKind.ALL);
			fail();
		} catch (LiErrorHandler e) {
			assertEquals(INPUT_VALUES_ERROR, e.getErrorType());
		}
		assertEquals(200, LiStore.getUserCurrencyBalance(MainCurrency));
		assertEquals(20, LiStore.getUserCurrencyBalance(SencondaryCurrency));
		// The second initStore must send LastUpdate, while the first had none.
		List<?>[] before = lists();
		LiIAPmanagerInterface.initStore();
		waitForLoad(before);
		assertFalse(server.requests("GET_STORE").get(0).has("LastUpdate"));
		assertTrue(server.requests("GET_STORE").get(1).has("LastUpdate"));
	}

	// job 3: give and use virtual currency, locally, to the app's callbacks and on the server
	@Test
	public void giveAndUseVirtualCurrency() throws Exception {
		start();
		List<Object> heard = new Vector<>();
		LiStore.setLiCallbackIAPBalanceChanged(new LiCallbackIAPBalanceChanged() {
			public void onPurchaseFinisedSuccessfully(IAP.LiCurrency c, int b) { heard.add(c + "=" + b); }
		});
		// From 200 main and 20 secondary: +50 gives 250 and -5 gives 15, then 251 > 250 and 16 >
		// 15 are refused.
		LiStore.giveVirtualCurrency(50, MainCurrency, vcCb);
		LiStore.useVirtualCurrency(5, SencondaryCurrency, vcCb);
		LiStore.useVirtualCurrency(251, MainCurrency, vcCb);
		LiStore.useVirtualCurrency(16, SencondaryCurrency, vcCb);
		waitFor(() -> log.size() == 4);
		assertEquals(List.of(GIVE_VIRTUAL_CURRENCY, USE_VIRTUAL_CURRENCY, INSUFFICIENT_MAIN_CURRENCY,
				INSUFFICIENT_SECOND_CURRENCY), log);
		// Only the give raised the balance-changed callback, once, with the new 250.
		assertEquals(List.of("MainCurrency=250"), heard);
		assertEquals(250, LiStore.getUserCurrencyBalance(MainCurrency));
		assertEquals(15, LiIAPmanager.currentUser.UserSecondaryCurrencyBalance);
		// Server balances match and the action table is empty; only the two accepted actions
		// reached the server.
		waitFor(() -> balance("Main") == 250 && balance("Secondary") == 15
				&& rows("tbl_IapAction") == 0);
		assertEquals(2, server.actions.size());
	}

	// job 4 and 2: buy, give and use virtual goods, and each way it is refused
	@Test
	public void buyGiveAndUseVirtualGoods() throws Exception {
		start();
		// From 200 main and 20 secondary: vg1 costs 50 and vg3 20 of main, leaving 130. Two vg2 at
		// 2 secondary each leave 16, so nine more would need 18 and are refused.
		LiStore.buyVirtualGood(good("vg1"), 1, MainCurrency, vgCb);
		LiStore.buyVirtualGood(good("vg3"), 1, MainCurrency, vgCb);
		LiStore.buyVirtualGood(good("vg2"), 2, SencondaryCurrency, vgCb);
		// vg2 inventory: 5 from buying vg3, +2 bought, +1 given and -3 used leaves 5, so using 6
		// fails with INSUFFICIENT_INVENTORY_FROM_HD.
		LiStore.giveVirtualGood(good("vg2"), 1, vgCb);
		LiStore.useVirtualGood(good("vg2"), 3, vgCb);
		LiStore.buyVirtualGood(good("vg2"), 9, SencondaryCurrency, vgCb);
		LiStore.buyVirtualGood(good("vg1"), 3, MainCurrency, vgCb);
		LiStore.buyVirtualGood(good("vg1"), 1, SencondaryCurrency, vgCb);
		LiStore.useVirtualGood(good("vg2"), 6, vgCb);
		waitFor(() -> log.size() == 9);
		assertEquals(List.of(BUY_VIRTUAL_GOOD, BUY_VIRTUAL_GOOD, BUY_VIRTUAL_GOOD, GIVE_VIRTUAL_GOOD, USE_VIRTUAL_GOOD,
				INSUFFICIENT_SECOND_CURRENCY, INPUT_VALUES_ERROR, INPUT_VALUES_ERROR, INSUFFICIENT_INVENTORY_FROM_HD), log);
		assertEquals(130, LiStore.getUserCurrencyBalance(MainCurrency));
		assertEquals(16, LiStore.getUserCurrencyBalance(SencondaryCurrency));
		// Inventories are reloaded before good() is read. vg3 itself holds none, so it alone has
		// no inventory.
		LiIAPmanager.reloadVirtualGoodInventory();
		assertEquals(1, good("vg1").VirtualGoodUserInventory);
		assertEquals(5, good("vg2").VirtualGoodUserInventory);
		assertEquals(Set.of("vg3"), ids(LiStore.getAllVirtualGoods(IAP.GetVirtualGoodKind.NoInventory)));
		waitFor(() -> server.inventory("user1", "vg1") == 1 && server.inventory("user1", "vg2") == 5
				&& balance("Main") == 130 && balance("Secondary") == 16);
	}

	// job 5: actions made offline stay queued and go out once the server is back
	@Test
	public void offlineActionsAreQueuedAndSentLater() throws Exception {
		start();
		// With the server unreachable, both actions stay in tbl_IapAction and the direct send
		// returns RESPONSE_ERROR.
		LiConfig.ServerAddress = "http://localhost:1";
		LiStore.giveVirtualCurrency(10, MainCurrency, null);
		LiStore.giveVirtualGood(good("vg1"), 1, null);
		assertEquals(RESPONSE_ERROR, LiIAPmanagerInterface.sendActions(true).LiRespType);
		assertEquals(2, rows("tbl_IapAction"));
		LiConfig.ServerAddress = server.address();
		// Once the server is reachable the queue drains: 200 plus the queued 10 gives 210, and vg1
		// reaches 1 on the server.
		LiStore.sendActions();
		waitFor(() -> rows("tbl_IapAction") == 0);
		assertEquals(210, balance("Main"));
		assertEquals(1, server.inventory("user1", "vg1"));
	}

	// job 8 and 6: logout resets the inventory, and the server's inventory brings it back
	@Test
	public void logoutResetsInventoryAndServerRestoresIt() throws Exception {
		start();
		// Buying vg3 gives user1 5 vg2 on the server.
		LiStore.buyVirtualGood(good("vg3"), 1, MainCurrency, null);
		waitFor(() -> server.inventory("user1", "vg2") == 5);
		// Logout clears the inventory both in memory and in the table; fetching the current user's
		// inventory brings vg2 back to 5 from the server.
		User.logout();
		assertEquals(0, good("vg2").VirtualGoodUserInventory);
		assertEquals(0, rows("tbl_VirtualGood WHERE VirtualGoodUserInventory > 0"));
		LiStore.getCurrentUserInventory();
		waitFor(() -> good("vg2").VirtualGoodUserInventory == 5);
	}

	// job 7: a store row changed after signing is dropped, and the next GET_STORE is whole
	@Test
	public void tamperedRowIsDroppedAndStoreFetchedWhole() throws Exception {
		start();
		// Changes vg1's main price to 1 without touching its stored hash.
		ContentValues price = new ContentValues();
		price.put("VirtualGoodMainCurrency", 1);
		db.update("VirtualGood", price, "VirtualGoodID = ?", new String[] { "vg1" });
		List<?>[] before = lists();
		// Reloading from the database drops the mismatching row: vg1 is gone and three goods rows
		// remain.
		LiIAPmanagerInterface.loadIAPLocaly();
		waitForLoad(before);
		assertNull(good("vg1"));
		assertEquals(3, rows("tbl_VirtualGood"));
		before = lists();
		// The next GET_STORE omits LastUpdate, so the whole store returns and vg1 is back at its
		// price of 50.
		LiIAPmanagerInterface.initStore();
		waitForLoad(before);
		assertFalse(server.requests("GET_STORE").get(1).has("LastUpdate"));
		assertEquals(50, good("vg1").VirtualGoodMainCurrency);
	}
}
