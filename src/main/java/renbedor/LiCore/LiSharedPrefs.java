/*
 * Stores typed values in named SharedPreferences files and keeps a signature next to them. Every
 * write goes through put, which commits the value. It then stores under LiSign an MD5 over all
 * other entries, sorted by key, followed by the application key. verifySignSharedPref recomputes
 * that hash and wipes the file when it differs. Reads fetch the raw stored object, and each typed
 * getter converts it or falls back to null, 0 or false.
 */
package renbedor.LiCore;

import android.content.Context;
import android.content.SharedPreferences;

import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The SDK's preferences. Values go to the file named by the last argument, or to
 * LiRequestConst.getPrefsName(); each write stores a signature over the file's values, which
 * verifySignSharedPref checks. Missing keys read as null / 0 / false.
 */
public class LiSharedPrefs {

	private static final String TAG = "LiSharedPrefs";
	/**
	 * Reserved key: sign skips it, and a caller's value put under it is overwritten at once by the
	 * signature.
	 */
	private static final String SIGN_KEY = "LiSign";

	private final Context context;

	LiSharedPrefs(Context context) {
		this.context = context;
	}

	private SharedPreferences prefs(String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static String sign(SharedPreferences preferences) {
		StringBuilder values = new StringBuilder();
		// The TreeMap sorts by key, so the hash doesn't depend on getAll's order; for example
		// {b=2, a=x} hashes "a=x;b=2;" followed by the application key.
		for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(preferences.getAll()).entrySet()) {
			if (!entry.getKey().equals(SIGN_KEY))
				values.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
		}
		try {
			return LiCryptography.MD5(values.toString() + LiCoreManager.RENBEDOR_APPLICATION_KEY);
		} catch (Exception e) {
			LiLogger.logError(TAG, "Failed signing preferences", e);
			return "";
		}
	}

	/**
	 * Synchronized with verifySignSharedPref on this instance, so a verify can't run between the
	 * value's commit and the signature's.
	 */
	private synchronized void put(String name, String key, Object value) {
		SharedPreferences preferences = prefs(name);
		SharedPreferences.Editor editor = preferences.edit();
		// A null value removes the key, so later reads give null, 0 or false.
		if (value == null)
			editor.remove(key);
		else if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else if (value instanceof Number)
			editor.putFloat(key, ((Number) value).floatValue());
		else
			editor.putString(key, value.toString());
		editor.commit();
		// The signature is computed only after the value is committed, so the hash covers the new
		// value.
		preferences.edit().putString(SIGN_KEY, sign(preferences)).commit();
	}

	/**
	 * Checks the file's stored signature; on a mismatch the file is cleared and false returned.
	 */
	public synchronized boolean verifySignSharedPref(String name) {
		SharedPreferences preferences = prefs(name);
		String stored = preferences.getString(SIGN_KEY, null);
		// A file that was never written has neither a signature nor values, and it passes.
		if (stored == null && preferences.getAll().isEmpty())
			return true;
		if (sign(preferences).equals(stored))
			return true;
		// On a mismatch every entry, signature included, is removed, so all reads of this file
		// give defaults until it is written again.
		preferences.edit().clear().commit();
		return false;
	}

	public void putStringValueToSharedPref(String key, String value) {
		put(LiRequestConst.getPrefsName(), key, value);
	}

	public void putStringValueToSharedPref(String key, String value, String name) {
		put(name, key, value);
	}

	public void putIntValueToSharedPref(String key, int value) {
		put(LiRequestConst.getPrefsName(), key, value);
	}

	public void putIntValueToSharedPref(String key, int value, String name) {
		put(name, key, value);
	}

	public void putLongValueToSharedPref(String key, long value) {
		put(LiRequestConst.getPrefsName(), key, value);
	}

	public void putFloatValueToSharedPref(String key, float value, String name) {
		put(name, key, value);
	}

	public void putBoolValueToSharedPref(String key, boolean value) {
		put(LiRequestConst.getPrefsName(), key, value);
	}

	public void putBoolValueToSharedPref(String key, boolean value, String name) {
		put(name, key, value);
	}

	public void putMapValueToSharedPref(LiJSONObject map) throws LiJSONException {
		putMapValueToSharedPref(map, LiRequestConst.getPrefsName());
	}

	public void putMapValueToSharedPref(LiJSONObject map, String name) throws LiJSONException {
		Iterator<String> keys = map.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = map.get(key);
			// Nested objects and arrays are stored as their JSON text; each key is a separate put,
			// so the signature is recomputed once per key.
			put(name, key, (value instanceof Number || value instanceof Boolean || value instanceof String)
					? value : value.toString());
		}
	}

	private Object get(String key, String name) {
		// Reading the whole map lets each getter accept any stored type instead of failing on a
		// type mismatch.
		return prefs(name).getAll().get(key);
	}

	public String getStringValueFromSharedPref(String key) {
		return getStringValueFromSharedPref(key, LiRequestConst.getPrefsName());
	}

	public String getStringValueFromSharedPref(String key, String name) {
		Object value = get(key, name);
		return value == null ? null : value.toString();
	}

	public int getIntValueFromSharedPref(String key) {
		return getIntValueFromSharedPref(key, LiRequestConst.getPrefsName());
	}

	public int getIntValueFromSharedPref(String key, String name) {
		Object value = get(key, name);
		// A stored long or float is truncated to int, and a stored string such as "5" reads as 0.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public long getLongValueFromSharedPref(String key, String name) {
		Object value = get(key, name);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public float getFloatValueFromSharedPref(String key, String name) {
		Object value = get(key, name);
		return value instanceof Number ? ((Number) value).floatValue() : 0;
	}

	public boolean getBoolValueFromSharedPref(String key) {
		return getBoolValueFromSharedPref(key, LiRequestConst.getPrefsName());
	}

	public boolean getBoolValueFromSharedPref(String key, String name) {
		Object value = get(key, name);
		// Only a stored Boolean true gives true; the string "true" gives false.
		return value instanceof Boolean && (Boolean) value;
	}
}
