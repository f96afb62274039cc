/*
 * Wraps an org.json JSONArray so that callers deal only with LiJSONException and the wrapper
 * types.
 */
package renbedor.LiJson;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Thin wrapper of org.json's JSONArray.
 */
public class LiJSONArray {

	/**
	 * Package-private so that LiJSONObject.unwrap can hand the inner array to org.json.
	 */
	final JSONArray json;

	public LiJSONArray() {
		json = new JSONArray();
	}

	public LiJSONArray(String source) throws LiJSONException {
		try {
			json = new JSONArray(source);
		} catch (JSONException e) {
			throw new LiJSONException(e);
		} catch (NullPointerException e) {
			// A null source surfaces as LiJSONException rather than as a NullPointerException.
			throw new LiJSONException("null JSON text");
		}
	}

	LiJSONArray(JSONArray json) {
		this.json = json;
	}

	public LiJSONArray put(Object value) {
		json.put(LiJSONObject.unwrap(value));
		return this;
	}

	public Object get(int index) throws LiJSONException {
		try {
			// Nested objects and arrays come back wrapped. An index out of range throws
			// LiJSONException.
			return LiJSONObject.wrap(json.get(index));
		} catch (JSONException e) {
			throw new LiJSONException(e);
		}
	}

	public LiJSONObject getJSONObject(int index) throws LiJSONException {
		try {
			return new LiJSONObject(json.getJSONObject(index));
		} catch (JSONException e) {
			throw new LiJSONException(e);
		}
	}

	public int length() {
		return json.length();
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
