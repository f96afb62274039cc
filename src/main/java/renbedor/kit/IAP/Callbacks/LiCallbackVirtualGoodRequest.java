/*
 * Reports the outcomes of buy, give and use requests for a virtual good. Each post method wraps
 * its abstract callback in a Runnable and queues it on the main looper through a handler shared by
 * all instances.
 */
package renbedor.kit.IAP.Callbacks;

import android.os.Handler;
import android.os.Looper;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.IAP;

import com.renbedor.VirtualGood.VirtualGood;

/**
 * The app's callback for buying, giving or using a virtual good; runs on the main thread.
 */
public abstract class LiCallbackVirtualGoodRequest {

	private static final Handler mHandler = new Handler(Looper.getMainLooper());

	public abstract void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualGood item);

	public abstract void onActionFailed(IAP.LiIapAction action, VirtualGood item, LiErrorHandler error);

	/**
	 * The item is captured by reference, so the app sees any change made to it before the main
	 * thread runs the callback.
	 */
	public void postActionFinisedSuccessfully(final IAP.LiIapAction action, final VirtualGood item) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onActionFinisedSuccessfully(action, item);
			}
		});
	}

	public void postActionFailed(final IAP.LiIapAction action, final VirtualGood item, final LiErrorHandler error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onActionFailed(action, item, error);
			}
		});
	}
}
