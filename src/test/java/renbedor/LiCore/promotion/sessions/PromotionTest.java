/*
 * Robolectric tests for the promotion flow against a local test server: fetching promotions,
 * matching app events and balance changes to them, showing them in a dialog or a Chartboost
 * interstitial, queuing analytics and caching images. setUp starts a fresh server, resets shared
 * state and registers a callback that collects every promotion list handed to the app. fetch must
 * run before any test reads promotions through promo. insert writes rows straight into the
 * database, so a test can add promotions the server never sent. Shown promotions report their
 * outcomes into results as flat strings, and asynchronous work is awaited with waitFor.
 */
package renbedor.LiCore.promotion.sessions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static renbedor.LiCore.LiTestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import renbedor.LiCore.AnAction;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiFileCacher;
import renbedor.LiCore.LiTestSupport;
import renbedor.LiCore.communication.LiRequestConst.RequestCallback.LiCallBackGetPromotion;
import renbedor.LiCore.promotion.sessions.LiEventManager.EventActions;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.LiIAPmanager;
import renbedor.server.StandInServer;

import com.chartboost.sdk.Chartboost;
import com.renbedor.Chartboost.LiChartboostManager;
import com.renbedor.Promotion.LiPromotionManager;
import com.renbedor.Promotion.Promotion;
import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiSinglePromoDialog;
import com.renbedor.RenbedorManager.LiStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

	private StandInServer server;
	/**
	 * One entry per promotion list delivered to the app's callback; tests wait on its size to
	 * count deliveries, e.g. three after the balance events.
	 */
	private final List<List<Promotion>> heard = new ArrayList<>();
	/**
	 * Outcome lines from result in arrival order; tests wait on its size for each new outcome.
	 */
	private final List<String> results = new ArrayList<>();
	/**
	 * Flattens each outcome into "action result data" so a test compares one string; null data
	 * prints as "null", e.g. "Cancelled PromotionResultNothing null".
	 */
	private final LiPromotionCallback.LiPromotionResultCallback result = (a, r, d) -> results.add(a + " " + r + " " + d);

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		LiTestSupport.reset(server);
		// Both static flags are forced off so each test starts with Chartboost disabled and no
		// dialog marked as showing.
		Promotion.isChartboostEnabled = LiSinglePromoDialog.isPromotionDisplayed = false;
		LiEventManager.setLiPromotionCallback(new LiPromotionCallback() {
			public void onHasPromotionToDisplay(List<Promotion> promotions) {
				heard.add(promotions);
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Starts the library and fetches promotions, then waits for the promotions and for the store:
	 * three promotions, the vc3 deal and three virtual goods. Tests that show deals or read
	 * balances rely on the store part too.
	 */
	private void fetch() throws Exception {
		LiTestSupport.start();
		LiPromotionManager.getPromotions();
		waitFor(() -> LiPromotionManager.getAvailablePromotions().size() == 3 && LiStore.getVirtualCurrencyDealById("vc3") != null
				&& LiIAPmanager.virtualGoodList.size() == 3);
	}

	/**
	 * Linear search of the available promotions by ID; returns null when absent, so a missing ID
	 * fails later with a NullPointerException rather than here.
	 */
	private static Promotion promo(String id) {
		for (Promotion p : LiPromotionManager.getAvailablePromotions())
			if (p.PromotionID.equals(id))
				return p;
		return null;
	}

	/**
	 * Writes one row into the local Promotion table without the server. The defaults allow nine
	 * uses per user and per day, spend and use profiles 0 to 3 and a start time of 0, and ID,
	 * event and kind are put over them. more is spliced verbatim into the object text, so it must
	 * be member syntax such as PromotionActionData:{text:'hi'}. Tests then find the row through
	 * promo.
	 */
	private static void insert(String id, int event, int kind, String more) throws Exception {
		LiJSONObject row = new LiJSONObject("{PromotionMaxPerUser:9,PromotionMaxPerDay:9,PromotionShowOnce:false,PromotionSpendProfile:'[0,1,2,3]',"
				+ "PromotionUseProfile:'[0,1,2,3]',PromotionStartTime:0,PromotionEndTime:4102444800000," + more + "}");
		row.put("PromotionID", id).put("PromotionAppEvent", event).put("PromotionActionKind", kind);
		LiCoreDBmanager.getLiCoreDBmanager(RuntimeEnvironment.getApplication()).insertFromJson("Promotion", row);
	}

	/**
	 * Builds a plain Activity and drives it through setup, giving show a live host for its dialog
	 * or interstitial.
	 */
	private static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Finds a view by tag in the newest dialog's window; returns null when the tag is absent, and
	 * throws if no dialog has been shown yet.
	 */
	private static View view(String tag) {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(tag);
	}

	// Job 1: GET_PROMOTION stores the server's promotions, the callback hears them; a failure reaches onFailure
	@Test
	public void getPromotionsStoresAndHandsThemOn() throws Exception {
		LiTestSupport.start();
		// Success and failure both append to got, so the order of its entries shows which callback
		// fired for each call.
		List<Object> got = new ArrayList<>();
		LiCallBackGetPromotion callback = new LiCallBackGetPromotion() {
			public void onCompleteGetPromotion(List<Promotion> promotions) {
				got.add(promotions);
			}

			public void onFailure(LiErrorHandler error) {
				got.add(error);
			}
		};
		LiPromotionManager.getPromotions(callback);
		waitFor(() -> got.size() == 1);
		// The first call succeeds with the server's three promotions, and p1 is parsed into
		// GAME_WIN, GIVE_VC and an amount of 25.
		assertEquals(3, ((List<?>) got.get(0)).size());
		Promotion p1 = promo("p1");
		assertEquals(EventActions.GAME_WIN, p1.PromotionAppEvent);
		assertEquals(LiEventManager.Actionkind.GIVE_VC, p1.PromotionActionKind);
		assertEquals(25, p1.PromotionActionData.getInt("amount"));
		// Pointing the address at a port nothing listens on makes the next request fail.
		LiConfig.ServerAddress = "http://localhost:1";
		LiPromotionManager.getPromotions(callback);
		waitFor(() -> got.size() == 2);
		assertTrue(got.get(1) instanceof LiErrorHandler);
	}

	// Job 2: an event marks its promotions waiting and eligible and the app's callback gets them on the main thread
	@Test
	public void eventHandsWaitingPromotionsToTheApp() throws Exception {
		fetch();
		// checkEvent reports whether any promotion matches: none is tied to GAME_LOSE, while p1 is
		// tied to GAME_WIN.
		assertFalse(LiEventManager.checkEvent(EventActions.GAME_LOSE));
		assertTrue(LiEventManager.checkEvent(EventActions.GAME_WIN));
		// Nothing is heard right after checkEvent, so delivery to the app is posted rather than
		// made inside the call; waitFor lets it run.
		assertTrue(heard.isEmpty());
		waitFor(() -> heard.size() == 1);
		assertEquals("p1", heard.get(0).get(0).PromotionID);
		// Matching also marks p1 as waiting to be viewed and raises its eligible count to 1.
		assertTrue(promo("p1").PromotionWaitingToBeViewed);
		assertEquals(1, promo("p1").PromotionEligible);
	}

	// Job 2: the store's balance events qualify p2 within min/max, p4 within its delta bounds, never p5 of a missing deal
	@Test
	public void balanceEventsQualifyWithinBounds() throws Exception {
		fetch();
		// p4's filter bounds the balance delta between 100 and 200; p5 copies p2's filter but
		// points at a deal that does not exist.
		insert("p4", 27, 1, "PromotionFilterParameters:{cur:1,inc:true,min_delta:100,max_delta:200}");
		insert("p5", 26, 7, "PromotionActionData:{_id:'gone'},PromotionFilterParameters:" + promo("p2").PromotionFilterParameters);
		// From 200 the balance steps to 250, 350, 1050 and 1200, i.e. deltas of 50, 100, 700 and
		// 150. Only 100 and 150 fall in p4's bounds, so p4 reaches 2.
		for (int give : new int[] { 50, 100, 700, 150 })
			LiStore.giveVirtualCurrency(give, IAP.LiCurrency.MainCurrency, null);
		assertEquals(1200, LiStore.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
		assertEquals(1, promo("p2").PromotionEligible);
		assertEquals(2, promo("p4").PromotionEligible);
		assertEquals(0, promo("p5").PromotionEligible);
		// Three deliveries: one for p2, two for p4 and none for p5.
		waitFor(() -> heard.size() == 3);
	}

	// Job 3: the dialog shows the cached image and counts a view; its button gives the currency and counts a use; X cancels
	@Test
	public void showOpensTheDialog() throws Exception {
		fetch();
		// Caches promotion images first, so p1's image is shown from the cache as a bitmap.
		LiFileCacher.cahcePromotion(false);
		Activity activity = activity();
		promo("p1").show(activity, result);
		LiSinglePromoDialog dialog = (LiSinglePromoDialog) ShadowDialog.getLatestDialog();
		// A second show while p1's dialog is open opens no new dialog.
		promo("p2").show(activity, result);
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(((ImageView) view("LiPromoImage")).getDrawable() instanceof BitmapDrawable);
		assertEquals(1, promo("p1").PromotionViews);
		// The button runs p1's give-currency action: 200 plus 25 gives 225, the use is counted and
		// the dialog is no longer marked as showing.
		view("LiPromoButton").performClick();
		waitFor(() -> results.size() == 1);
		assertEquals("Succeded PromotionResultGiveMainCurrencyVirtualCurrency 25", results.get(0));
		assertEquals(225, LiStore.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
		assertEquals(1, promo("p1").PromotionUsed);
		assertFalse(LiSinglePromoDialog.isPromotionDisplayed);
		// p2 is shown with a ColorDrawable instead of a bitmap, and closing it reports Cancelled
		// with no data.
		promo("p2").show(activity, result);
		assertTrue(((ImageView) view("LiPromoImage")).getDrawable() instanceof ColorDrawable);
		view("LiPromoClose").performClick();
		waitFor(() -> results.size() == 2);
		assertEquals("Cancelled PromotionResultNothing null", results.get(1));
	}

	// Job 3: each action kind reports its result, a failing action Failed; the good given raises VIRTUAL_GOOD_GIVEN
	@Test
	public void actionKindsReportTheirResults() throws Exception {
		fetch();
		Activity activity = activity();
		// Each case packs, in order, the action-kind digit, the action data up to its first
		// closing brace and the expected start of the result line. The data must not nest braces,
		// since the split stops at the first one.
		String[] cases = { "2{link:'http://x.example/'}Succeded PromotionResultLinkOpened http://x.example/",
				"3{text:'hi'}Succeded PromotionResultStringInfo hi",
				"4{amount:5,cur:2}Succeded PromotionResultGiveSeconedaryCurrencyVirtualCurrency 5",
				"5{_id:'vg1'}Succeded PromotionResultGiveVirtualGood", "5{_id:'none'}Failed PromotionResultGiveVirtualGood",
				"6{_id:'vc3'}Failed PromotionResultDealMainVirtualCurrency", "7{_id:'vg4'}Succeded PromotionResultDealVirtualGood",
				"1{}Succeded PromotionResultNothing null" };
		for (int i = 0; i < cases.length; i++) {
			// For "3{text:'hi'}Succeded PromotionResultStringInfo hi", close is 12, giving kind 3,
			// data {text:'hi'} and the expected "Succeded PromotionResultStringInfo hi". n copies
			// i+1 because the lambda needs an effectively final value.
			int close = cases[i].indexOf('}') + 1, n = i + 1;
			insert("k" + i, 23, cases[i].charAt(0) - '0', "PromotionActionData:" + cases[i].substring(1, close));
			promo("k" + i).show(activity, result);
			view("LiPromoButton").performClick();
			waitFor(() -> results.size() == n);
			// startsWith leaves room for data after the expected text, as in the virtual-good
			// cases; the actual line serves as the failure message.
			assertTrue(results.get(i), results.get(i).startsWith(cases[i].substring(close)));
		}
		// The link case must have started an ACTION_VIEW intent for its address.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://x.example/", opened.getDataString());
		// Secondary is 20 plus 5. Main falls from 200 to 170 through the cases that spend it, and
		// exactly one promotion list reached the app.
		assertEquals(25, LiStore.getUserCurrencyBalance(IAP.LiCurrency.SencondaryCurrency));
		assertEquals(170, LiStore.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
		assertEquals(1, heard.size());
	}

	// Job 4: Chartboost on: the interstitial's click and close count the promotion's views and uses
	@Test
	public void chartboostPromotionCountsClickAndClose() throws Exception {
		// Set before fetch, since fetch is what starts the library.
		LiConfig.EnableChartboost = true;
		fetch();
		Activity activity = activity();
		promo("p3").show(activity, null);
		// A click on the interstitial counts both a view and a use.
		Chartboost.sharedChartboost().getShownInterstitial().performClick();
		waitFor(() -> promo("p3").PromotionUsed == 1 && promo("p3").PromotionViews == 1);
		promo("p3").show(activity, null);
		assertNotNull(Chartboost.sharedChartboost().getShownInterstitial());
		// Back closes the shown interstitial and returns true. A close counts a view but no use,
		// so views reach 2 and uses stay 1.
		assertTrue(LiChartboostManager.getInstance().onBackPressed());
		assertNull(Chartboost.sharedChartboost().getShownInterstitial());
		waitFor(() -> promo("p3").PromotionViews == 2);
		assertEquals(1, promo("p3").PromotionUsed);
	}

	// Job 4: Chartboost off: the promotion is only logged
	@Test
	public void chartboostOffShowsNothing() throws Exception {
		fetch();
		// With Chartboost off, show opens no interstitial and counts no view.
		promo("p3").show(activity(), null);
		assertNull(Chartboost.sharedChartboost().getShownInterstitial());
		assertEquals(0, promo("p3").PromotionViews);
	}

	// Job 5: analytics entries reach the server; what could not be sent stays queued for the next send
	@Test
	public void analyticsReachTheServerOrStayQueued() throws Exception {
		LiTestSupport.start();
		// With the server unreachable the entry cannot be sent; the wait is for a log line under
		// tag AnAction, after which the entry must sit in the queue.
		LiConfig.ServerAddress = "http://localhost:1";
		AnAction.addAnalytics("p1", "one", 1, 0, 0);
		waitFor(() -> !ShadowLog.getLogsForTag("AnAction").isEmpty());
		assertEquals(1, queue().length());
		// Once the server is back, the next add sends the queued entry followed by its own, in
		// that order, and empties the queue.
		LiConfig.ServerAddress = server.address();
		AnAction.addAnalytics("p2", "two", 0, 1, 1);
		waitFor(() -> queue().length() == 0);
		assertEquals("p1", server.analytics.get(0).getString("PromotionID"));
		assertEquals(1, server.analytics.get(0).getInt("Eligible"));
		assertEquals(1, server.analytics.get(1).getInt("Use"));
		assertEquals(2, server.analytics.size());
	}

	/**
	 * Reads the analytics queue from private shared preferences as a JSON array; an absent key
	 * reads as an empty array of length 0.
	 */
	private static LiJSONArray queue() throws Exception {
		return new LiJSONArray(RuntimeEnvironment.getApplication().getSharedPreferences("RenbedorPrefs", 0).getString("AnalyticsQueue", "[]"));
	}

	// Job 6: the start caches the store's and the stored promotions' images, each once
	@Test
	public void imagesAreCachedOnce() throws Exception {
		fetch();
		// Right after the first fetch, p1's image is not cached yet.
		String p1 = promo("p1").PromotionImage;
		assertNull(LiFileCacher.getCachedFile(p1));
		// A second start then caches the store's images and p1's, each fetched by name from the
		// server's images path.
		LiTestSupport.reset(server);
		LiTestSupport.start();
		for (String name : new String[] { "vg1", "vc1", "vc2", "p1" }) {
			String address = server.address() + "/images/" + name + ".png";
			waitFor(() -> LiFileCacher.getCachedFile(address) != null);
		}
		File image = LiFileCacher.getCachedFile(p1);
		// Overwriting the cached file and caching again must leave the text in place, showing that
		// an already cached file is not downloaded again.
		Files.write(image.toPath(), "kept".getBytes());
		LiFileCacher.cahcePromotion(false);
		assertEquals("kept", new String(Files.readAllBytes(image.toPath())));
	}
}
