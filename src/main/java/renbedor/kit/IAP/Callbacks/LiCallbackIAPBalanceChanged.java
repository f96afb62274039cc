package renbedor.kit.IAP.Callbacks;

import android.os.Handler;
import android.os.Looper;

import renbedor.kit.IAP.IAP;

/**
 * The app's callback for a change of a currency balance; runs on the main thread.
 */
public abstract class LiCallbackIAPBalanceChanged {

	private static final Handler mHandler = new Handler(Looper.getMainLooper());

	public abstract void onPurchaseFinisedSuccessfully(IAP.LiCurrency currency, int balance);

	public void postPurchaseFinisedSuccessfully(final IAP.LiCurrency currency, final int balance) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseFinisedSuccessfully(currency, balance);
			}
		});
	}
}
