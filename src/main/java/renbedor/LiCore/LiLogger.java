/*
 * Static wrappers over android.util.Log, one per level. Each passes the message through
 * String.valueOf, so a null message logs as "null" instead of throwing.
 */
package renbedor.LiCore;

import android.util.Log;

/**
 * The SDK's logging over android.util.Log. Debug lines are written only in Renbedor debug mode.
 */
public class LiLogger {

	public static void log(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void logInfo(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void logDebug(String tag, String msg) {
		if (LiCoreManager.RENBEDOR_DEBUG)
			Log.d(tag, String.valueOf(msg));
	}

	public static void logWarning(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * This form also logs the throwable's stack trace.
	 */
	public static void logError(String tag, String msg, Throwable error) {
		Log.e(tag, String.valueOf(msg), error);
	}
}
