package renbedor.LiCore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import renbedor.LiCore.communication.LiRequestConst;
import renbedor.kit.IAP.LiIAPmanager;
import renbedor.server.StandInServer;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Starts the SDK against the server stand-in as an app would, and resets the SDK's static state
 * between tests (Robolectric keeps statics across tests).
 */
public class LiTestSupport {

	public static int initCompleted;
	public static LiErrorHandler initFailure;

	public static final LiRequestConst.RequestCallback.LiCallbackInitialize callback =
			new LiRequestConst.RequestCallback.LiCallbackInitialize() {
				@Override
				public void onCompleteInitialize() {
					initCompleted++;
				}

				@Override
				public void onFailure(LiErrorHandler error) {
					initFailure = error;
				}
			};

	/** A fresh SDK state, the server's address set and the manifest's permissions granted. */
	public static Application reset(StandInServer server) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// let the worker threads of an earlier start end first (for at most 5 seconds)
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && Thread.getAllStackTraces()
				.keySet().stream().anyMatch(t -> t.getName().startsWith("Thread-") && t.isAlive()); )
			Thread.sleep(20);
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		LiConfig.ServerAddress = server == null ? "http://localhost:1" : server.address();
		LiConfig.ApplicationKey = "test-application-key";
		LiConfig.EnablePush = LiConfig.EnableLocationService = LiConfig.EnableChartboost = false;
		LiConfig.GooglePlayPublicKey = "<Your Google Play public key>";
		LiCore.onDestroy();
		LiCoreManager.mContext = app;
		LiCoreManager.RENBEDOR_APPLICATION_KEY = LiConfig.ApplicationKey;
		LiCoreManager.currentUser = null;
		LiCoreManager.isRegistered = false;
		LiCoreManager.C2DM_ID = null;
		LiCoreManager.deviceUID = null;
		LiGeoManager.lastLocation = null;
		LiCoreManager.setDatasource(null);
		LiCoreManager.setDatasourceWriter(null);
		setStatic(LiIAPmanager.class, "instance", null);
		setStatic(LiIAPmanager.class, "isReadyForIABpurchase", false);
		initCompleted = 0;
		initFailure = null;
		return app;
	}

	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("condition not met in time");
	}

	/** Starts the SDK and waits for the app's onCompleteInitialize and the store's load. */
	public static void start() throws Exception {
		LiManager.initialize(RuntimeEnvironment.getApplication(), callback);
		// both the store load and the core call onCompleteInitialize
		waitFor(() -> initCompleted >= 2);
	}
}
