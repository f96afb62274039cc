/*
 * Holds the SDK's process-wide state in static fields that every subclass shares: contexts, the
 * app key, the current user, session and device flags, the push token and the database handles.
 * Preferences are opened fresh from mContext on each call, and the database managers are created
 * on first use, so mContext must be set before any helper here runs. The network helpers build
 * LiObjRequest calls for device registration and profile settings. A successful registration
 * stores the returned user in currentUser and in preferences, from which loadUserProfileLocaly can
 * restore it later. Logout listeners are kept in a synchronized list and called in the order they
 * were added.
 */
package renbedor.LiCore;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.LiIAPmanagerInterface;
import renbedor.kit.Social.LiInitializerCallbacks;
import renbedor.kit.facebook.LiFBmanager;

import com.renbedor.User.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's shared state and the calls its managers share: context, current user, device and
 * session flags, preferences, database and the device registration.
 */
public class LiCoreManager {

	private static final String TAG = "LiCoreManager";

	/**
	 * getSharedPrefrences, getDatasource, isOnline and setDeviceSize all dereference this, so it
	 * must be assigned before any of them is called.
	 */
	public static Context mContext;
	protected static Context mActivityContext;
	public static String RENBEDOR_APPLICATION_KEY;
	public static boolean RENBEDOR_DEBUG = false;

	protected static LiRequestConst.RequestCallback.LiCallbackInitialize LiInitCallBack;
	protected static LiCallbackIAPInitialize mLiCallbackIAPInitialize;

	public static User currentUser;
	protected static LiFBmanager fbManager;

	protected static boolean isOnline = false;
	protected static boolean isIAPenabled = true;
	protected static boolean isProcessing = false;
	protected static boolean isRegistered = false;
	protected static boolean isInitialized = false;
	protected static boolean dbInitialized = false;
	protected static boolean lodaing = false;
	protected static boolean didregister = false;
	protected static boolean isFirstSessionForDay = false;
	protected static boolean isDevelopmentMode = false;
	protected static boolean allowInternetConnection = false;
	/**
	 * Fixed once, when the class loads, and never changed afterwards.
	 */
	protected static final boolean inEmulator = Build.FINGERPRINT.startsWith("generic")
			|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("google_sdk");
	protected static boolean isTablet = false;
	protected static String localized;
	protected static String mSessionUdid;
	protected static String deviceUID;
	/** The push service's registration token, or null before the device got one. */
	protected static String C2DM_ID;

	/**
	 * The reader and writer handles; the writer falls back to the reader when it was never set, so
	 * both can be the same object.
	 */
	private static LiCoreDBmanager datasource;
	private static LiCoreDBmanager datasourceWriter;
	private static final List<LiInitializerCallbacks.LiCallBackLogout> logoutCallbacks =
			new ArrayList<LiInitializerCallbacks.LiCallBackLogout>();

	/**
	 * A new LiSharedPrefs is built around mContext on every call rather than one being kept.
	 */
	protected static LiSharedPrefs getSharedPrefrences() {
		return new LiSharedPrefs(mContext);
	}

	protected static LiCoreDBmanager getDatasource() {
		// Created from mContext on first use; after setDatasource, later calls return the object
		// that was set.
		if (datasource == null)
			datasource = LiCoreDBmanager.getLiCoreDBmanager(mContext);
		return datasource;
	}

	protected static void setDatasource(LiCoreDBmanager source) {
		datasource = source;
	}

	protected static LiCoreDBmanager getDatasourceWriter() {
		// When no writer was set, the reader is used and remembered, so a later setDatasource no
		// longer changes the writer.
		if (datasourceWriter == null)
			datasourceWriter = getDatasource();
		return datasourceWriter;
	}

	protected static void setDatasourceWriter(LiCoreDBmanager writer) {
		datasourceWriter = writer;
	}

	/** Reads the network state into isOnline. */
	protected static boolean isOnline() {
		// Gives false when there is no connectivity service or no active network, and also stores
		// the result in the field of the same name.
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		isOnline = info != null && info.isConnected();
		return isOnline;
	}

