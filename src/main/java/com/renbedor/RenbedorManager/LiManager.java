package com.renbedor.RenbedorManager;

import android.content.Context;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;

/**
 * The app's entry to the SDK: starts it with the key in LiConfig and passes on the app's
 * lifecycle calls.
 */
public class LiManager extends LiCoreManager {

	/**
	 * Starts the SDK: registers the device, loads the user and the store, and then calls the
	 * callback's onCompleteInitialize on the main thread.
	 */
	public static void initialize(Context context, LiRequestConst.RequestCallback.LiCallbackInitialize callback) {
		initialize(context, callback, mLiCallbackIAPInitialize);
	}

	/** The same, with a callback for the store's load. */
	public static void initialize(Context context, LiRequestConst.RequestCallback.LiCallbackInitialize callback,
			LiCallbackIAPInitialize liCallbackIAPInitialize) {
		LiInitCallBack = callback;
		try {
			Renbedor.initialize(context, LiConfig.ApplicationKey, liCallbackIAPInitialize);
		} catch (LiErrorHandler e) {
			if (callback != null)
				callback.onFailure(e);
		}
	}

	public static boolean isRenbedorServiceInitialized() {
		return Renbedor.isInitialized();
	}

	public static void onResume(Context context) {
		Renbedor.onResume(context);
	}

	public static void onPause() {
		Renbedor.onPause();
	}

	public static void onStop() {
		Renbedor.onStop();
	}

	public static void onDestroy() {
		Renbedor.onDestroy();
	}
}
