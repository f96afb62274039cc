/*
 * Robolectric tests for buying in-app currency through the billing service: signature checks,
 * crediting and consuming paid items, and the direct helper calls. start sets a public key from a
 * fresh RSA pair for each test. When asked, it also makes the app's bind to the billing service
 * resolve to standIn, then waits for the library start and the store load. A buy records a
 * developer payload, and pay marks that payload's product as owned with JSON signed by the
 * matching private key, so the purchase checks pass. heard collects each purchase callback's
 * action or error type.
 */
package renbedor.kit.IAP;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiManager;
import com.renbedor.RenbedorManager.LiStore;
import com.renbedor.VirtualCurrency.VirtualCurrency;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.LiTestSupport;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.billing.Utils.LiInventory;
import renbedor.kit.IAP.billing.Utils.LiSecurity;
import renbedor.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * Product ID in every purchase JSON; the tests expect it to credit the currency vc1.
	 */
	private static final String SKU = "coins_100";
	private StandInServer server;
	private Application app;
	private BillingServiceStandIn standIn;
	private KeyPair keys;
	private Activity activity;
	private final List<Object> heard = new ArrayList<>();
	/**
	 * Counts store-load completions since the last start.
	 */
	private int storeLoads;
	private final LiCallbackIAPInitialize storeLoaded = new LiCallbackIAPInitialize() {
		public void onFinishedInit() {
			storeLoads++;
		}

		public void errorReceiver(String message, LiErrorHandler error) {
		}
	};
	private final LiCallbackIAPPurchase callback = new LiCallbackIAPPurchase() {
		public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualCurrency item) {
			heard.add(action);
		}

		public void onActionFailed(IAP.LiIapAction action, VirtualCurrency item, LiErrorHandler error) {
			heard.add(error.getErrorType());
		}
	};

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		app = LiTestSupport.reset(server);
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void start(boolean bind) throws Exception {
		// The public half, in the encoding the security check reads, so signatures from sign
		// verify.
		LiConfig.GooglePlayPublicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		LiIAPmanager.instance = null; // one a thread of an earlier start made without the key
		if (bind) {
			// Registers a resolver for the billing bind intent and routes that component's
			// bindService to standIn.
			standIn = new BillingServiceStandIn(app);
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(BillingServiceStandIn.bindIntent(), BillingServiceStandIn.resolveInfo());
			shadowOf(app).setComponentNameAndServiceForBindService(BillingServiceStandIn.component(), standIn);
		}
		storeLoads = 0;
		LiManager.initialize(app, LiTestSupport.callback, storeLoaded);
		// Needs both at least two library start completions and a store load.
		LiTestSupport.waitFor(() -> LiTestSupport.initCompleted >= 2 && storeLoads > 0);
	}

	/**
	 * For payload "ab" the token is "t-ab"; the payload links the purchase to the row stored when
	 * the buy began.
	 */
	private String json(String payload) {
		return "{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"t-" + payload + "\",\"purchaseTime\":5,\"developerPayload\":\"" + payload + "\"}";
	}

	/**
	 * SHA1withRSA over the UTF-8 bytes, Base64 without line breaks, matching the key set in start.
	 */
	private String sign(String data) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
	}

	/**
	 * Needs a prior buy through standIn, whose last developer payload it reuses; returns that
	 * payload so tests can check its row.
	 */
	private String pay() throws Exception {
		String payload = standIn.getLastDeveloperPayload(), data = json(payload);
		standIn.markPaid(SKU, data, sign(data));
		return payload;
	}

	/** Waits until the helper's queued work, the start's left-over query among it, is done. */
	private void settle() throws Exception {
		List<LiInventory> done = new ArrayList<>();
		LiIAPmanager.queryInventoryAsync((result, inventory) -> done.add(inventory));
		LiTestSupport.waitFor(() -> !done.isEmpty());
	}

	/**
	 * Returns false while the SKU is not loaded or when the store refuses, so waitFor retries
	 * until a buy starts.
	 */
	private boolean buy() {
		VirtualCurrency vc = LiIAPmanager.getAppStoreItemByIdentifier(SKU);
		return vc != null && LiStore.buyVirtualCurrency(activity, vc, callback);
	}

	private int balance() {
		return LiStore.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency);
	}

	/**
	 * Counts the rows stored for the payload; the cursor is closed before returning.
	 */
	private int payloadRows(String payload) {
		Cursor c = LiIAPmanager.getInstance().dbinstance.getPayLoad(payload);
		int n = c.getCount();
		c.close();
		return n;
	}

	// Jobs 1 and 2: an unpaid buy keeps its payload row; paid later, the next start credits and consumes it
	@Test
	public void unpaidBuyIsCanceledAndItsLeftOverPurchaseIsCreditedOnNextStart() throws Exception {
		start(true);
		// The buy ends as PURCHASED_CANCELED and the balance stays at 200.
		LiTestSupport.waitFor(this::buy);
		LiTestSupport.waitFor(() -> !heard.isEmpty());
		assertEquals(List.of(RenbedorResponse.PURCHASED_CANCELED), heard);
		assertEquals(200, balance());
		// Paying only now leaves an owned item whose payload row is still stored.
		String payload = pay();
		assertEquals(1, payloadRows(payload));

		// Restarts with the currency map emptied. The start finds the owned item and credits it:
		// 200 becomes 300 locally and on the server, the item is consumed, one spend is counted
		// and the payload row is deleted.
		LiTestSupport.reset(server);
		LiIAPmanager.virtualCurrencyIdentifierKeyToObject.clear();
		start(false);
		LiTestSupport.waitFor(() -> balance() == 300 && !standIn.isOwned(SKU) && ProfileData.getInstance().ProfileDataSpendCount == 1);
		assertEquals(300, server.user("user1").getInt("UserMainCurrencyBalance"));
		assertEquals(0, payloadRows(payload));
	}

	// Jobs 1 and 2: no helper with the placeholder key, no purchase without billing
	@Test
	public void buyIsRefusedWithoutKeyOrBilling() throws Exception {
		LiTestSupport.start();
		// Started without start's key, no helper is made and buy is refused.
		assertNull(LiIAPmanager.getInstance().mHelper);
		assertFalse(buy());
		// Forwarding a result while there is no helper must not throw.
		LiStore.onActivityResult(287, Activity.RESULT_OK, new Intent());

		LiTestSupport.reset(server);
		// With a key but no billing bind, the helper exists yet buy still fails.
		start(false);
		assertNotNull(LiIAPmanager.getInstance().mHelper);
		assertFalse(buy());
	}

	// Job 3: the forwarded activity result is verified, consumed, credited; a bad signature or a repeated receipt fails
	@Test
	public void paidPurchaseIsVerifiedCreditedAndItsReceiptRefusedOnRepeat() throws Exception {
		start(true);
		// Leaves an owned item with data that cannot verify before the buy.
		standIn.markPaid(SKU, "{}", "x");
		LiTestSupport.waitFor(this::buy);
		settle();
		pay();
		// The result carries a signature made over other data, so the purchase ends as
		// PURCHASED_CANCELED with no credit.
		LiStore.onActivityResult(287, Activity.RESULT_OK, standIn.purchaseResult(SKU).putExtra("INAPP_DATA_SIGNATURE", sign("x")));
		LiTestSupport.waitFor(() -> heard.size() == 1);
		assertEquals(200, balance());

		// A genuine result is consumed and credited: balance 300, one spend, vc1 as the last
		// purchase, and the payload row gone.
		assertTrue(buy());
		String payload = pay(), data = json(payload);
		LiStore.onActivityResult(287, Activity.RESULT_OK, standIn.purchaseResult(SKU));
		LiTestSupport.waitFor(() -> heard.size() == 2 && !standIn.isOwned(SKU) && ProfileData.getInstance().ProfileDataSpendCount == 1);
		assertEquals(List.of(RenbedorResponse.PURCHASED_CANCELED, IAP.LiIapAction.BUY_VIRTUAL_CURRENCY), heard);
		assertEquals(300, balance());
		assertEquals("vc1", ProfileData.getInstance().ProfileDataLastPurchasedVC);
		assertEquals(0, payloadRows(payload));

		// Re-creates the payload row the credit deleted, hashed from SKU, payload and "1", and
		// marks the same signed data as owned again, so this buy replays an already credited
		// receipt.
		LiIAPmanager.getInstance().dbinstance.addPayLoad(SKU, payload, "1", LiSecurity.generateHash(SKU + payload + "1"));
		standIn.markPaid(SKU, data, sign(data));
		assertTrue(buy());
		LiStore.onActivityResult(287, Activity.RESULT_OK, standIn.purchaseResult(SKU));
		LiTestSupport.waitFor(() -> heard.size() == 3);
		// The replay ends as SERVER_PURCHASE_VERIFICATION_FAILED, and neither balance moves from
		// 300.
		assertEquals(RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED, heard.get(2));
		assertEquals(300, balance());
		assertEquals(300, server.user("user1").getInt("UserMainCurrencyBalance"));
	}

	// Job 4: dispose, queryInventoryAsync, consumeAsync and restoreActionAfterFirstUpgrade reach the helper
	@Test
	public void helperCallsReachTheBillingService() throws Exception {
		start(true);
		LiTestSupport.waitFor(this::buy);
		settle();
		pay();
		// Returns the owned purchases directly; its first purchase is consumed below.
		LiInventory restored = LiIAPmanager.restoreActionAfterFirstUpgrade();
		List<LiInventory> queried = new ArrayList<>();
		LiIAPmanager.queryInventoryAsync((result, inventory) -> queried.add(inventory));
		LiTestSupport.waitFor(() -> !queried.isEmpty());
		// The query sees the paid item as a purchase of the SKU.
		assertEquals(SKU, queried.get(0).getAllPurchases().get(0).getSku());
		// result.isSuccess() is recorded, so the wait ends only on a successful consume.
		LiIAPmanager.consumeAsync(restored.getAllPurchases().get(0), (purchase, result) -> heard.add(result.isSuccess()));
		LiTestSupport.waitFor(() -> heard.contains(true));
		assertFalse(standIn.isOwned(SKU));
		LiIAPmanager.dispose();
		LiIAPmanager.dispose();
		// Two disposes leave one unbound connection and none bound, so the second dispose unbinds
		// nothing more.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}
}