	/** Sets isFirstSessionForDay when no session has run yet today, and stores today. */
	protected static void CheckFirstSessionOfADay() {
		// The day string is formatted with Locale.US so its digits don't depend on the device
		// language. The flag is true unless the stored day equals today, and today is then stored,
		// so a second call on the same day sets it false.
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		isFirstSessionForDay = !today.equals(getSharedPrefrences().getStringValueFromSharedPref(
				LiRequestConst.getSpLastSessionDay()));
		getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpLastSessionDay(), today);
	}

	/** Sends what was kept while offline: the store's actions and the analytics queue. */
	protected static void returnToOnline() {
		// Does nothing while offline; this check also refreshes the isOnline flag.
		if (!isOnline())
			return;
		if (isIAPenabled && LiIAPmanagerInterface.getInstance() != null)
			LiIAPmanagerInterface.getInstance().onReturnToOnline();
		// Analytics are sent on a new thread because sendAnalytics makes a blocking request;
		// AnAction's send lock stops two such threads from sending at the same time.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AnAction.sendAnalytics();
			}
		}).start();
	}

	protected static void setDeviceSize() {
		// Masks screenLayout down to its size bits: LARGE and XLARGE count as a tablet, while
		// SMALL, NORMAL and UNDEFINED don't.
		int size = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		isTablet = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Restores the current user and the profile from preferences. */
	protected static void loadUserProfileLocaly() {
		// Only the id and the two balances are restored; every other User field keeps what new
		// User() gave it.
		User user = new User();
		user.UserID = getSharedPrefrences().getStringValueFromSharedPref(LiRequestConst.getSpRenbedorUserId());
		user.UserMainCurrencyBalance = getSharedPrefrences().getIntValueFromSharedPref(LiRequestConst.getSpUserMainCurrency());
		user.UserSecondaryCurrencyBalance = getSharedPrefrences().getIntValueFromSharedPref(
				LiRequestConst.getSpUserSecondryCurrency());
		currentUser = user;
		ProfileData.getInstance().loadFromSharedPref();
	}

	/** Gets from the server the bounds of the spend and use profiles, and applies them. */
	protected static void getProfileSettings() {
		// Runs with startSync, so the calling thread waits for the response.
		LiObjRequest request = new LiObjRequest();
		request.setClassName("ProfileSettings");
		request.setAction(LiRequestConst.RequestAction.GET_PROFILE_SETTINGS);
		request.setGet(LiRequestConst.QueryKind.FULL);
		LiRequestConst.LiObjResponse response = request.startSync();
		// On any response type other than success, nothing is stored and the earlier settings
		// remain.
		if (response.LiRespType != LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)
			return;
		try {
			// The "ProfileSettings" object is stored as text in the user-profile preferences, and
			// updateProfile runs only after that. A JSON error skips both steps, and an update
			// error leaves the new text stored; both errors are only logged.
			getSharedPrefrences().putStringValueToSharedPref(ProfileData.PROFILE_SETTINGS,
					response.LiRespData.getJSONObject("ProfileSettings").toString(), LiRequestConst.getUserProfilePrefs());
			ProfileData.updateProfile();
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Failed reading profile settings", e);
		} catch (LiErrorHandler e) {
			LiLogger.logError(TAG, "Failed updating profile", e);
		}
	}

	/**
	 * Registers the device with the server. With storeUser the returned user becomes the
	 * current user and the device is marked registered.
	 */
	protected static LiRequestConst.LiObjResponse registerDevice(boolean async, boolean storeUser) throws LiErrorHandler {
		LiObjRequest request = new LiObjRequest();
		request.setClassName("Device");
		request.setAction(LiRequestConst.RequestAction.REGISTER_DEVICE);
		request.setGet(LiRequestConst.QueryKind.FULL);
		request.addParametersArrayValue("UDID", deviceUID);
		request.addParametersArrayValue("DeviceToken", C2DM_ID);
		request.addParametersArrayValue("IsTablet", isTablet);
		request.addParametersArrayValue("Language", localized);
		request.addParametersArrayValue("Model", Build.MODEL);
		request.addParametersArrayValue("OSVersion", Build.VERSION.RELEASE);
		// Latitude and longitude are sent only when LiGeoManager holds a last location.
		if (LiGeoManager.lastLocation != null) {
			request.addParametersArrayValue("Latitude", LiGeoManager.lastLocation.getLatitude());
			request.addParametersArrayValue("Longitude", LiGeoManager.lastLocation.getLongitude());
		}
		// The async path returns null at once and ignores storeUser, so no user is stored and no
		// flag is set.
		if (async) {
			request.startASync();
			return null;
		}
		LiRequestConst.LiObjResponse response = request.startSync();
		// Only a successful synchronous call with storeUser changes state: setUser makes the
		// response's "User" object current, both registration flags are saved, and isInitialized
		// becomes true. A missing or malformed "User" throws RESPONSE_ERROR before the flags are
		// written.
		if (storeUser && response.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL) {
			try {
				setUser(new User(response.LiRespData.getJSONObject("User")));
			} catch (LiJSONException e) {
				throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, e.getMessage());
			}
			getSharedPrefrences().putBoolValueToSharedPref(LiRequestConst.getSpDeviceDidRegistered(), true);
			getSharedPrefrences().putBoolValueToSharedPref(LiRequestConst.isNotFirstRegistration(), true);
			isInitialized = true;
		}
		return response;
	}

	/** Makes the user current and stores its id and balances. */
	protected static void setUser(User user) {
		// These three stored values are what loadUserProfileLocaly reads back.
		currentUser = user;
		getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserId(), user.UserID);
		getSharedPrefrences().putIntValueToSharedPref(LiRequestConst.getSpUserMainCurrency(), user.UserMainCurrencyBalance);
		getSharedPrefrences().putIntValueToSharedPref(LiRequestConst.getSpUserSecondryCurrency(),
				user.UserSecondaryCurrencyBalance);
	}

	public static void addLiCallBackLogout(LiInitializerCallbacks.LiCallBackLogout callBackLogout) {
		synchronized (logoutCallbacks) {
			// Each callback is added at most once; adding an object that equals one already in the
			// list does nothing.
			if (!logoutCallbacks.contains(callBackLogout))
				logoutCallbacks.add(callBackLogout);
		}
	}

	/** Tells the registered callbacks that the user logged out. */
	protected static void notifyLogout(LiRequestConst.RequestAction action) {
		synchronized (logoutCallbacks) {
			// The callbacks run on the calling thread, in the order they were added, while the
			// list's lock is held.
			for (LiInitializerCallbacks.LiCallBackLogout callBackLogout : logoutCallbacks)
				callBackLogout.onLogout(action);
		}
	}
}
