/*
 * Binds Google Play's billing service and keeps the billing state in volatile fields that the
 * service connection, the worker thread and callers all share. startSetup binds the service, and
 * checkBillingSupported sets mSetupDone only on an OK answer; every later operation checks
 * mSetupDone first. A purchase starts in launchPurchaseFlow, which records the request code, sku
 * and listener, and it finishes only when the host passes its Activity result to
 * handleActivityResult. queryInventory pages through owned purchases, and consumeAsync and
 * queryInventoryAsync wrap the remote calls in worker tasks. dispose ends everything: later async
 * requests are dropped and pending listeners are not called.
 */
package renbedor.kit.IAP.billing.Utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import renbedor.LiCore.LiLogger;

/**
 * Talks to Google Play's in-app billing service (API 3) for consumable "inapp" items: setup,
 * purchase flow, inventory query and consumption. Every purchase is accepted only with a valid
 * signature under the app's public key. Async work runs on one background thread, in order, and
 * listeners are called on the main thread.
 */
public class LiIabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(LiIabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(LiIabResult result, LiPurchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(LiPurchase purchase, LiIabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(LiIabResult result, LiInventory inventory);
	}

	// Play billing response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// Errors raised by this helper
	public static final int ERROR_REMOTE_EXCEPTION = -1001;
	/**
	 * The helper's own codes are negative, so they never equal the Play response codes above,
	 * which run from 0 to 8.
	 */
	public static final int ERROR_BAD_RESPONSE = -1002;
	public static final int ERROR_VERIFICATION_FAILED = -1003;
	public static final int ERROR_SEND_INTENT_FAILED = -1004;
	public static final int ERROR_USER_CANCELLED = -1005;
	public static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int ERROR_MISSING_TOKEN = -1007;
	public static final int ERROR_NOT_SET_UP = -1008;

	// Keys of the service's bundles and of the purchase activity result
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * BUY_INTENT is read from getBuyIntent's bundle, the next two are extras of the purchase
	 * activity result, and the list keys and continuation token come from getPurchases.
	 */
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * setPackage limits the intent to the Play Store package, so only that package's billing
	 * service is resolved and bound.
	 */
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String BIND_PACKAGE = "com.android.vending";
	private static final int API_VERSION = 3;
	private static final String TAG = "LiIabHelper";

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Listener calls are posted through this handler so they reach the main thread even when the
	 * work ran on the worker.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The worker thread is a daemon, so a queued billing task does not keep the process alive.
	 */
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, TAG);
		t.setDaemon(true);
		return t;
	});

	/**
	 * These three are volatile because the connection callbacks on the main thread and the tasks
	 * on the worker write and read them.
	 */
	private volatile IInAppBillingService mService;
	private volatile boolean mSetupDone;
	private volatile boolean mDisposed;
	private boolean mDebugLog;
	/**
	 * Non-null from the start of a bind until unbind runs; startSetup refuses a second bind while
	 * it is set.
	 */
	private ServiceConnection mServiceConn;

	// The purchase flow waiting for its activity result
	private int mRequestCode;
	/**
	 * Set only once a buy intent exists; handleActivityResult matches the result on mRequestCode
	 * and clears the listener so that one flow is answered only once.
	 */
	private String mPurchasingSku;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public LiIabHelper(Context context, String base64PublicKey) {
		// The application context is kept so the helper holds no Activity; if
		// getApplicationContext returns null, the given context is used.
		Context app = context.getApplicationContext();
		mContext = app != null ? app : context;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds Play's billing service; the listener learns on the main thread whether billing is usable. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// A disposed helper cannot be set up again; the listener gets ERROR_NOT_SET_UP.
		if (mDisposed) {
			postSetupResult(listener, new LiIabResult(ERROR_NOT_SET_UP, "IAB helper was disposed."));
			return;
		}
		// A repeated call does not bind again: it reports OK if setup has finished and
		// ERROR_NOT_SET_UP while the first setup is still running.
		if (mServiceConn != null) {
			postSetupResult(listener, mSetupDone ? new LiIabResult(BILLING_RESPONSE_RESULT_OK, "Setup already done.")
					: new LiIabResult(ERROR_NOT_SET_UP, "IAB setup is already in progress."));
			return;
		}
		debug("Starting in-app billing setup.");
		Intent intent = new Intent(BIND_ACTION).setPackage(BIND_PACKAGE);
		// If no service answers the bind intent, billing is reported unavailable without trying to
		// bind.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty()) {
			postSetupResult(listener, new LiIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				// A connection that arrives after dispose is ignored, so no listener is called.
				if (mDisposed)
					return;
				if (service == null) {
					postSetupResult(listener, new LiIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service answered the bind without a billing interface."));
					return;
				}
				mService = service;
				// isBillingSupported is a remote call, so it runs on the worker instead of the
				// main thread, where onServiceConnected is called.
				runAsync(() -> checkBillingSupported(listener));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				debug("Billing service disconnected.");
				// Once the connection is lost, checkSetup and launchPurchaseFlow fail with
				// ERROR_NOT_SET_UP because the service is null and setup is no longer done.
				mService = null;
				mSetupDone = false;
			}
		};
		boolean bound;
		try {
			// bindService can throw SecurityException; that is handled like a false return.
			bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			LiLogger.logError(TAG, "Not allowed to bind the billing service", e);
			bound = false;
		}
		if (!bound) {
			// Clearing mServiceConn after a failed bind lets a later startSetup try again rather
			// than report setup in progress.
			unbind();
			postSetupResult(listener, new LiIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service could not be bound."));
		}
	}

	private void checkBillingSupported(OnIabSetupFinishedListener listener) {
		LiIabResult result;
		try {
			IInAppBillingService service = mService;
			// If the service disconnected before this task ran, the null service counts as billing
			// unavailable rather than causing a crash.
			int response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
					: service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				// mSetupDone becomes true only here, and only on an OK response.
				mSetupDone = true;
				result = new LiIabResult(response, "Setup successful.");
			} else {
				result = new LiIabResult(response, "In-app billing v3 is not supported.");
			}
		} catch (RemoteException e) {
			result = new LiIabResult(ERROR_REMOTE_EXCEPTION, "RemoteException while setting up billing.");
		}
		postSetupResult(listener, result);
	}

	private void postSetupResult(final OnIabSetupFinishedListener listener, final LiIabResult result) {
		// Failures are logged even when there is no listener. The result is posted through the
		// handler directly, so unlike postToMain it is still delivered after dispose.
		if (result.isFailure())
			LiLogger.logWarning(TAG, "Billing setup failed: " + result);
		if (listener != null)
			mMainHandler.post(() -> listener.onIabSetupFinished(result));
	}

	/**
	 * Asks Play for the buy intent of sku and starts it; the result comes back through
	 * handleActivityResult. When Play refuses (e.g. user cancelled) the listener is called at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		// The volatile service is read once into a local, so the null check and the remote call
		// use the same object.
		IInAppBillingService service = mService;
		if (!mSetupDone || mDisposed || service == null) {
			failPurchase(listener, new LiIabResult(ERROR_NOT_SET_UP, "Billing is not set up; cannot buy " + sku + "."));
			return;
		}
		debug("Launching purchase flow for " + sku);
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, developerPayload);
			// getResponseCode treats a bundle without a code as OK and throws LiIabException for a
			// null bundle or a code of another type; the catch below passes that exception's
			// result on.
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				failPurchase(listener, new LiIabResult(response, "Unable to buy " + sku + "."));
				return;
			}
			@SuppressWarnings("deprecation")
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			if (pendingIntent == null) {
				failPurchase(listener, new LiIabResult(ERROR_BAD_RESPONSE, "No buy intent for " + sku + "."));
				return;
			}
			// These are stored right before the intent is started, so a failure at any earlier
			// step leaves no pending flow behind.
			mRequestCode = requestCode;
			mPurchasingSku = sku;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// The listener was stored before the send failed, so it is cleared to keep a later
			// activity result from reaching it a second time.
			mPurchaseListener = null;
			failPurchase(listener, new LiIabResult(ERROR_SEND_INTENT_FAILED, "Could not send the buy intent for " + sku + "."));
		} catch (RemoteException e) {
			failPurchase(listener, new LiIabResult(ERROR_REMOTE_EXCEPTION, "RemoteException while buying " + sku + "."));
		} catch (LiIabException e) {
			failPurchase(listener, e.getResult());
		}
	}

	private void failPurchase(OnIabPurchaseFinishedListener listener, LiIabResult result) {
		LiLogger.logWarning(TAG, "Purchase failed: " + result);
		// Failures reach the listener on the calling thread, not through the handler, with a null
		// purchase.
		if (listener != null)
			listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Handles the purchase activity result: reads the response, checks the purchase signature against
	 * the public key and calls the purchase listener. Returns false when the result is not ours.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The listener is read and cleared before any outcome, so only the first result with this
		// request code reaches it.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null)
			return false;
		mPurchaseListener = null;
		String sku = mPurchasingSku;
		if (data == null) {
			failPurchase(listener, new LiIabResult(ERROR_BAD_RESPONSE, "No data in the purchase result."));
			return true;
		}
		int response;
		try {
			// getExtras may be null; getResponseCode then reports ERROR_BAD_RESPONSE before the
			// result code is looked at.
			response = getResponseCode(data.getExtras());
		} catch (LiIabException e) {
			failPurchase(listener, e.getResult());
			return true;
		}
		// A cancelled activity maps to ERROR_USER_CANCELLED whatever response code the extras
		// carry.
		if (resultCode == Activity.RESULT_CANCELED) {
			failPurchase(listener, new LiIabResult(ERROR_USER_CANCELLED, "Purchase of " + sku + " cancelled."));
			return true;
		}
		if (resultCode != Activity.RESULT_OK) {
			failPurchase(listener, new LiIabResult(ERROR_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase result code " + resultCode + "."));
			return true;
		}
		if (response != BILLING_RESPONSE_RESULT_OK) {
			failPurchase(listener, new LiIabResult(response, "Problem purchasing " + sku + "."));
			return true;
		}
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if (purchaseData == null || signature == null) {
			failPurchase(listener, new LiIabResult(ERROR_UNKNOWN_PURCHASE_RESPONSE,
					"Purchase result without purchase data or signature."));
			return true;
		}
		LiPurchase purchase;
		try {
			purchase = new LiPurchase(ITEM_TYPE_INAPP, purchaseData, signature);
		} catch (JSONException e) {
			failPurchase(listener, new LiIabResult(ERROR_BAD_RESPONSE, "Unreadable purchase data."));
			return true;
		}
		// The purchase is parsed first only so the failure message can name its sku; it is
		// accepted only after the signature matches the public key.
		if (!LiSecurity.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
			failPurchase(listener, new LiIabResult(ERROR_VERIFICATION_FAILED,
					"Signature verification failed for " + purchase.getSku() + "."));
			return true;
		}
		// A correctly signed purchase of a different item than the one launched is still rejected.
		if (sku != null && !sku.equals(purchase.getSku())) {
			failPurchase(listener, new LiIabResult(ERROR_VERIFICATION_FAILED,
					"Purchase is for " + purchase.getSku() + ", not " + sku + "."));
			return true;
		}
		debug("Purchase of " + sku + " verified.");
		// Success reaches the listener on the thread that delivered the activity result, with the
		// verified purchase.
		listener.onIabPurchaseFinished(new LiIabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/**
	 * Lists the owned in-app purchases whose signature verifies (unverified ones are left out).
	 * SKU details are not queried: querySkuDetails and moreSkus are accepted and ignored.
	 */
	public LiInventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws LiIabException {
		// Fails with ERROR_NOT_SET_UP before any remote call if setup is not done or the helper
		// was disposed.
		IInAppBillingService service = checkSetup("query the inventory");
		LiInventory inventory = new LiInventory();
		String continuationToken = null;
		try {
			// The first page is asked for with a null token, and each page's token requests the
			// next page. For example, if page one returns token "t1" and page two returns none,
			// the loop stops after two calls.
			do {
				Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
						continuationToken);
				int response = getResponseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK)
					throw new LiIabException(response, "Error querying owned items.");
				ArrayList<String> skus = owned.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
				ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				// Only data and signatures must be the same length; skus may be shorter, which is
				// why the log below checks i against its size.
				if (skus == null || data == null || signatures == null || data.size() != signatures.size())
					throw new LiIabException(ERROR_BAD_RESPONSE, "Owned items response is incomplete.");
				for (int i = 0; i < data.size(); i++) {
					if (!LiSecurity.verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i))) {
						LiLogger.logWarning(TAG, "Owned item failed signature verification, left out: "
								+ (i < skus.size() ? skus.get(i) : "?"));
						// An entry whose signature fails is skipped, not treated as an error, but
						// unreadable JSON in a verified entry aborts the whole query.
						continue;
					}
					try {
						inventory.addPurchase(new LiPurchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
					} catch (JSONException e) {
						throw new LiIabException(ERROR_BAD_RESPONSE, "Unreadable owned purchase data.", e);
					}
				}
				continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (continuationToken != null && continuationToken.length() > 0);
		} catch (RemoteException e) {
			throw new LiIabException(ERROR_REMOTE_EXCEPTION, "RemoteException while querying owned items.", e);
		}
		return inventory;
	}

	/** queryInventory(false, null) in the background; on failure the listener gets an empty inventory. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		runAsync(() -> {
			LiIabResult result;
			LiInventory inventory;
			try {
				inventory = queryInventory(false, null);
				result = new LiIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
			} catch (LiIabException e) {
				LiLogger.logWarning(TAG, "Inventory query failed: " + e.getResult());
				// On failure the listener gets an empty inventory rather than null, together with
				// the error result.
				inventory = new LiInventory();
				result = e.getResult();
			}
			final LiIabResult r = result;
			final LiInventory inv = inventory;
			// Without a listener the query still runs, and its result is discarded.
			if (listener != null)
				postToMain(() -> listener.onQueryInventoryFinished(r, inv));
		});
	}

	/** Consumes purchase in the background; the listener gets the result on the main thread. */
	public void consumeAsync(final LiPurchase purchase, final OnConsumeFinishedListener listener) {
		runAsync(() -> {
			LiIabResult result;
			try {
				// consume throws for a null purchase, a non-"inapp" type, a missing token or a
				// non-OK answer, and each becomes the result given to the listener.
				consume(purchase);
				result = new LiIabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku() + ".");
			} catch (LiIabException e) {
				LiLogger.logWarning(TAG, "Consumption failed: " + e.getResult());
				result = e.getResult();
			}
			final LiIabResult r = result;
			if (listener != null)
				postToMain(() -> listener.onConsumeFinished(purchase, r));
		});
	}

	private void consume(LiPurchase purchase) throws LiIabException {
		// The setup check comes first, so after dispose even a null purchase fails with
		// ERROR_NOT_SET_UP.
		IInAppBillingService service = checkSetup("consume a purchase");
		if (purchase == null)
			throw new LiIabException(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, "No purchase to consume.");
		if (!ITEM_TYPE_INAPP.equals(purchase.getItemType()))
			throw new LiIabException(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,
					"Only in-app items can be consumed, not " + purchase.getItemType() + ".");
		// consumePurchase identifies the purchase only by its token, so an empty token is refused
		// before the remote call.
		String token = purchase.getToken();
		if (token == null || token.length() == 0)
			throw new LiIabException(ERROR_MISSING_TOKEN, "Purchase of " + purchase.getSku() + " has no token.");
		try {
			int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK)
				throw new LiIabException(response, "Error consuming " + purchase.getSku() + ".");
			debug("Consumed " + purchase.getSku());
		} catch (RemoteException e) {
			throw new LiIabException(ERROR_REMOTE_EXCEPTION, "RemoteException while consuming " + purchase.getSku() + ".", e);
		}
	}

	/** Unbinds the billing service; the helper can not be used afterwards. */
	public void dispose() {
		debug("Disposing.");
		// mDisposed is set first so connection callbacks and finishing tasks see it during
		// teardown. shutdown still runs already queued tasks, but postToMain then drops their
		// listener calls.
		mDisposed = true;
		mSetupDone = false;
		unbind();
		mService = null;
		mPurchaseListener = null;
		mWorker.shutdown();
	}

	private void unbind() {
		// Returns at once when nothing is bound, so a second call changes nothing.
		if (mServiceConn == null)
			return;
		try {
			// unbindService throws IllegalArgumentException for a connection that is not
			// registered; that is only logged.
			mContext.unbindService(mServiceConn);
		} catch (IllegalArgumentException e) {
			debug("Billing service was not bound.");
		}
		mServiceConn = null;
	}

	private IInAppBillingService checkSetup(String operation) throws LiIabException {
		IInAppBillingService service = mService;
		if (mDisposed)
			throw new LiIabException(ERROR_NOT_SET_UP, "IAB helper was disposed; cannot " + operation + ".");
		if (!mSetupDone || service == null)
			throw new LiIabException(ERROR_NOT_SET_UP, "Billing is not set up; cannot " + operation + ".");
		return service;
	}

	private void runAsync(Runnable work) {
		try {
			// After dispose shuts the worker down, execute rejects the task, and the request's
			// listener is never called.
			mWorker.execute(work);
		} catch (RejectedExecutionException e) {
			LiLogger.logWarning(TAG, "IAB helper was disposed; request dropped.");
		}
	}

	private void postToMain(Runnable callback) {
		// Listener calls are dropped once the helper is disposed.
		if (!mDisposed)
			mMainHandler.post(callback);
	}

	@SuppressWarnings("deprecation")
	private static int getResponseCode(Bundle b) throws LiIabException {
		if (b == null)
			throw new LiIabException(ERROR_BAD_RESPONSE, "Billing service returned no response.");
		Object o = b.get(RESPONSE_CODE);
		// A missing code counts as OK.
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		// Both Integer and Long are accepted; for example a Long 7 becomes 7, ITEM_ALREADY_OWNED.
		// Any other type is ERROR_BAD_RESPONSE.
		if (o instanceof Integer || o instanceof Long)
			return ((Number) o).intValue();
		throw new LiIabException(ERROR_BAD_RESPONSE, "Unexpected response code type " + o.getClass().getName());
	}

	private void debug(String msg) {
		// Messages are logged only after enableDebugLogging(true).
		if (mDebugLog)
			LiLogger.log(TAG, msg);
	}
}
