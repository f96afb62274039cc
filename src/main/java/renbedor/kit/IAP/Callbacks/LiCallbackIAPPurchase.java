/*
 * An app subclass supplies the two result methods. The SDK calls a post method from any thread,
 * and the shared main-looper handler queues the matching callback. The post method therefore
 * returns before the app's code runs on the main thread.
 */
package renbedor.kit.IAP.Callbacks;

import android.os.Handler;
import android.os.Looper;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.IAP;

import com.renbedor.VirtualCurrency.VirtualCurrency;

/**
 * The app's callback for a Google Play purchase of a virtual currency; runs on the main thread.
 */
public abstract class LiCallbackIAPPurchase {

	/**
	 * The handler is static and bound to the main looper, so it can be created on any thread and
	 * serves every instance.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper());

	public abstract void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualCurrency item);

	public abstract void onActionFailed(IAP.LiIapAction action, VirtualCurrency item, LiErrorHandler error);

	public void postActionFinisedSuccessfully(final IAP.LiIapAction action, final VirtualCurrency item) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onActionFinisedSuccessfully(action, item);
			}
		});
	}

	public void postActionFailed(final IAP.LiIapAction action, final VirtualCurrency item, final LiErrorHandler error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onActionFailed(action, item, error);
			}
		});
	}
}
