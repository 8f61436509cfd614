package com.quatenia.superlegend.util.gp;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/** The value under key, as a string. */
	public static String GetKey(String json, String key) throws JSONException {
		// Throws JSONException when the key is absent; numbers and booleans come back as their
		// text.
		return new JSONObject(json).getString(key);
	}

	/** The value under subKey of the object under key, as a string. */
	public static String GetKey2(String json, String key, String subKey) throws JSONException {
		return new JSONObject(json).getJSONObject(key).getString(subKey);
	}
}
