/*
 * Wraps an org.json JSONObject. put converts wrappers and enums into what org.json stores through
 * unwrap. The getters convert values back through wrap and turn every JSONException into
 * LiJSONException. LiField keys are turned into their toString text.
 */
package renbedor.LiJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renbedor.LiCore.LiField;

import java.util.Iterator;

/**
 * Thin wrapper of org.json's JSONObject; keys may be given as strings or as LiField constants.
 */
public class LiJSONObject {

	/**
	 * Package-private so that LiJSONArray and unwrap can reach the inner object.
	 */
	final JSONObject json;

	public LiJSONObject() {
		json = new JSONObject();
	}

	public LiJSONObject(String source) throws LiJSONException {
		try {
			json = new JSONObject(source);
		} catch (JSONException e) {
			throw new LiJSONException(e);
		} catch (NullPointerException e) {
			// A null source surfaces as LiJSONException rather than as a NullPointerException.
			throw new LiJSONException("null JSON text");
		}
	}

	LiJSONObject(JSONObject json) {
		this.json = json;
	}

	/** Unwraps the wrappers so that org.json stores the real object. */
	static Object unwrap(Object value) {
		if (value instanceof LiJSONObject)
			return ((LiJSONObject) value).json;
		if (value instanceof LiJSONArray)
			return ((LiJSONArray) value).json;
		// Enums become their toString text, so reading the key back yields a String, not the enum.
		if (value instanceof Enum)
			return value.toString();
		return value;
	}

	/** Wraps what org.json returns so that callers only see the wrappers. */
	static Object wrap(Object value) {
		// Numbers, strings, booleans and JSONObject.NULL pass through unchanged.
		if (value instanceof JSONObject)
			return new LiJSONObject((JSONObject) value);
		if (value instanceof JSONArray)
			return new LiJSONArray((JSONArray) value);
		return value;
	}

	public LiJSONObject put(String key, Object value) throws LiJSONException {
		try {
			// In Android's org.json a null value removes the key, and a NaN or infinite number
			// throws, which surfaces as LiJSONException.
			json.put(key, unwrap(value));
		} catch (JSONException e) {
			throw new LiJSONException(e);
		}
		return this;
	}

	public LiJSONObject put(LiField key, Object value) throws LiJSONException {
		return put(key.toString(), value);
	}

	public boolean has(String key) {
		return json.has(key);
	}

	public boolean has(LiField key) {
		return has(key.toString());
	}

	public Object remove(LiField key) {
		// Returns the removed value wrapped, or null when the key was absent.
		return wrap(json.remove(key.toString()));
	}

	public Object get(String key) throws LiJSONException {
		try {
			return wrap(json.get(key));
		} catch (JSONException e) {
			throw new LiJSONException(e);
		}
	}

	public String getString(String key) throws LiJSONException {
		try {
			// org.json coerces a value that is not a string, such as a number, to its text here.
			return json.getString(key);
		} catch (JSONException e) {
			throw new LiJSONException(e);
		}
	}

	public int getInt(String key) throws LiJSONException {
		try {
			return json.getInt(key);
		} catch (JSONException e) {
			throw new LiJSONException(e);
		}
	}

	public long getLong(String key) throws LiJSONException {
		try {
			return json.getLong(key);
		} catch (JSONException e) {
			throw new LiJSONException(e);
		}
	}

	public boolean getBoolean(String key) throws LiJSONException {
		try {
			return json.getBoolean(key);
		} catch (JSONException e) {
			throw new LiJSONException(e);
		}
	}

	public LiJSONObject getJSONObject(String key) throws LiJSONException {
		try {
			// Throws when the key is missing or when its value is not an object.
			return new LiJSONObject(json.getJSONObject(key));
		} catch (JSONException e) {
			throw new LiJSONException(e);
		}
	}

	public LiJSONArray getJsonArray(String key) throws LiJSONException {
		try {
			return new LiJSONArray(json.getJSONArray(key));
		} catch (JSONException e) {
			throw new LiJSONException(e);
		}
	}

	public Iterator<String> keys() {
		return json.keys();
	}

	public int length() {
		return json.length();
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
