package renbedor.LiCore.Udid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Gives the device a stable id: Android's ANDROID_ID, or a random one kept in its own
 * preferences. It answers before sync returns.
 */
public class OpenUDID_manager {

	private static final String PREFS = "openudid_prefs";
	private static final String KEY = "openudid";

	public interface RenbedorUdid {
		void onReceivedUDID(String udid);
	}

	public static void sync(Context context, RenbedorUdid callback) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String udid = prefs.getString(KEY, null);
		if (udid == null) {
			udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (udid == null || udid.length() == 0)
				udid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY, udid).commit();
		}
		callback.onReceivedUDID(udid);
	}
}
