package renbedor.kit.IAP.Callbacks;

import renbedor.LiCore.LiErrorHandler;

/**
 * The app's callback for the store's load: called on the main thread when the store is loaded,
 * or with the error that stopped it.
 */
public abstract class LiCallbackIAPInitialize {

	public abstract void onFinishedInit();

	public abstract void errorReceiver(String message, LiErrorHandler error);
}
