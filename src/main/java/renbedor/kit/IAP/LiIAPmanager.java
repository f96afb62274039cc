/*
 * Manages the in-app store: it loads virtual currencies, goods and categories from the local
 * database, checks each row against its stored hash, and runs Google Play purchases of virtual
 * currency through to server-side crediting. A single shared instance owns the billing helper, the
 * local IAP database and the balance manager, while static lists and maps hold the loaded
 * catalogue for every caller. Startup runs in two independent tracks: billing setup posts message
 * 2, and the three local loading threads post message 1 once all have finished. Only when both
 * tracks are done are purchases left over from earlier sessions queried, consumed and credited
 * through handleSuccessfullPurchase. Pending local IAP actions are sent to the server after each
 * local load and when the app comes back online.
 */
package renbedor.kit.IAP;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import renbedor.LiCore.IFinishedTherad;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiCryptography;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.promotion.sessions.ProfileDataData;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;
import renbedor.kit.IAP.IapAction.IapAction;
import renbedor.kit.IAP.IapAction.IapActionData;
import renbedor.kit.IAP.billing.Utils.LiIabException;
import renbedor.kit.IAP.billing.Utils.LiIabHelper;
import renbedor.kit.IAP.billing.Utils.LiIabResult;
import renbedor.kit.IAP.billing.Utils.LiInventory;
import renbedor.kit.IAP.billing.Utils.LiPurchase;
import renbedor.kit.IAP.billing.Utils.LiSecurity;
import renbedor.kit.IAP.billing.Utils.LiSkuDetails;
import renbedor.kit.Social.LiInitializerCallbacks;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.RenbedorManager.LiStore;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LiIAPmanager extends LiCoreManager implements
		LiInitializerCallbacks.LiCallBackLogout, IFinishedTherad {

	static String TAG = LiIAPmanager.class.getName();
	/**
	 * Holds only non-deal currencies that passed hash verification; it is replaced wholesale by
	 * loadIAPLocaly, so readers can briefly see the previous list while a reload is still running.
	 */
	public static List<VirtualCurrency> virtualCurrencyList = null;
	public static List<VirtualGood> virtualGoodList = null;
	public static List<VirtualGoodCategory> virtualGoodCategoryList = new ArrayList<VirtualGoodCategory>();

	/**
	 * Maps a non-deal virtual good ID to its position in virtualGoodList, and is filled in the
	 * same pass that builds that list.
	 */
	protected static Map<String, Integer> virtualGoodKeyMap = new HashMap<String, Integer>();
	/**
	 * Keyed by VirtualCurrencyID and includes deal currencies as well as regular ones, so lookups
	 * by ID find both kinds.
	 */
	protected static Map<String, VirtualCurrency> virtualCurrencyKeyToObjectMap = new HashMap<String, VirtualCurrency>();
	/**
	 * Keyed by the Google Play product identifier; purchase results arrive carrying only a SKU,
	 * and this map is how they are resolved back to a currency.
	 */
	protected static Map<String, VirtualCurrency> virtualCurrencyIdentifierKeyToObject = new HashMap<String, VirtualCurrency>();

	public static Map<String, LiSkuDetails> skuDetailsMap = new HashMap<String, LiSkuDetails>();

	protected static Map<String, VirtualCurrency> virtualCurrencyDealsKeyMap = new HashMap<String, VirtualCurrency>();
	protected static Map<String, VirtualGood> virtualGoodDealsKeyMap = new HashMap<String, VirtualGood>();
	/**
	 * Filled by buyVirtualCurrency, one entry per developer payload.
	 */
	private static Map<String, LiCallbackIAPPurchase> mLiCallbackIAPRequestMap = new HashMap<String, LiCallbackIAPPurchase>();
	/**
	 * The callback from the most recent buyVirtualCurrency call that passed one; every later
	 * purchase result is reported to it.
	 */
	private static LiCallbackIAPPurchase mLiCallbackIAPPurchase;
	/**
	 * Set only when message 2 reaches the handler, which happens after the billing helper finishes
	 * setup successfully; buyVirtualCurrency refuses to start until then.
	 */
	private static boolean isReadyForIABpurchase = false;
	private static boolean isSyncedIAP;
	LiIabHelper.OnIabPurchaseFinishedListener mPurchaseListener;

	private static Handler mHandler;
	protected LiIabHelper mHelper;
	protected LiIapDBmanager dbinstance;
	/**
	 * Counts the three loading threads started by loadIAPLocaly; it is never reset, so message 1
	 * is sent once per instance.
	 */
	private int counterFinishedTThreadTasks = 0;
	protected static LiIAPmanager instance;
	protected LiBalanceManager mBalanceManager;

	public static boolean getIsSyncedIAP() {
		return isSyncedIAP;
	}

	/**
	 * Creates the instance on first use; if construction throws, the error is logged and null is
	 * returned.
	 */
	public static LiIAPmanager getInstance() {
		if (instance == null) {
			try {
				instance = new LiIAPmanager(mLiCallbackIAPInitialize);
			} catch (LiErrorHandler e) {
				LiLogger.logError("LiIAPmanager getInstance",
						"failed creating instance");
			}
		}
		return instance;
	}

	/**
	 * Use this function to change the balance changed callback
	 * 
	 * @param liCallbackIAPBalanceChanged
	 */
	public static void setLiCallbackIAPBalanceChanged(
			LiCallbackIAPBalanceChanged liCallbackIAPBalanceChanged) {
		// Does nothing while no instance exists, so a callback set this early is not kept.
		if (instance != null) {
			getInstance().mBalanceManager.mLiCallbackIAPBalanceChanged = liCallbackIAPBalanceChanged;
		}
	}

	public static void refreshInstance() throws LiErrorHandler {
		// The constructor only initialises when instance is null, so it must be cleared first or
		// the new object would be left uninitialised.
		instance = null;
		instance = new LiIAPmanager(mLiCallbackIAPInitialize);
	}

	private LiIAPmanager(LiCallbackIAPInitialize liCallbackIAPInitialize)
			throws LiErrorHandler {

		// Constructing while an instance already exists leaves the new object empty and keeps the
		// existing one as the shared instance.
		if (instance == null) {
			instance = this;
			mHandler = new Handler(Looper.getMainLooper());
			mBalanceManager = LiBalanceManager.getInstance();
			dbinstance = new LiIapDBmanager();
			LiIAPmanager.addLiCallBackLogout(this);
			virtualCurrencyList = new ArrayList<VirtualCurrency>();
			virtualGoodList = new ArrayList<VirtualGood>();

			// The billing helper is only created once a real public key is configured
			if (LiConfig.getGooglePlayPublicKey().startsWith("<")
					|| LiConfig.getGooglePlayPublicKey().endsWith(">")) {
				return;
			}

			Log.d(TAG, "Creating IAB helper.");
			mHelper = new LiIabHelper(mContext, LiConfig.getGooglePlayPublicKey());

			mHelper.enableDebugLogging(LiConfig.isRenbedorDebugEnabled());
			// Setup finishes asynchronously in finishedInitIABHelper, which posts message 2.
			mHelper.startSetup(finishedInitIABHelper);
		}
	}

	/**
	 * Loads the store synchronously, so it must not be called on the main thread; a failure from
	 * initStore is dropped and the instance is returned anyway.
	 */
	public static LiIAPmanager getIapManagerAndInitStore()
			throws LiErrorHandler {
		new LiIAPmanager(mLiCallbackIAPInitialize);
		try {
			initStore(false);
		} catch (LiErrorHandler e) {
		}
		return instance;
	}

	public static LiIAPmanager getIapManagerAndInitStore(
			LiCallbackIAPInitialize liCallbackIAPInitialize)
			throws LiErrorHandler {
		// Returns null on the call that creates the instance, because loading then finishes
		// asynchronously and is reported through the callbacks; later calls return the existing
		// instance.
		if (instance == null) {
			new LiIAPmanager(liCallbackIAPInitialize);
			try {
				initStore();
			} catch (LiErrorHandler e) {
				LiLogger.logDebug("GetIapAndInitStore",
						"failed with error" + e.errorMessage);
				if (liCallbackIAPInitialize != null) {
					liCallbackIAPInitialize.errorReceiver("Failure Init Store",
							e);
				}
			}
			return null;
		} else {
			return instance;
		}
	}

	/**
	 * Use this function to get and initialize Virtual Goods and Virtual
	 * Currency.
	 * 
	 * @throws LiErrorHandler
	 */
	protected static void initStore() throws LiErrorHandler {
		initStore(true);
	}

	/**
	 * Both modes end by loading the local database: the async path does it in getStoreCallBack,
	 * and the sync path does it directly after recording whether the server call succeeded.
	 */
	protected static LiRequestConst.LiObjResponse initStore(boolean Async)
			throws LiErrorHandler {

		LiObjRequest request = new LiObjRequest();
		request.setClassName("GET_STORE");
		request.setAction(LiRequestConst.RequestAction.GET_STORE);
		request.setGet(LiRequestConst.QueryKind.FULL);
		request.addParametersArrayValue("VirtualCurrencyInGoogleStore", true);

		request.setCallback(getStoreCallBack);
		if (Async) {
			request.startASync();
			return null;
		} else {
			// isSyncedIAP only records whether this request succeeded; local data is loaded either
			// way, so on failure the previous database contents are used.
			LiRequestConst.LiObjResponse response = request.startSync();
			if (response.LiRespType != LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL) {
				isSyncedIAP = false;
			} else {
				isSyncedIAP = true;
			}
			loadIAPLocaly();
			return response;
		}
	}

	/**
	 * 
	 * @param liCurrency
	 *            MainCurrency/SencondaryCurrency
	 * @return Current Balance
	 */
	public static int getUserCurrencyBalance(IAP.LiCurrency liCurrency) {

		return getInstance().mBalanceManager.getUserCurrencyBalance(liCurrency);
	}

	/**
	 * Gathers the locally stored IAP actions that pass hash verification and sends them in one
	 * request, returning null when nothing is pending or when the request is sent asynchronously.
	 */
	protected static LiRequestConst.LiObjResponse sendActions(Boolean sendSync)
			throws LiErrorHandler {

		// The same random id is passed to getIapActions and then set as the request ID, tying the
		// selected rows to this request.
		String udid = UUID.randomUUID().toString();
		Cursor cursor = getInstance().dbinstance.getIapActions(udid);
		LiJSONArray array = getInstance().loadIapActionList(cursor);
		// Remove the signed data from the actions
		LiJSONArray jArray = new LiJSONArray();
		String signedData = "";
		for (int i = 0; i < array.length(); i++) {
			try {
				LiJSONObject jobj = array.getJSONObject(i);
				// The signed data is taken out of each action before the array is serialised and
				// is sent separately through setSignedData; when several actions carry it, the
				// value removed from the last of them is the one sent.
				if (jobj.has(IapActionData.LiFieldIapAction.IapActionData)) {
					signedData = (String) jobj
							.remove(IapActionData.LiFieldIapAction.IapActionData);
				}
				jArray.put(jobj);
			} catch (LiJSONException e) {
				LiLogger.logError(TAG, "Failed parsing IAP action");
			}
		}
		LiObjRequest request = null;
		// An empty or unverified set of actions sends no request at all.
		if (array != null && array.length() > 0) {
			request = new LiObjRequest();
			request.setClassName("IAP");
			request.setGet(LiRequestConst.QueryKind.FULL);
			request.setRequestID(udid);
			request.setAction(LiRequestConst.RequestAction.DO_IAP_ACTION);
			request.setClassName("IapAction");
			request.setSignedData(signedData);
			request.setStringParametersArray(jArray.toString());
			if (sendSync) {
				return request.startSync();
			} else {

				request.startASync();
				return null;
			}
		}
		return null;
	}

	/**
	 * Call this function to update current user VirtualGoodInventory. </br>
	 * When the request completes the local virtual good inventory is
	 * reloaded.</br>
	 * 
	 * @throws LiErrorHandler
	 */
	public static void getCurrentUserInventory() throws LiErrorHandler {

		LiObjRequest request = new LiObjRequest();
		request.setClassName("IAP");
		request.setAction(LiRequestConst.RequestAction.GET_INVENTORY);
		request.setGet(LiRequestConst.QueryKind.FULL);
		request.setCallback(getVirtualGoodInventory);
		request.addParametersArrayValue(LiCoreDBBuilder.COL_ID, currentUser.UserID);

		request.startASync();
	}

	/**
	 * sendActions reads the database and may send a network request, so it runs on a new thread
	 * rather than on the caller's thread.
	 */
	public void onReturnToOnline() {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					sendActions(false);
				} catch (LiErrorHandler e) {
					LiLogger.logError("IAP - onReturnToOnline",
							"Failed to send IAP offline action "
									+ e.getMessage());
				}
			}
		});
		t.start();
	}

	/**
	 * This callback will be called whenever the server has updated the users
	 * inventory.
	 */
	private static LiRequestConst.RequestCallback.GetVirtualGoodInventory getVirtualGoodInventory = new LiRequestConst.RequestCallback.GetVirtualGoodInventory() {

		// A failed inventory request is ignored, and the previously loaded goods remain in place.
		@Override
		public void onFailure(LiErrorHandler errorRespnse) {

		}

		@Override
		public void onCompleteGetInventory() {
			/*
			 * The virtual good inventory is reloaded in a separate thread.
			 */
			Runnable refreshInventory = new Runnable() {
				@Override
				public void run() {
					reloadVirtualGoodInventory();
				}
			};
			Thread t = new Thread(refreshInventory);
			t.start();

		}
	};

	/**
	 * Recomputes the integrity hash of a row as SHA-1 of the MD5 of its JSON text and compares it
	 * to the stored hash; any exception counts as a mismatch, so the caller discards the row.
	 */
	private boolean verifyItem(LiJSONObject jObj, String currentHash) {

		try {
			/*
			 * First hash the dictionaryRepresentation in MD5 format
			 */
			String md5 = LiCryptography.MD5(jObj.toString());
			/* Hash the MD5 with SHA1 and compare it to the stored hash */
			String hash = LiCryptography.HashSHA1(md5);
			if (currentHash.compareTo(hash) != 0) {
				return false;
			} else {
				return true;
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		} catch (LiErrorHandler e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Rebuilds the currency list from the cursor and closes it; rows whose hash does not match are
	 * deleted from the database instead of being returned.
	 */
	private static List<VirtualCurrency> loadVirtualCurrencyList(Cursor cursor,
			boolean setProductMap) {
		List<VirtualCurrency> list = new ArrayList<VirtualCurrency>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			int hashIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH);
			String hash = cursor.getString(hashIndex);
			VirtualCurrency item = new VirtualCurrency(cursor);

			try {
				if (getInstance()
						.verifyItem(item.dictionaryRepresentation(false), hash)) {
					// Deals never enter the returned list, and they go into the deals map only
					// when setProductMap is true; both kinds still go into the ID and identifier
					// maps.
					if (item.VirtualCurrencyIsDeal) {
						if (setProductMap)
							virtualCurrencyDealsKeyMap.put(
									item.VirtualCurrencyID, item);
					} else {
						list.add(item);
					}
					virtualCurrencyKeyToObjectMap.put(item.VirtualCurrencyID,
							item);
					virtualCurrencyIdentifierKeyToObject.put(
							item.VirtualCurrencyGoogleIdentifier, item);

				} else {
					LiLogger.logWarning(
							TAG,
							"Virtual Currency id:" + item.VirtualCurrencyID
									+ " Item failed verification");
					// After deleting a tampered row, the GET_STORE entry is also removed with
					// deleteGetsTable, the same class name initStore's request uses.
					getInstance().dbinstance.delete(
							"VirtualCurrency",
							item.VirtualCurrencyID);
					getDatasourceWriter().deleteGetsTable("GET_STORE");
				}

			} catch (LiErrorHandler e) {
				getDatasourceWriter().deleteGetsTable("GET_STORE");
				getInstance().dbinstance.delete(
						"VirtualCurrency",
						item.VirtualCurrencyID);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	/**
	 * Works like loadVirtualCurrencyList, but also records each regular good's list position,
	 * which keeps virtualGoodKeyMap aligned with the returned list.
	 */
	private static List<VirtualGood> loadVirtualGoodsList(Cursor cursor,
			boolean setProductMap) {
		List<VirtualGood> list = new ArrayList<VirtualGood>();

		cursor.moveToFirst();
		// index advances only for non-deal goods. For example, rows A (regular), B (deal), C
		// (regular) produce the list [A, C] and the map A→0, C→1.
		int index = 0;
		while (!cursor.isAfterLast()) {

			int hashIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH);
			String hash = cursor.getString(hashIndex);
			VirtualGood item = new VirtualGood(cursor);

			try {
				if (getInstance().verifyItem(
						item.dictionaryRepresentation(false), hash)) {
					if (item.VirtualGoodIsDeal) {
						if (setProductMap)
							virtualGoodDealsKeyMap.put(item.VirtualGoodID, item);
					} else {
						list.add(index, item);
						if (setProductMap)
							virtualGoodKeyMap.put(item.VirtualGoodID, index);
						index++;
					}

				} else {
					LiLogger.logWarning(
							TAG,
							"Virtual Good id:" + item.VirtualGoodID
									+ " Item failed verification");
					getInstance().dbinstance.delete(
							"VirtualGood",
							item.VirtualGoodID);
					getDatasourceWriter().deleteGetsTable("GET_STORE");
				}

			} catch (LiErrorHandler e) {
				getInstance().dbinstance.delete(
						"VirtualGood",
						item.VirtualGoodID);
				getDatasourceWriter().deleteGetsTable("GET_STORE");
			}

			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	public static void reloadVirtualGoodInventory() {
		Cursor cursor = getInstance().dbinstance.getVirtualGood();
		virtualGoodList = loadVirtualGoodsList(cursor, true);

	}

	/**
	 * Turns stored IAP actions into their server form, keeping only rows whose hash matches; rows
	 * that fail verification or cannot be read are deleted.
	 */
	private LiJSONArray loadIapActionList(Cursor cursor) {

		LiJSONArray Jarray = new LiJSONArray();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			int hashIndex = cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH);
			String hash = cursor.getString(hashIndex);

			try {
				IapAction item = new IapAction(cursor);
				LiJSONObject dictionary = item.dictionaryRepresentation();
				if (verifyItem(dictionary, hash)) {
					Jarray.put(item.dictionaryRepresentationToServer());
				} else {
					LiLogger.logWarning(TAG, "Stored Action Item failed verification");
					dbinstance.delete(
							"IapAction",
							item.IapActionID);
				}

			} catch (LiJSONException e) {
				// When the row cannot be parsed, no IapActionID is available, so the row is
				// deleted using the value in column 0.
				dbinstance.delete(
						"IapAction",
						cursor.getString(0));
			} catch (LiErrorHandler e) {
				dbinstance.delete(
						"IapAction",
						cursor.getString(0));
			}
			cursor.moveToNext();
		}
		cursor.close();
		cursor = null;
		return Jarray;
	}

	/**
	 * Categories have no hash check; the static list is replaced by the new one as well as being
	 * returned.
	 */
	private static List<VirtualGoodCategory> loadAppProductCategoryList(
			Cursor cursor) {
		List<VirtualGoodCategory> list = new ArrayList<VirtualGoodCategory>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			list.add(new VirtualGoodCategory(cursor));
			cursor.moveToNext();
		}
		virtualGoodCategoryList = list;
		cursor.close();
		cursor = null;
		return list;
	}

	protected static void updateUserBalance(int balance, IAP.LiCurrency currency,
			int delta, boolean isIncrease) {

		getInstance().mBalanceManager.updateUserBalance(balance, currency,
				delta, isIncrease);
	}

	public static void updateUserBalance(int mainBalance, int secondaryBalance) {
		getInstance().mBalanceManager.updateUserBalance(mainBalance,
				secondaryBalance);
	}

	/**
	 * Starts three threads, for currencies, goods and categories, and returns without waiting for
	 * them; each thread calls doWhenFinished, and the third to finish triggers message 1.
	 */
	public static void loadIAPLocaly() throws LiErrorHandler {

		if (instance == null) {
			new LiIAPmanager(mLiCallbackIAPInitialize);
		}
		Thread t_VirtualCurrency;
		Thread t_VirtualGood;
		Thread t_VirtualGoodCategory;

		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				Cursor cursor = getInstance().dbinstance.getVirtualCurrency();

				virtualCurrencyList = loadVirtualCurrencyList(cursor, true);
				getInstance().doWhenFinished();
			}
		};
		t_VirtualCurrency = new Thread(runnable);

		Runnable runnableProduct = new Runnable() {
			@Override
			public void run() {

				Cursor cursor = getInstance().dbinstance.getVirtualGood();
				virtualGoodList = loadVirtualGoodsList(cursor, true);
				getInstance().doWhenFinished();

			}
		};
		t_VirtualGood = new Thread(runnableProduct);

		Runnable runnableProductCategory = new Runnable() {
			@Override
			public void run() {
				Cursor cursor = getInstance().dbinstance
						.getVirtualGoodCategory();
				virtualGoodCategoryList = loadAppProductCategoryList(cursor);
				getInstance().doWhenFinished();

			}
		};
		t_VirtualGoodCategory = new Thread(runnableProductCategory);

		t_VirtualGood.start();
		t_VirtualCurrency.start();
		t_VirtualGoodCategory.start();
		// Pending actions are sent at the same time as the threads are loading, not after they
		// finish.
		try {
			sendActions(false);
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}
	}


	/**
	 * Message 1 means the local catalogue is loaded and message 2 means billing setup succeeded.
	 * Each message checks whether the other has already happened, so leftover purchases are
	 * recovered once, when the later of the two arrives. If message 2 arrives while the identifier
	 * map is still empty, recovery is left to message 1.
	 */
	final static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msgs) {
			// process incoming messages here
			if (msgs.what == 1) {
				LiLogger.log("LiIAPmanager",
						"**********************      IAP Loaded Compeleted   \t  **********************");
				if (mLiCallbackIAPInitialize != null) {
					mLiCallbackIAPInitialize.onFinishedInit();
				}
				// Left-over purchases need both billing and the loaded store
				if (isReadyForIABpurchase)
					handleFailedOnActivityResultRequests();
			} else if (msgs.what == 2) {
				LiLogger.log("LiIAPmanager",
						"**********************      IAP init Compeleted   \t  **********************");
				isReadyForIABpurchase = true;
				// An empty identifier map means no currencies are loaded yet, and without them a
				// recovered SKU cannot be resolved.
				if (!virtualCurrencyIdentifierKeyToObject.isEmpty())
					handleFailedOnActivityResultRequests();

			}
		}
	};

	@Override
	public synchronized void doWhenFinished() {
		counterFinishedTThreadTasks++;
		if (counterFinishedTThreadTasks == 3) {
			handler.sendEmptyMessage(1);
		}

	}

	/**
	 * 
	 * @param product
	 * @param quantity
	 * @return true if the operation succeed
	 */
	protected static synchronized boolean useVirtualGoods(VirtualGood product,
			int quantity,
			LiCallbackVirtualGoodRequest liCallbackVirtualGoodRequest) {

		boolean returnValue = false;
		try {
			returnValue = LiIapDoActions.UseVirtualGood(product, quantity);
			if (returnValue) {
				// The event is checked only on success, before the callback is told.
				LiEventManager
						.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_USED);
			}

		} catch (LiErrorHandler e) {
			if (liCallbackVirtualGoodRequest != null) {
				liCallbackVirtualGoodRequest.postActionFailed(
						IAP.LiIapAction.USE_VIRTUAL_GOOD, product, e);
			}
			return returnValue;
		}

		if (returnValue) {
			if (liCallbackVirtualGoodRequest != null) {
				liCallbackVirtualGoodRequest.postActionFinisedSuccessfully(
						IAP.LiIapAction.USE_VIRTUAL_GOOD, product);
			}

		}
		return returnValue;
	}

	/**
	 * Pays for the goods in the given currency through LiIapDoActions.PurchaseProduct; the success
	 * and failure reporting is the same as in useVirtualGoods.
	 */
	protected static synchronized boolean buyVirtualGoods(
			VirtualGood product,
			int quantity,
			IAP.LiCurrency currency,
			LiCallbackVirtualGoodRequest liCallbackVirtualGoodRequest) {
		boolean returnValue = false;
		try {
			returnValue = LiIapDoActions.PurchaseProduct(product, quantity,
					currency);

			if (returnValue) {
				LiEventManager
						.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_BOUGHT);
			}
		} catch (LiErrorHandler e) {
			if (liCallbackVirtualGoodRequest != null) {
				liCallbackVirtualGoodRequest.postActionFailed(
						IAP.LiIapAction.BUY_VIRTUAL_GOOD, product, e);
			}
			return returnValue;
		}

		if (returnValue) {
			if (liCallbackVirtualGoodRequest != null) {
				liCallbackVirtualGoodRequest.postActionFinisedSuccessfully(
						IAP.LiIapAction.BUY_VIRTUAL_GOOD, product);
			}
		}
		return returnValue;
	}

	/**
	 * Grants goods through LiIapDoActions.GiveProduct, without charging any currency.
	 */
	protected static synchronized boolean giveVirtualGoods(VirtualGood product,
			int quantity,
			LiCallbackVirtualGoodRequest liCallbackVirtualGoodRequest) {
		boolean returnValue = false;
		try {
			returnValue = LiIapDoActions.GiveProduct(product, quantity);
			if (returnValue) {
				LiEventManager
						.checkEvent(LiEventManager.EventActions.VIRTUAL_GOOD_GIVEN);
			}

		} catch (LiErrorHandler e) {
			if (liCallbackVirtualGoodRequest != null) {
				liCallbackVirtualGoodRequest.postActionFailed(
						IAP.LiIapAction.GIVE_VIRTUAL_GOOD, product, e);
			}
			return returnValue;
		}

		if (returnValue) {
			if (liCallbackVirtualGoodRequest != null) {
				liCallbackVirtualGoodRequest.postActionFinisedSuccessfully(
						IAP.LiIapAction.GIVE_VIRTUAL_GOOD, product);
			}
		}
		return returnValue;
	}

	/**
	 * Give Specific Amount of Virtual Currencies to the User
	 * 
	 * @param coins
	 * @param kind
	 *            The Kind of the Virtual Currency
	 * @return true if the operation succeed
	 */
	protected static synchronized boolean giveVirtualCurrency(int coins,
			IAP.LiCurrency kind,
			LiCallbackVirtualCurrencyRequest liCallbackVirtualCurrencyRequest) {

		// Builds a currency item just for this call, with price 0 and the given amount as its
		// credit, rather than looking one up in the catalogue.
		boolean returnValue = false;
		VirtualCurrency item = new VirtualCurrency();
		item.VirtualCurrencyID = "0"; // Indication that the give is manual.
		item.VirtualCurrencyPrice = 0;
		item.VirtualCurrencyCredit = coins;
		item.VirtualCurrencyKind = kind;
		try {
			returnValue = LiIapDoActions.GiveVirtualCurrency(item);
			if (returnValue) {
				LiEventManager
						.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_GIVEN);
			}
		} catch (LiErrorHandler e) {
			if (liCallbackVirtualCurrencyRequest != null) {
				liCallbackVirtualCurrencyRequest.postActionFailed(
						IAP.LiIapAction.GIVE_VIRTUAL_CURRENCY, coins, kind, e);
			}
			return returnValue;
		}
		if (returnValue && (liCallbackVirtualCurrencyRequest != null)) {
			liCallbackVirtualCurrencyRequest.postActionFinisedSuccessfully(
					IAP.LiIapAction.GIVE_VIRTUAL_CURRENCY, coins, kind);
		}
		return returnValue;
	}

	/**
	 * Mirrors giveVirtualCurrency, but deducts the amount through
	 * LiIapDoActions.UseVirtualCurrency.
	 */
	protected static synchronized boolean useVirtualCurrency(int coins,
			IAP.LiCurrency kind,
			LiCallbackVirtualCurrencyRequest liCallbackVirtualCurrencyRequest) {
		boolean returnValue = false;
		VirtualCurrency item = new VirtualCurrency();
		item.VirtualCurrencyID = "0"; // Indication that the give is manual.
		item.VirtualCurrencyPrice = 0;
		item.VirtualCurrencyCredit = coins;
		item.VirtualCurrencyKind = kind;
		try {
			returnValue = LiIapDoActions.UseVirtualCurrency(item);
			if (returnValue) {
				LiEventManager
						.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_USED);
			}
		} catch (LiErrorHandler e) {
			if (liCallbackVirtualCurrencyRequest != null) {
				liCallbackVirtualCurrencyRequest.postActionFailed(
						IAP.LiIapAction.USE_VIRTUAL_CURRENCY, coins, kind, e);
			}
			return returnValue;
		}
		if (returnValue && (liCallbackVirtualCurrencyRequest != null)) {
			liCallbackVirtualCurrencyRequest.postActionFinisedSuccessfully(
					IAP.LiIapAction.USE_VIRTUAL_CURRENCY, coins, kind);
		}
		return true;
	}

	/**
	 * Starts a Google Play purchase and returns true once the flow is launched; the outcome
	 * arrives later in mPurchaseFinishedListener. It returns false without launching when the key
	 * check fails or billing setup has not completed.
	 */
	protected static synchronized boolean buyVirtualCurrency(Activity activity,
			VirtualCurrency virtualCurrency,
			LiCallbackIAPPurchase liCallbackIAPPurchase) {

		if (LiConfig.getGooglePlayPublicKey().startsWith("<")
				|| LiConfig.getGooglePlayPublicKey().endsWith(">")) {
			LiLogger.logWarning(TAG,
					"Google Public Key wasn't set. Go to RenbedorManager/LiConfig and set it");
			return false;
		}

		if (!isReadyForIABpurchase) {
			LiLogger.logWarning(TAG,
					"In app billing services didn't initialize");
			return false;
		}

		// Rebuilds the helper if it was disposed; the new helper's setup runs asynchronously while
		// the purchase flow below is launched straight away.
		if (instance.mHelper == null) {
			instance.mHelper = new LiIabHelper(mContext, LiConfig.getGooglePlayPublicKey());
			if (instance.mHelper == null) {
				LiLogger.logWarning(TAG,
						"In app billing services didn't initialize");
				return false;
			}
			instance.mHelper.startSetup(finishedInitIABHelper);
		}

		String mProductId = virtualCurrency.VirtualCurrencyGoogleIdentifier;
		UUID uid = UUID.randomUUID();
		// The random developer payload links this launch to the database row written below and to
		// the callback map entry.
		String mDeveloperPayload = uid.toString();
		GregorianCalendar gc = new GregorianCalendar();
		// Current time in mili.
		purchasedVC = virtualCurrency;
		if (liCallbackIAPPurchase != null) {
			mLiCallbackIAPPurchase = liCallbackIAPPurchase;
			mLiCallbackIAPRequestMap.put(mDeveloperPayload,
					liCallbackIAPPurchase);

		}

		/**
		 * After this point we will set a recovery process in case the app
		 * crashed during purchase
		 */

		String timeStamp = String.valueOf(gc.getTimeInMillis());

		// Add Payment to DB for failure recovery.
		getInstance().dbinstance
				.addPayLoad(mProductId, mDeveloperPayload, timeStamp,
						LiSecurity.generateHash(mProductId + mDeveloperPayload
								+ timeStamp));

		getInstance().mHelper.launchPurchaseFlow(activity,
				virtualCurrency.VirtualCurrencyGoogleIdentifier, 287,
				mPurchaseFinishedListener, mDeveloperPayload);

		return true;
	}

	private static VirtualCurrency purchasedVC;
	// Callback for when a purchase is finished
	static LiIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new LiIabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(LiIabResult result, LiPurchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// Every failure result is reported as PURCHASED_CANCELED, whatever its actual cause.
			if (result.isFailure()) {
				if (mLiCallbackIAPPurchase != null) {
					mLiCallbackIAPPurchase
							.postActionFailed(
									IAP.LiIapAction.BUY_VIRTUAL_CURRENCY,
									purchasedVC,
									new LiErrorHandler(
											LiErrorHandler.RenbedorResponse.PURCHASED_CANCELED,
											"Purcahsed Canceled"));
				}
				return;
			}

			// Handle Consuming Item
			getInstance().mHelper.consumeAsync(purchase, mConsumeFinishedListener);

			handleSuccessfullPurchase(purchase.getSignature(), purchase.getSku(),
					purchase.getOriginalJson(),
					purchase.getPurchaseTime(),purchase.getDeveloperPayload());
		}
	};
	// Called when consumption is complete
	static LiIabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new LiIabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(LiPurchase purchase, LiIabResult result) {

			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			if (result.isSuccess()) {
				 Log.d(TAG,
				 "Consumption successful. Provisioning.");
			} else {
				Log.d(TAG, "Failed Consumption");
			}

			Log.d(TAG, "End consumption flow.");
		}
	};
	// Called when IAB helper finished init

	static LiIabHelper.OnIabSetupFinishedListener finishedInitIABHelper = new LiIabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(LiIabResult result) {
			LiLogger.log(TAG, "Setup finished.");

			// On a failed setup, isReadyForIABpurchase stays false, so every later
			// buyVirtualCurrency call is refused.
			if (result.isSuccess() == false) {
				LiLogger.logError("LiIAPmanager",
						"Failed starting IAB servies");
				return;
			}

			// The message goes to the handler, so the ready flag is set on the handler's thread
			// and not inside this callback.
			new Thread(new Runnable() {

				@Override
				public void run() {
					handler.sendEmptyMessage(2);

				}
			}).start();
		}
	};

	protected static VirtualCurrency getAppStoreItemByID(String appStoreItemID) {
		return virtualCurrencyKeyToObjectMap.get(appStoreItemID);
	}

	protected static VirtualCurrency getAppStoreItemByIdentifier(
			String appStoreItemID) {
		return virtualCurrencyIdentifierKeyToObject.get(appStoreItemID);
	}

	/**
	 * These lifecycle hooks only log, and they hold no billing state.
	 */
	public static void finish() {
		LiLogger.logDebug(TAG, "finish");

	}

	public static void onPause() {
		LiLogger.logDebug(TAG, "OnPause");

	}

	public static void onStop() {

		LiLogger.logDebug(TAG, "OnStop");
	}

	public static void onRestart() {
		LiLogger.logDebug(TAG, "OnRestart");

	}

	public static void onResume() {
		LiLogger.logDebug(TAG, "OnResume");

	}

	public static void onDestroy() {
		LiLogger.logDebug(TAG, "OnDestroy");

	}

	@Override
	public void onLogout(LiRequestConst.RequestAction action) {
		// Clears the local inventory of goods on logout; the catalogue and balances are left
		// untouched.
		int i = LiIapDBmanager.resetVirtualGoodInventory();
		LiLogger.logDebug(TAG, "Reseted " + String.valueOf(i)
				+ " Inventory elements");
	}

	/**
	 * Returns a new list holding the currencies of the requested kind; a kind other than the two
	 * handled here gives an empty list.
	 */
	protected static List<VirtualCurrency> getAllVirtualCurrency(
			IAP.LiCurrency currency) {
		if (virtualCurrencyList == null || virtualCurrencyList.isEmpty()) {
			try {
				// loadIAPLocaly only starts background threads, so the filtering below works on
				// whatever virtualCurrencyList holds at the moment it returns.
				LiIAPmanagerInterface.loadIAPLocaly();
			} catch (LiErrorHandler e) {
				LiLogger.logError(TAG + " getAllVirtualCurrency",
						"Failed Loading IAP localy");
			}
		}
		List<VirtualCurrency> returnList = new ArrayList<VirtualCurrency>();
		switch (currency) {
		case MainCurrency:
			for (VirtualCurrency v : virtualCurrencyList) {
				if (v.VirtualCurrencyKind.equals(IAP.LiCurrency.MainCurrency)) {
					returnList.add(v);
				}
			}
			return returnList;
		case SencondaryCurrency:
			for (VirtualCurrency v : virtualCurrencyList) {
				if (v.VirtualCurrencyKind.equals(IAP.LiCurrency.SencondaryCurrency)) {
					returnList.add(v);
				}
			}
			return returnList;
		default:
			return returnList;
		}
	}

	protected static List<VirtualGood> getAllVirtualGoods(
			IAP.GetVirtualGoodKind kind) {
		List<VirtualGood> returnList = new ArrayList<VirtualGood>();
		if (virtualGoodList == null || virtualGoodList.isEmpty()) {
			try {
				LiIAPmanagerInterface.loadIAPLocaly();
			} catch (LiErrorHandler e) {
				LiLogger.logError(TAG + " getAllVirtualGoods",
						"Failed Loading IAP localy");
			}
		}
		switch (kind) {
		case ALL:
			// ALL returns the shared list itself, while the other kinds return a filtered new
			// list.
			return virtualGoodList;
		case HasInventory:
			for (VirtualGood v : virtualGoodList) {
				if (v.VirtualGoodUserInventory > 0) {
					returnList.add(v);
				}
			}
			return returnList;
		case NoInventory:
			for (VirtualGood v : virtualGoodList) {
				if (v.VirtualGoodUserInventory == 0) {
					returnList.add(v);
				}
			}
			return returnList;
		default:
			return returnList;
		}
	}

	/**
	 * Filters goods by main category ID and inventory; a null category throws INPUT_VALUES_ERROR
	 * instead of returning an empty list.
	 */
	protected static List<VirtualGood> getVirtualGoodByCategory(
			VirtualGoodCategory virtualGoodCategory,
			IAP.GetVirtualGoodKind getVirtualGoodKind) throws LiErrorHandler {
		if (virtualGoodList == null || virtualGoodList.isEmpty()) {
			// Unlike the two getters above, a failure from this load is passed on to the caller.
			LiIAPmanagerInterface.loadIAPLocaly();
		}
		List<VirtualGood> returnList = new ArrayList<VirtualGood>();
		if (virtualGoodCategory != null) {
			switch (getVirtualGoodKind) {
			case ALL:
				for (VirtualGood item : virtualGoodList) {
					if (item.VirtualGoodMainCategory.VirtualGoodCategoryID
							.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0) {
						returnList.add(item);
					}
				}
				return returnList;
			case HasInventory:
				for (VirtualGood item : virtualGoodList) {
					if (item.VirtualGoodUserInventory > 0
							&& item.VirtualGoodMainCategory.VirtualGoodCategoryID
									.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0) {
						returnList.add(item);
					}
				}
				return returnList;
			case NoInventory:
				for (VirtualGood item : virtualGoodList) {
					if (item.VirtualGoodUserInventory == 0
							&& item.VirtualGoodMainCategory.VirtualGoodCategoryID
									.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0) {
						returnList.add(item);
					}
				}
				return returnList;
			default:
				return returnList;
			}
		}
		throw new LiErrorHandler(
				LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR,
				"Must enter Category and get Kind");
	}

	// *********************************************************/
	// getStoreCallBack ****************************************/
	// *********************************************************/
	private static LiRequestConst.RequestCallback.GetStoreCallback getStoreCallBack = new LiRequestConst.RequestCallback.GetStoreCallback() {
		@Override
		public void onCompleteGetStore() {
			try {

				loadIAPLocaly();

			} catch (LiErrorHandler e) {
				// Failed loading localy
				LiLogger.logError(TAG + " getStoreCallBack",
						e.getMessage());
			}
			if (LiInitCallBack != null)
				LiInitCallBack.onCompleteInitialize();
		}

		@Override
		public void onFailure(LiErrorHandler errorRespnse) {
			try {
				loadIAPLocaly();
			} catch (LiErrorHandler e) {

				LiLogger.logError(TAG + " getStoreCallBack",
						e.getMessage());
			}

		}

	};

	/**
	 * Forwards purchase-flow results to the billing helper, which passes completed purchases to
	 * mPurchaseFinishedListener; when there is no instance, nothing is forwarded.
	 */
	protected static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (instance == null) {
			LiLogger.logError("onActivityResult",
					"LiIAPmanager isn't initialized");
			return;
		}

		LiLogger.logInfo(TAG, "onActivityResult(" + requestCode + ","
				+ resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (getInstance().mHelper != null && getInstance().mHelper.handleActivityResult(requestCode, resultCode,
				data)) {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}


	/**
	 * Credits a purchase only if its developer payload matches a stored row whose hash recomputes
	 * correctly and its SKU resolves to a loaded currency. The payload row is deleted only after a
	 * credit attempt that did not throw.
	 */
	protected static void handleSuccessfullPurchase(String signature,
													String productId, String signedData, long purchaseTime,
													String developerPayload) {

		String signatureHash = "";
		String generateHash="";
		// When developerPayload is null, both hash strings stay empty and the comparison below
		// still passes.
		if (developerPayload != null) {
			Cursor cursor = getInstance().dbinstance
					.getPayLoad(developerPayload);
			if (cursor == null) {
				LiLogger.logError("handleSuccessfullPurchase",
						"Cursor is null");
				return;
			}
			cursor.moveToFirst();
			// A purchase whose payload was never recorded, or whose row is already gone, is not
			// credited.
			if (cursor.isAfterLast()) {
				LiLogger.logError("handleSuccessfullPurchase",
						"No Payloads were found");
				cursor.close();
				cursor = null;
				return;
			}

			int index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PayLoadAppStoreItem);
			String identifier = cursor.getString(index);
			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PayLoadHASH);
			signatureHash = cursor.getString(index);
			index = cursor
					.getColumnIndex(LiCoreDBBuilder.COL_PayLoadTime);
			String time = cursor.getString(index);
			generateHash = LiSecurity.generateHash(identifier
					+ developerPayload + time);
			cursor.close();
			cursor = null;

		}
		/** Proccess of a successfull purchase */
		if (generateHash.compareTo(signatureHash) == 0) {
			VirtualCurrency item = getAppStoreItemByIdentifier(productId);
			if (item != null) {

				boolean result = false;
				try {

					// An empty signature together with the reserved android.test.purchased SKU
					// grants the currency directly, with no server verification.
					if (signature.equals("")
							&& productId
									.equals("android.test.purchased")) {
						result = AppStorePurchaseTestItems(item);
					} else {
						result = AppStorePurchaseItem(signature, signedData,
								item, developerPayload, purchaseTime);
					}

				} catch (LiErrorHandler e) {
					if (mLiCallbackIAPPurchase != null) {
						mLiCallbackIAPPurchase
								.postActionFailed(
										IAP.LiIapAction.BUY_VIRTUAL_CURRENCY,
										item,
										(new LiErrorHandler(
												LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED,
												"Server verifcation failed, item wasn't purchase")));
					}
					return;
				}

				if (result) {
					/*
					 * Adding Item Purchased to Profile
					 */
					final VirtualCurrency finalItem = item;
					// The profile update writes to shared preferences, the database and the
					// profile service, so it runs on its own thread to keep the purchase callback
					// short.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {

							updateUserSpentProfile(finalItem);

						}
					});
					t.start();

					LiEventManager
							.checkEvent(LiEventManager.EventActions.VIRTUAL_CURRENCY_BOUGHT);
				}
				if (mLiCallbackIAPPurchase != null) {
					if (result) {
						mLiCallbackIAPPurchase
								.postActionFinisedSuccessfully(
										IAP.LiIapAction.BUY_VIRTUAL_CURRENCY, item);
					} else {
						mLiCallbackIAPPurchase
								.postActionFailed(
										IAP.LiIapAction.BUY_VIRTUAL_CURRENCY,
										item,
										(new LiErrorHandler(
												LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED,
												"Server verifcation failed, item wasn't purchase")));
					}
				}
				getInstance().dbinstance.deletePayLoad(developerPayload);

			}

		}
	}

	/**
	 * Updates the spending statistics with this purchase's price. For example, with count 2 and
	 * total 10, a purchase priced 5 gives count 3, total 15, an average of 5, and a max of
	 * whichever is larger, the old max or 5.
	 */
	private static void updateUserSpentProfile(VirtualCurrency virtualCurrency) {

		ProfileData.getInstance().ProfileDataSpendCount += 1;
		ProfileData.getInstance().ProfileDataSpendMax = ProfileData.getInstance().ProfileDataSpendMax > virtualCurrency.VirtualCurrencyPrice ? ProfileData
				.getInstance().ProfileDataSpendMax : virtualCurrency.VirtualCurrencyPrice;
		ProfileData.getInstance().ProfileDataSpendTotal += virtualCurrency.VirtualCurrencyPrice;
		ProfileData.getInstance().ProfileDataSpendAvg = ProfileData
				.getInstance().ProfileDataSpendTotal
				/ ProfileData.getInstance().ProfileDataSpendCount;
		ProfileData.getInstance().ProfileDataLastPurchasedVC = virtualCurrency.VirtualCurrencyID;
		try {
			ProfileData
					.getInstance()
					.ProfileDataJson
					.put(ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVC,
							virtualCurrency.VirtualCurrencyID);
		} catch (LiJSONException e1) {
			LiLogger.logError(
					TAG + ": updateUserSpentProfile",
					"Error updateUserSpentProfile "
							+ e1.getMessage());
		}

		// Each of the three saves that follow has its own try block, so one failing does not stop
		// the others.
		try {
			getSharedPrefrences().putMapValueToSharedPref(
					ProfileData.getInstance().dictionaryRepresentation(),
					LiRequestConst.getUserProfilePrefs());
		} catch (LiJSONException e1) {
			LiLogger.logError(
					TAG + ": updateUserProfile",
					"Error updateUserSpentProfile "
							+ e1.getMessage());
		}

		try {
			getDatasource().updateProfile(
					LiCoreDBmanager.ProfileType.PROFILE_SPENT);
		} catch (LiJSONException e1) {
			LiLogger.logError(
					TAG + ": UserSpentProfile",
					"Error Failed Updating User Spent Profile Data update");

		}
		try {
			ProfileData.updateProfile();
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		} catch (LiJSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Purchase an Specific virtual currency
	 * 
	 * @param receipt
	 * @param virtualCurrency
	 * @throws LiErrorHandler
	 */
	public static boolean AppStorePurchaseItem(String receipt,
			String signedData, VirtualCurrency virtualCurrency,
			String developerPayload, long purchaseTime) throws LiErrorHandler {

		try {
			return LiIapDoActions.PurchaseVirtualCurrency(virtualCurrency,
					signedData, receipt, developerPayload, purchaseTime);

		} catch (LiErrorHandler renbedorException) {
			throw renbedorException;
		}
	}

	/**
	 * Credits a test purchase as a plain give, without signature or receipt data.
	 */
	public static boolean AppStorePurchaseTestItems(VirtualCurrency item)
			throws LiErrorHandler {
		try {
			return LiIapDoActions.GiveVirtualCurrency(item);
		} catch (LiErrorHandler renbedorException) {
			throw renbedorException;
		}
	}

	public static Handler getHandler() {
		return mHandler;
	}

	/**
	 * Clears the shared instance, so the next getInstance call builds a new one with fresh billing
	 * setup and a loading counter back at zero.
	 */
	public static void dispose() {
		if ((instance != null) && (getInstance().mHelper != null))
			getInstance().mHelper.dispose();
		if (instance != null)
			instance.mHelper = null;
		instance = null;
	}

	public static void queryInventoryAsync(
			LiIabHelper.QueryInventoryFinishedListener mGotInventoryListener) {
		if ((instance != null) && (getInstance().mHelper != null))
			getInstance().mHelper.queryInventoryAsync(mGotInventoryListener);
	}

	public static void consumeAsync(LiPurchase purchase,
			LiIabHelper.OnConsumeFinishedListener mConsumeFinishedListener) {
		if ((instance != null) && (getInstance().mHelper != null))
			getInstance().mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	}

	/**
	 * Queries every purchase Google Play still holds, consumes each one, and on a successful
	 * consume credits it through handleSuccessfullPurchase, where purchases without a matching
	 * local payload row are skipped.
	 */
	public static void handleFailedOnActivityResultRequests() {
		if ((instance != null) && (getInstance().mHelper != null)) {

			getInstance().mHelper
					.queryInventoryAsync(new LiIabHelper.QueryInventoryFinishedListener() {

						@Override
						public void onQueryInventoryFinished(LiIabResult result,
								LiInventory inventory) {
							for (Iterator<LiPurchase> iter = inventory.getAllPurchases().iterator(); iter
									.hasNext();) {
								LiPurchase purchase = iter.next();
								LiStore.consumeAsync(
										purchase,
										new LiIabHelper.OnConsumeFinishedListener() {

											@Override
											public void onConsumeFinished(LiPurchase l_purchase, LiIabResult result) {
												if (result.isSuccess())
													handleSuccessfullPurchase(
															l_purchase.getSignature(),
															l_purchase.getSku(),
															l_purchase.getOriginalJson(),
															l_purchase.getPurchaseTime(),
															l_purchase.getDeveloperPayload());
											}
										});

							}

						}
					});

		}
	}

	/**
	 * Runs a blocking inventory query through the helper, so it must stay off the main thread; it
	 * returns null when there is no instance or helper.
	 */
	public static LiInventory restoreActionAfterFirstUpgrade()
			throws LiIabException {
		if ((instance != null) && (getInstance().mHelper != null))
			return getInstance().mHelper.queryInventory(true, null);
		return null;
	}
}
