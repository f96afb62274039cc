/*
 * Drives the SDK's startup. initializeLiCore stores the contexts and key, checks stored
 * preferences, sets up optional billing and Chartboost, then calls startInit, which runs
 * HttpReqAsync off the calling thread. That task loads configuration, which starts a
 * profile-loading thread, then creates a session id, opens the database and starts two worker
 * threads, device registration and IAP store setup. Each worker reports to doWhenFinished, and a
 * static counter shared through the singleton manager calls notifyInitComplete on the second
 * report. That posts to a Handler that fires the init callback and starts a session, then push
 * registration, going back online and inventory loading follow. isProcessing blocks a second init
 * while one runs, and onDestroy clears it along with the singleton.
 */
package renbedor.LiCore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import renbedor.LiCore.Udid.OpenUDID_manager;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.promotion.sessions.LiSessionManager;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.LiIAPmanagerInterface;
import renbedor.kit.facebook.LiFBmanager;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiManager;
import com.renbedor.Chartboost.LiChartboostManager;
import com.renbedor.Promotion.Promotion;
import com.renbedor.User.User;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.UUID;

/**
 * Singleton kept in manager. Most of the state it reads and writes, such as mContext, isProcessing
 * and deviceUID, is static and comes from LiCoreManager, so instance and static methods share one
 * copy for the whole process.
 */
final class LiCore extends LiCoreManager implements IFinishedTherad{

	private static final String TAG = "LiCore: ";

	/**
	 * Set in initializeLiCore from the negated "not first registration" preference and read in
	 * doWhenFinished, which skips inventory loading while it is true.
	 */
	static boolean FirstRegister = true;
	/**
	 * When true, initializeLiCore shows no sandbox toast.
	 */
	public static boolean disableSandboxPopUp = false;
	/**
	 * Started by loaderAndConfig; the init task joins it before starting device registration, so
	 * profile, locale and tablet data are loaded first.
	 */
	private static Thread tLoadProfile;
	/**
	 * Created lazily by getLiCore and set back to null by onDestroy; setCurrentUser refuses to act
	 * while it is null.
	 */
	public static LiCore manager = null;

    /**
     * Returns false without storing the user when the core has not been created yet, and true once
     * the user is stored.
     */
    public static boolean setCurrentUser(User currentUser){
        if(manager==null) return false;
        LiCoreManager.currentUser = currentUser;

        return true;
    }


    /**
     * Runs the whole init sequence in doInBackground; onPreExecute and onPostExecute do nothing,
     * so completion is signalled through doWhenFinished, not through the task result.
     */
    static class HttpReqAsync extends AsyncTask<Object, Integer, String> {
		private HttpReqAsync() {
		}

		/**
		 * Executes a new task, not this one; an AsyncTask runs only once, so startInit builds a
		 * holder and this call starts the real run.
		 */
		public void httpReqAsync() {
			new HttpReqAsync().execute("");
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... arg0) {
			// registerNewUdid later registers only when isOnline is true.
			isOnline();

			// Load configuration file
			try {
				// A configuration failure is passed to the init callback, but the task keeps
				// going: the database and both workers still start.
				manager.loaderAndConfig();
			} catch (LiErrorHandler e) {
				if (LiInitCallBack != null) {
					LiInitCallBack.onFailure(e);
				}
			}

			// A fresh session id on every init, persisted in the user-profile preferences.
			mSessionUdid = UUID.randomUUID().toString();
            getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpSessionUdid(), mSessionUdid,
                    LiRequestConst.getUserProfilePrefs());
			// fbManager stays null when Facebook is disabled, so its users must check for null.
			if (LiConfig.isFacebookEnabled()) {
				fbManager = LiFBmanager.getInstance();
			} else {
				fbManager = null;
				LiLogger.logInfo(TAG,
						"To Use Facebook, Please enable Facebook in LiConfig.EnableFacebook and add Facebook library");
			}

			// Initialize DB
			LiLogger.logInfo(TAG + "initialize LiCore SqliteDB", "Initialize DB");
			// CreateDB must run first because it sets the datasource the two open calls use;
			// dbInitialized is set only after both connections are open.
			manager.CreateDB();
			manager.openDBWritable();
			manager.openDBreadable();
			dbInitialized = true;

