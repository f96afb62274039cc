package renbedor.LiCore;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import renbedor.LiCore.communication.LiRequestConst;

import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;

import com.renbedor.RenbedorManager.LiConfig;

/**
 * The public door into the SDK's core: start, lifecycle and push registration.
 */
public class Renbedor extends LiCoreManager {

	private static final String TAG = "Renbedor";

	/** The user's place among spenders, by total spent. */
	public enum LiSpendingProfile {
		None, Low, Medium, High
	}

	/** The user's place among users, by session count. */
	public enum LiUsageProfile {
		None, Low, Medium, High
	}

	public static void initialize(Context context, String renbedorKey, LiCallbackIAPInitialize liCallbackIAPInitialize)
			throws LiErrorHandler {
		LiCore.initializeLiCore(context, renbedorKey, liCallbackIAPInitialize);
	}

	public static boolean isInitialized() {
		return LiCore.isRenbedorServiceInitialized();
	}

	public static void onResume(Context context) {
		LiCore.onResume(context);
	}

	public static void onPause() {
		LiCore.onPause();
	}

	public static void onStop() {
		LiCore.onStop();
	}

	public static void onDestroy() {
		LiCore.onDestroy();
	}

	/**
	 * Asks Android's push service to register the device for LiConfig.PushSenderID. The token it
	 * delivers back is stored under LiRequestConst.getDeviceToken() and sent to the server with
	 * the device registration.
	 */
	public static void registerToGCM() {
		mContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String token = intent.getStringExtra("registration_id");
				if (token == null)
					return;
				context.unregisterReceiver(this);
				C2DM_ID = token;
				getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getDeviceToken(), token);
				try {
					registerDevice(true, false);
				} catch (LiErrorHandler e) {
					LiLogger.logWarning(TAG, "Failed sending the push token " + e.getMessage());
				}
			}
		}, new IntentFilter("com.google.android.c2dm.intent.REGISTRATION"), Context.RECEIVER_EXPORTED);
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER");
		registration.setPackage("com.google.android.gsf");
		registration.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		registration.putExtra("sender", LiConfig.PushSenderID);
		mContext.startService(registration);
		LiLogger.logInfo(TAG, "Push registration requested");
	}
}
