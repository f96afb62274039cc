package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiSessionManager;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiJson.LiJSONObject;
import renbedor.server.StandInServer;

import com.renbedor.Promotion.Promotion;
import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiManager;
import com.renbedor.User.User;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private StandInServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		app = LiTestSupport.reset(server);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The app's process restarts: static state goes, preferences and the database stay. */
	private void restart() throws Exception {
		LiTestSupport.reset(server);
		ProfileData.getInstance().ProfileDataUseCount = 0;
		LiTestSupport.start();
	}

	private void addPromotion(String id, LiEventManager.EventActions event, int viewedToday) throws Exception {
		// The filter's session bounds are read by the return session check alone
		LiJSONObject row = new LiJSONObject("{PromotionMaxPerUser:9,PromotionMaxPerDay:9,PromotionShowOnce:false,PromotionFilterParameters:{min:2,max:5},"
				+ "PromotionSpendProfile:'[0,1,2,3]',PromotionUseProfile:'[0,1,2,3]',PromotionStartTime:0,PromotionEndTime:4102444800000}");
		row.put("PromotionID", id).put("PromotionAppEvent", event.getId()).put("PromotionViewedToday", viewedToday);
		LiCoreManager.getDatasourceWriter().insertFromJson("Promotion", row);
	}

	private boolean waiting(String id) {
		for (Promotion promotion : Promotion.getAvailablePromotions()) {
			if (promotion.PromotionID.equals(id))
				return promotion.PromotionWaitingToBeViewed;
		}
		return false;
	}

	// Job 1: a new device gets its UDID, is registered, gets its user, and the session starts
	@Test
	public void firstStartRegistersTheDeviceAndStartsTheSession() throws Exception {
		LiTestSupport.start();

		String udid = app.getSharedPreferences("openudid_prefs", 0).getString("openudid", null);
		assertNotNull(udid);
		assertEquals(udid, LiCoreManager.getSharedPrefrences().getStringValueFromSharedPref(LiRequestConst.getSpUniqueDeviceId()));
		assertEquals(udid, server.requests("REGISTER_DEVICE").get(0).getJSONObject("Parameters").getString("UDID"));
		assertEquals("user1", LiCoreManager.currentUser.UserID);
		assertEquals("user1", LiCoreManager.getSharedPrefrences().getStringValueFromSharedPref(LiRequestConst.getSpRenbedorUserId()));
		assertTrue(LiCoreManager.getSharedPrefrences().getBoolValueFromSharedPref(LiRequestConst.getSpDeviceDidRegistered()));
		assertTrue(LiCoreManager.getSharedPrefrences().getBoolValueFromSharedPref(LiRequestConst.isNotFirstRegistration()));
		assertEquals(1, server.requests("GET_STORE").size());
		assertEquals(1, ProfileData.getInstance().ProfileDataUseCount);
	}

	// Job 2: the same device starts again: no new registration, the user comes back from the server
	@Test
	public void secondStartReusesTheRegistration() throws Exception {
		LiTestSupport.start();
		server.user("user1").put("UserMainCurrencyBalance", 321);
		restart();

		assertEquals(1, server.requests("REGISTER_DEVICE").size());
		assertEquals("user1", server.requests("GET_USER").get(0).getJSONObject("Parameters").getString("UserID"));
		assertEquals("user1", LiCoreManager.currentUser.UserID);
		assertEquals(321, LiCoreManager.currentUser.UserMainCurrencyBalance);
		assertTrue(LiManager.isRenbedorServiceInitialized());
	}

	// Job 3: with the server down the start does not complete; the next onResume starts it again
	@Test
	public void unreachableServerRetriesOnResume() throws Exception {
		LiConfig.ServerAddress = "http://localhost:1";
		LiManager.initialize(app, LiTestSupport.callback);
		LiTestSupport.waitFor(() -> !LiCoreManager.isProcessing);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, LiTestSupport.initCompleted);
		assertFalse(LiCore.isRegistered());

		LiConfig.ServerAddress = server.address();
		LiManager.onResume(app);
		LiTestSupport.waitFor(() -> LiTestSupport.initCompleted >= 2);
		assertTrue(LiCore.isRegistered());
	}

	// Job 4: the lifecycle calls reach LiCore; a user id set with no current user is dropped; after onDestroy no user can be set until the next init
	@Test
	public void lifecycleReachesTheCore() throws Exception {
		LiTestSupport.start();
		LiManager.onPause();
		LiManager.onStop();
		assertTrue(LiCore.setCurrentUser(null));
		LiCore.manager.setRenbedorUserID("u2");
		assertEquals("", LiCore.manager.getRenbedorUserID());
		assertTrue(LiCore.setCurrentUser(new User()));
		LiManager.onDestroy();

		assertFalse(LiCore.setCurrentUser(new User()));
		assertFalse(LiManager.isRenbedorServiceInitialized());
		String logs = ShadowLog.getLogsForTag("LiCore: ").toString();
		assertTrue(logs.contains("Paused") && logs.contains("Stopped") && logs.contains("Destroy"));
	}

	// Job 5: sessions are counted and raise APP_START and first / return session within its bounds; a new day resets daily views
	@Test
	public void sessionStartRaisesTheSessionEvents() throws Exception {
		LiTestSupport.start();
		addPromotion("start", LiEventManager.EventActions.APP_START, 0);
		addPromotion("first", LiEventManager.EventActions.USER_FIRST_SESSION, 0);
		addPromotion("return", LiEventManager.EventActions.USER_RETURN_SESSION, 0);
		addPromotion("viewed", LiEventManager.EventActions.GAME_WIN, 5);
		LiCoreManager.getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpLastSessionDay(), "20000101");
		restart();

		assertEquals(2, ProfileData.getInstance().ProfileDataUseCount);
		assertTrue(waiting("start"));
		assertTrue(waiting("return"));
		assertFalse(waiting("first"));
		assertEquals(0, Promotion.getArrayWithQuery(LiEventManager.EventActions.GAME_WIN,
				ProfileData.getInstance().ProfileDataSpendProfile, ProfileData.getInstance().ProfileDataUseProfile).get(0).PromotionViewedToday);
	}

	// Job 6: the profile comes back from preferences and the server's bounds place the user
	@Test
	public void profileSettingsPlaceTheUser() throws Exception {
		LiTestSupport.start();
		LiTestSupport.waitFor(() -> ProfileData.getInstance().ProfileDataUseProfile == Renbedor.LiUsageProfile.Low);
		assertEquals(Renbedor.LiSpendingProfile.Low, ProfileData.getInstance().ProfileDataSpendProfile);
		LiSessionManager.resetSession();
		LiSessionManager.sessionStart(app);
		LiSessionManager.sessionStart(app);

		LiCoreManager.currentUser = null;
		ProfileData.getInstance().ProfileDataUseCount = 0;
		LiCoreManager.loadUserProfileLocaly();
		assertEquals("user1", LiCoreManager.currentUser.UserID);
		assertEquals(3, ProfileData.getInstance().ProfileDataUseCount);
		assertEquals(Renbedor.LiUsageProfile.Medium, ProfileData.getInstance().ProfileDataUseProfile);
	}

	// Job 7: push on: the registration intent goes out, the delivered token is stored and sent; location on
	@Test
	public void pushTokenAndLocationGoWithTheRegistration() throws Exception {
		LiConfig.EnablePush = LiConfig.EnableLocationService = true;
		LiTestSupport.start();
		LiTestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
		assertNull(LiGeoManager.lastLocation);

		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token1"));
		LiTestSupport.waitFor(() -> server.requests("REGISTER_DEVICE").size() == 2);
		assertEquals("token1", LiCoreManager.getSharedPrefrences().getStringValueFromSharedPref(LiRequestConst.getDeviceToken()));
		assertEquals("token1", server.requests("REGISTER_DEVICE").get(1).getJSONObject("Parameters").getString("DeviceToken"));

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(32.1);
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		new LiGeoManager(null);
		LiCoreManager.registerDevice(false, false);
		assertEquals(32.1, server.requests("REGISTER_DEVICE").get(2).getJSONObject("Parameters").getDouble("Latitude"), 0);

		restart();
		assertNull(shadowOf(app).peekNextStartedService());
	}
}
