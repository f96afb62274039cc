/*
 * Reports the results of giving or using currency. The SDK calls postActionFinisedSuccessfully or
 * postActionFailed from any thread, and each one queues the matching abstract method on the main
 * thread through one static handler.
 */
package renbedor.kit.IAP.Callbacks;

import android.os.Handler;
import android.os.Looper;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.IAP;

/**
 * The app's callback for giving or using virtual currency; runs on the main thread.
 */
public abstract class LiCallbackVirtualCurrencyRequest {

	private static final Handler mHandler = new Handler(Looper.getMainLooper());

	public abstract void onActionFinisedSuccessfully(IAP.LiIapAction action, int amount, IAP.LiCurrency currency);

	public abstract void onActionFailed(IAP.LiIapAction action, int amount, IAP.LiCurrency currency, LiErrorHandler error);

	/**
	 * Returns at once; the callback runs later on the main thread with the action, amount and
	 * currency given here.
	 */
	public void postActionFinisedSuccessfully(final IAP.LiIapAction action, final int amount, final IAP.LiCurrency currency) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onActionFinisedSuccessfully(action, amount, currency);
			}
		});
	}

	public void postActionFailed(final IAP.LiIapAction action, final int amount, final IAP.LiCurrency currency,
			final LiErrorHandler error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onActionFailed(action, amount, currency, error);
			}
		});
	}
}