			// Calls doWhenFinished whether IAP is disabled, initStore succeeds or it fails, so the
			// counter always gets this worker's report.
			Runnable runnableIAP = new Runnable() {
				public void run() {
					//initialize IAP
					if (isIAPenabled) {
						try {
							LiIAPmanagerInterface.initStore();
						} catch (LiErrorHandler e) {
							if (mLiCallbackIAPInitialize != null) {
								mLiCallbackIAPInitialize.errorReceiver("Failed initializing In app Store", e);
							}
						}
					}
					manager.doWhenFinished();
				}
			};
						
			// Registers the device or reloads the known user, as decided in createUDIDAndRegister.
			Runnable runnableDevice = new Runnable() {
				public void run() {
					//Load UDID and register Device
                    try {
                        createUDIDAndRegister();
                    } catch (LiErrorHandler e) {
                        LiLogger.logWarning(TAG, "Error generating UDID");
                    }
                    // Reported on failure too, so the init cycle ends and a later init can run.
                    manager.doWhenFinished();

					LiLogger.log("INITIALIZE",
							"************************      Renbedor Device Registered  \t  **********************");

				}
			};
			
			Runnable runnableProfileSetting = new Runnable() {
				public void run() {
					// get settings for profile and login
					getProfileSettings();
				}
			};
			
			// This thread is not joined and does not report to doWhenFinished, so init completion
			// does not wait for the profile settings.
			Thread tgetProfileSettings = new Thread(runnableProfileSetting);
			tgetProfileSettings.start();
			
			// join blocks this background task until the local profile and locale load ends.
			try {
				// wait for the local profile load before registering the device
				if(tLoadProfile!=null&&tLoadProfile.isAlive()){
					tLoadProfile.join();
				}
				
				// The two workers run in parallel in any order; the counter in doWhenFinished
				// makes completion wait for both.
				Thread tRegDevice = new Thread(runnableDevice);
				Thread tLoadIAP = new Thread(runnableIAP);
				
				tRegDevice.start();
				tLoadIAP.start();
				
			} catch (InterruptedException e1) {
				LiLogger.logWarning(TAG, "Error InterruptedException " + e1.getMessage());
			}
			
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	// ===========================================================
	// Fields
	// ===========================================================
	private static int counterFinishedTThreadTasks = 0;

	// ===========================================================
	// Constructors
	// ===========================================================

