/*
 * Converts a flat string-to-string map to a JSON object string, and parses such a string back into
 * a map.
 */
package com.seltebex.texaspoker.aes;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class JsonUtil {

	public static String createJson(HashMap<String, String> map) {
		return new JSONObject(map).toString();
	}

	public static HashMap<String, String> parseJson(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			HashMap<String, String> map = new HashMap<String, String>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// optString turns any non-string value into text, so the map always holds strings.
				map.put(key, obj.optString(key));
			}
			return map;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Malformed JSON gives null rather than an empty map, so callers must check for null.
		return null;
	}
}
