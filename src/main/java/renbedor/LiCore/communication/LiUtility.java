package renbedor.LiCore.communication;

import android.os.StrictMode;

import java.util.GregorianCalendar;

/**
 * Small helpers of the SDK.
 */
public class LiUtility {

	/** A date as it is stored and sent: epoch milliseconds. */
	public static long convertDateToDictionaryRepresenataion(GregorianCalendar date) {
		return date == null ? 0 : date.getTimeInMillis();
	}

	/** Lets the SDK's requests run on the calling thread. */
	public static void turnOnStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
}