	public LiCore() {

		if (mContext == null) {
			return;
		}
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public static Context getContext() {
		return mContext;
	}

	/**
	 * The first call creates the instance and logs version and server details once; later calls
	 * return the same instance until onDestroy clears it.
	 */
	protected static LiCore getLiCore() {
		if (manager == null) {
			manager = new LiCore();
			LiLogger.log("INITIALIZE",
					"************************         Created LiCore        ************************");

			LiLogger.log("Versions", "version = 2.1.2");
			LiLogger.log(
					"Versions",
					"Framework version = "
							+ String.valueOf(2.1));
			LiLogger.log(
					"Versions",
					"SDK version   = "
							+ String.valueOf(LiConfig.getSDKVersion()));
			LiLogger.log("Server",
					" Working on "
							+ (LiConfig.isSandbox() ? "Development"
									: "Production") + " Server");
			isDevelopmentServer();

		}

		return manager;
	}

	protected static void initializeLiCore(Context context,
			String renbedorKey, LiCallbackIAPInitialize liCallbackIAPInitialize) throws LiErrorHandler {
		// The application context is kept for long-lived use, and the caller's own context is
		// stored separately in mActivityContext.
		mContext = context.getApplicationContext();

		mActivityContext = context;
		manager = getLiCore();
		if (LiConfig.isSandbox() && !disableSandboxPopUp ) {
			Toast.makeText(
					context,
					"Working in Sandbox Mode. \nRemember, Change LiConfig settings before uploading to Play Store",
					Toast.LENGTH_LONG).show();
		}

		RENBEDOR_APPLICATION_KEY = renbedorKey;
		mLiCallbackIAPInitialize = liCallbackIAPInitialize;

		// A failed signature check is only logged here; initialization continues.
		if (!getSharedPrefrences().verifySignSharedPref(LiRequestConst.getPrefsName())){
			LiLogger.logWarning(TAG + " initializeLiCore", " files tempared, User data cleared");
		}

		// When the stored flag is true, FirstRegister becomes false and doWhenFinished will load
		// the user inventory.
		FirstRegister = !getSharedPrefrences().getBoolValueFromSharedPref(
				LiRequestConst.isNotFirstRegistration());

		final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// FROYO is API level 8, so strict mode is turned on from that level up.
		if (currentapiVersion >= Build.VERSION_CODES.FROYO) {
			LiUtility.turnOnStrictMode();
			Log.d(TAG, "Strict Mode On");
		} else {
			Log.d(TAG, "Strict Mode Off");
		}

		// start InAppBilling
		if (isIAPenabled) {
			LiIAPmanagerInterface.getInstance();
		}

		// Chartboost init needs both the config flag and the SDK class present at runtime, which
		// isChartboostEnabled checks by reflection.
		if(LiConfig.isChartboostEnabled()){
			if(isChartboostEnabled()){
				LiChartboostManager.init();
			}
			LiLogger.logInfo(TAG, "Chartboost support coming soon");
		} else {

			LiLogger.logInfo(TAG,
					"To Use Chartboost, Please enable in LiConfig.EnableChartboost and add Chartboost library");
		}

		// re-register code
		if (!isProcessing) {
			// Runs only when no init is in progress; notifyInitComplete and onDestroy clear
			// isProcessing so that a later call can start again.
			startInit();
		}


	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * we load and set parameters from the local configuration
	 * 
	 * @throws LiErrorHandler
	 */
	protected void loaderAndConfig() throws LiErrorHandler {
		LiLogger.logDebug(TAG + " LoaderAndConfig", "LOADING CONFIGURATION FILE");

		// Both version checks only warn: an SDK version of 1 gives the first warning and a
		// framework version of 3 gives the second, and loading goes on.
		if (2 > LiConfig.getSDKVersion()) {
			LiLogger.logWarning("LiCore: Warning", "SDK Version is not updated");
		}

		if (LiConfig.getFrameworkVersion() > 2) {
			LiLogger.logWarning("LiCore: Warning", "Framework is not updated");
		}

		//getting aplicasaDebug mode by user
		if(LiConfig.isRenbedorDebugEnabled()){
			// Within this class the debug flag is only ever switched on, never back off.
			RENBEDOR_DEBUG = true;
			LiLogger.logDebug("LiCore:  Renbedor Debug", "Debug mode: "
					+ "ON ");
		} else {
			LiLogger.log("LiCore: Renbedor Debug", "Debug mode: "
					+ "OFF ");
		}

		// . getting details of user and Viral Gift
		Runnable runnable = new Runnable() {
			// Runs on tLoadProfile; the ProfileData instance is created before the profile fields
			// are loaded into it.
			public void run() {
				// get UserProfleData instance
				ProfileData.getInstance();

				// load user profile fields
				loadUserProfileLocaly();

				//load localized and is tablet
				LoadLocalizedAndIsTablet();

			}
		};
		// Kept in a field, not a local, so the init task can join it.
		tLoadProfile = new Thread(runnable);
		
		tLoadProfile.start();

		LiLogger.logDebug(TAG + "INITIALIZE",
				"REGISTRATING DEVICE");
		if (LiConfig.isLocationServiceEnabled()) {
			LiLogger.logInfo(TAG + "INITIALIZE",
					"************************      STARTING LOCATION      ************************");
			// The geo manager is created only for its side effects. A missing location permission
			// is reduced to a warning, while any other error is rethrown to the init task's catch.
			try {
				new LiGeoManager(null);
			} catch (LiErrorHandler error) {
				if (error.getErrorType() == LiErrorHandler.RenbedorResponse.MISSING_LOCATION_PERMISSION)
					LiLogger.logWarning("LiCore: GeoManager",
							"Geo Manager Not Started");
				else
					throw error;
			}
		} else {
			LiLogger.logInfo(TAG + "INITIALIZE",
					"Location Services not available");
		}



		LiLogger.logInfo(TAG + " INITIALIZE","************************      STARTING SERVICE      ************************");

		// The internet flag is only set here, and only to true when the permission is granted.
		if(mContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)
			setAllowInternetConnection(true);
	}


	// * USER GET SET *//

	/**
	 * Get renbedor userID
	 * 
	 * @return
	 */
	protected String getRenbedorUserID() {
		// Gives an empty string, not null, when there is no current user.
		if (currentUser != null)
			return currentUser.getUserID();

		return "";
	}

	protected void setRenbedorUserID(String userID) {

		// As with the name, the id is applied only when a current user exists.
		if (currentUser != null)
			currentUser.UserID = userID;

	}

	protected void setRenbedorUserName(String mName) {

		// The name is assigned before the context check, so the warning below only tells the
		// caller that init has not run; it does not undo the assignment.
		if(currentUser!=null)
			currentUser.UserName = mName;
        if( mContext==null){
            LiLogger.logWarning("LiCore: Renbedor service wasn't initialized", "use: SDKmanager.initialize(this)");
            return;
        }

	}

	/**************************************************************************/
	/***************************** INITIALIZE *********************************/
	/**************************************************************************/

	/**
	 * Initilize DB 1. load configuration file 2. load current user 3 . get
	 * device's UDID 4. create database at renbedor id not exsists 5. check if
	 * user is not registered then request to register.
	 * 
	 * @throws LiErrorHandler
	 */
	public static void startInit() throws LiErrorHandler {
		// Set before the task starts, so a second initializeLiCore during this run skips
		// startInit.
		isProcessing = true; // flag to stop more than one initialize
		// Resetting the counter lets the next two doWhenFinished calls complete this run.
		counterFinishedTThreadTasks = 0; // restart counter starting 1 init
		
		LiLogger.logDebug(TAG, "Start Init");
		HttpReqAsync initializeDBandRegister = new LiCore.HttpReqAsync();
		initializeDBandRegister.httpReqAsync();
	}

	// calling complete on uithread
	static final Handler handler = new Handler() {
		public void handleMessage(Message msgs) {
			LiLogger.log("INITIALIZE", "**********************      Init Compeleted   \t  **********************");
			LiInitCallBack.onCompleteInitialize();
			LiSessionManager.resetSession();
			LiSessionManager.sessionStart(mContext);
		}
	};
	
	/** check if all/part(IAP) is done */
	private static void notifyInitComplete() {
		LiLogger.log("INITIALIZE", "**********************      Notify Init Complete  \t  **********************");

		// Returns at once when no init is running, so a repeated notification does nothing.
		if (!isProcessing)
			return;

		// The callback fires only when registration succeeded; LiInitCallBack is checked here
		// because handleMessage calls it without a check.
		if (isRegistered && LiInitCallBack != null) {

			
			handler.sendEmptyMessage(1);

			
		}

		// Cleared even when registration failed, so onResume or a new initialize can retry.
		isProcessing = false;

		if (isIAPenabled) {
			LiFileCacher.cahcePromotion(true);
			LiFileCacher.cahceIAP(true);
		}
	}

	/**
	 * Must call method after finished device register and finished IAP load, if
	 * everything is done will finished the Initialize
	 */
	@Override
	public synchronized void doWhenFinished(){

		// Both init workers, device registration and IAP, call this on the same manager instance,
		// so the count reaches 2 only after both have reported. The device worker reports even
		// when createUDIDAndRegister throws. Calls past the second do nothing until startInit
		// resets the counter to 0.
		counterFinishedTThreadTasks++;
		if (counterFinishedTThreadTasks == 2) {
			notifyInitComplete();

			// If first Session of the day reset first promotion views count
			if (isFirstSessionForDay) {
				// isFirstSessionForDay is set by CheckFirstSessionOfADay during
				// createUDIDAndRegister, which runs before this point.
				Promotion.resetPromotionViewTodayCounter();
			}

			// regitser to GCM
			C2DM_ID = getSharedPrefrences().getStringValueFromSharedPref(LiRequestConst.getDeviceToken());

			// Push registration runs on its own thread, and only when push is enabled and no
			// device token is stored.
			if (LiConfig.isPushEnabled() && C2DM_ID == null) {
				new Thread(new Runnable(){

						@Override
						public void run() {
							LiLogger.logInfo(TAG, "registerToGCM");
							Renbedor.registerToGCM();
						}

					}
				).start();

			} else {
				LiLogger.logInfo(TAG, "not Running register To GCM");
			}


			returnToOnline();

			if (isIAPenabled) {
				LiLogger.log(TAG, "load VG Inventory");
				try {
					// we don't load inventory at this point at device's first
					// register
					if (FirstRegister == false)
						LiIAPmanagerInterface.getCurrentUserInventory();
				} catch (LiErrorHandler e) {
					LiLogger.log(TAG, e.getMessage());
				}
			}
		}
	}

	/**
	 * Get UDID from OpenUDID If Null, try to create new one & save to sp
	 * @throws LiErrorHandler 
	 */
	protected static void createUDIDAndRegister() throws LiErrorHandler {
		// Takes one of three paths. With a stored UDID and the registered flag, it reloads the
		// saved user and marks the core registered and initialized. In an emulator it creates a
		// random UUID and registers it. Otherwise it asks OpenUDID and registers in the callback.
		String udid  = getSharedPrefrences().getStringValueFromSharedPref(LiRequestConst.getSpUniqueDeviceId());


		didregister = getSharedPrefrences().getBoolValueFromSharedPref(
				LiRequestConst.getSpDeviceDidRegistered());

		// check if this is first session of a day
		CheckFirstSessionOfADay();

		// Example: a stored UDID with the flag true takes this branch, while a null UDID takes
		// another branch even when the flag is true.
		if (udid != null && didregister) {
			lodaing = true;

			String userID = getSharedPrefrences().getStringValueFromSharedPref(
					LiRequestConst.getSpRenbedorUserId());
			LiLogger.logDebug(TAG
					+ "createUDIDAndRegister - Users ID", userID);

			//get current user from web
			LiObjRequest.loadCurrentUser(userID);

			isRegistered = true;

			deviceUID = udid;
			isInitialized = true;

		} else if (inEmulator) {
			// Unlike the OpenUDID path, this path stores no register date.
			deviceUID = udid = UUID.randomUUID().toString();
			getSharedPrefrences().putStringValueToSharedPref(
					LiRequestConst.getSpUniqueDeviceId(), udid);

			registerNewUdid(udid);

		} else {
			// deviceUID is set inside the callback before registerNewUdid runs, which needs it to
			// be non-null.
			OpenUDID_manager.sync(mContext, new OpenUDID_manager.RenbedorUdid() {

				@Override
				public void onReceivedUDID(String udid) {
					// Save the UDID
					deviceUID = udid;
					getSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpRegisterDate(), (new Date()).getTime());
					getSharedPrefrences().putStringValueToSharedPref(
							LiRequestConst.getSpUniqueDeviceId(), udid);

					// Register New Device
					registerNewUdid(udid);
				}

			});
		}
	}

	/**
	 * Synchronized, so two registrations cannot overlap. It needs isOnline and a non-null
	 * deviceUID, and isRegistered stays false until a request succeeds.
	 */
	private static synchronized void registerNewUdid(String udid) {

		if (isOnline && deviceUID != null) {
			try {
				LiLogger.logDebug("LiCore: ", "Registrating Device with UDID " + udid);
				// Register to Renbedor Service
				isRegistered = false;
				LiRequestConst.LiObjResponse response = registerDevice(false, true);

				if (response.LiRespType != LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL) {

					// One retry after 500 ms; if both attempts fail, isRegistered stays false and
					// notifyInitComplete will not fire the callback.
					Thread.sleep(500);
					response = registerDevice(false, true);

					if (response.LiRespType != LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL) {
						LiLogger.logWarning("LiCore: ", "Device couldn't be registered; ");
					} else {
						isRegistered = true;
					}
				} else {
					isRegistered = true;
				}
			} catch (LiErrorHandler e) {
				LiLogger.logWarning("LiCore: ", "Device couldn't be registered; " + e.getMessage());
			} catch (InterruptedException e) {
				LiLogger.logWarning("LiCore: ", "Device couldn't be registered; " + e.getMessage());
			}
		} else {
			LiLogger.logWarning("LiCore: ", "Can't Register Device, Please retry udid "+ deviceUID);
		}
	}

	/**************************************************************************/
	/********************** APPLICATION CALL BACKS ****************************/
	/**************************************************************************/
	protected static void onPause() {
		Log.w(TAG, "Renbedor Paused");
	}

	public static void onStop() {
		Log.w(TAG, "Renbedor Stopped");
	}

	/**
	 * Clearing the singleton and both flags makes the next initialize build a new LiCore and start
	 * a full init.
	 */
	protected static void onDestroy() {
		Log.w(TAG, "Renbedor Destroy");
		isProcessing = false;
		isInitialized = false;
		manager = null;
	}

	protected static void onStart(Context context) {
		Log.w(TAG, "Renbedor Start");
	}

	protected static void onResume(Context context) {
		Log.w(TAG, "Renbedor Resumed");
		// if the previous initialize didn't complete, initialize again
        if(!isRenbedorServiceInitialized())
		LiManager.initialize(context, LiInitCallBack);
	}


    public static boolean onBackPressed(){
        // Always returns false, so the back press is never consumed here.
        return false;
    }

	private static void LoadLocalizedAndIsTablet() {

		// Stores the language code of the current locale, such as "en" for an English locale.
		localized = mContext.getResources().getConfiguration().locale.getLanguage();

		// set isTablet
		setDeviceSize();

		// write to SP
        LiJSONObject map = new LiJSONObject();
		// The tablet flag and language are written to preferences together as one map.
		try {
			map.put(LiRequestConst.getSpIsTablet(), isTablet);
			map.put(LiRequestConst.getSpLocalizedLang(), localized);
			getSharedPrefrences().putMapValueToSharedPref(map);
		} catch (LiJSONException e) {
			LiLogger.logError(TAG + " createUDIDAndRegister",
					"Failed puting map the shared prefrences");
		}
	}

	protected void setDeviceUID(String deviceUID) {
		// Writes the static field, so the value is shared by every user of the core.
		LiCoreManager.deviceUID = deviceUID;
	}

	/**
	 * 
	 * @return if is Renbedor Server is in Development mode or production
	 */
	public static boolean isDevelopmentMode() {
		return isDevelopmentMode;
	}

	protected static void setDevelopmentMode(boolean developmentMode) {
		isDevelopmentMode = developmentMode;
	}

	protected static Context getRenbedorContext() {
		return mContext;
	}

	public static boolean isRenbedorServiceInitialized() {
		return isInitialized;
	}

	public static boolean isAllowInternetConnection() {
		return allowInternetConnection;
	}

	protected static void setAllowInternetConnection(
			boolean allowInternetConnection) {
		LiCore.allowInternetConnection = allowInternetConnection;
	}

	public static boolean isRegistered() {
		return isRegistered;
	}

	protected static void setRegistered(boolean isRegistered) {
		LiCore.isRegistered = isRegistered;
	}

	/**
	 * Initialize data source and open writing connection
	 */
	public void CreateDB() {
		// Initialize db object and open db connetcion for writing
		setDatasource(LiCoreDBmanager.getLiCoreDBmanager(mContext));
		// set the source to writer
		setDatasourceWriter(getDatasource());
	}

	/**
	 * Open connection to Database for writing
	 */
	public void openDBWritable() {
		// After CreateDB the writer and the reader datasource are the same object.
		getDatasourceWriter().openWritable();
	}

	/**
	 * Open connection to Database for reading
	 */
	public void openDBreadable() {
		getDatasource().openReadable();
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	private static void isDevelopmentServer() {
		try {
			// Reads the private static DevelopmentMode field by reflection; on any listed failure
			// development mode stays unchanged.
			Class<?> c = Class.forName("com.renbedor.RenbedorManager.LiConfig");
			Field field = c.getDeclaredField("DevelopmentMode");
			field.setAccessible(true);
			LiLogger.log("Server", " Working on Renbedor's Developement Server");

			setDevelopmentMode(field.getBoolean(null));
		} catch (NoSuchFieldException | ClassNotFoundException | IllegalArgumentException | IllegalAccessException e) {

		}
	}

	public static boolean isChartboostEnabled(){
		try {
			// Detects the SDK by looking up its class and the sharedChartboost method without
			// calling it. On success it also sets Promotion.isChartboostEnabled, and each listed
			// exception returns false.
			Class<?> chartBoost = Class.forName("com.chartboost.sdk.Chartboost");
			Method sharedBoost = chartBoost.getDeclaredMethod("sharedChartboost");
			sharedBoost.setAccessible(true);
			LiLogger.log("Chartboost", " Chartboost enable");


			Promotion.isChartboostEnabled = true;
			return true;
		} catch (ClassNotFoundException e) {
			LiLogger.log("Chartboost", " Chartboost sdk not Include, if you wish to use Chartboost please add SDK");
			return false;
		}catch (IllegalArgumentException e) {
			LiLogger.log("Chartboost", " Chartboost sdk not Include, if you wish to use Chartboost please add SDK");
			return false;
		}catch (SecurityException e) {
			LiLogger.log("Chartboost", " Chartboost sdk not Include, if you wish to use Chartboost please add SDK");
			return false;
		}catch (NoSuchMethodException e) {
			LiLogger.log("Chartboost", " Chartboost sdk not Include, if you wish to use Chartboost please add SDK");
			return false;
		}


	}
}
