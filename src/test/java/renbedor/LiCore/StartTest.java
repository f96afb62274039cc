package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renbedor.LiCore.communication.LiRequestConst;
import renbedor.server.StandInServer;

import com.renbedor.RenbedorManager.LiManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		LiTestSupport.reset(server);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void firstStartRegistersTheDeviceAndLoadsTheUser() throws Exception {
		LiTestSupport.start();

		assertEquals(1, server.requests("REGISTER_DEVICE").size());
		assertNotNull(LiCoreManager.currentUser);
		assertEquals("user1", LiCoreManager.currentUser.UserID);
		assertEquals(200, LiCoreManager.currentUser.UserMainCurrencyBalance);
		assertTrue(LiCore.getSharedPrefrences().getBoolValueFromSharedPref(LiRequestConst.getSpDeviceDidRegistered()));
		assertTrue(LiCore.getSharedPrefrences().getBoolValueFromSharedPref(LiRequestConst.isNotFirstRegistration()));
		assertEquals(1, server.requests("GET_STORE").size());
		assertTrue(LiManager.isRenbedorServiceInitialized());
	}
}
