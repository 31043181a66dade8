/*
 * Base class for the network interactions, supplying the stored session id and helpers that turn
 * server JSON into display text. optSyroniaHttpPostErrors turns a server error object into a map,
 * and getErrorsString renders such a map as text with localized labels.
 */
package com.syronia.client.interactions.net;

import android.content.Context;

import com.syronia.client.SyroniaManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseNetInteraction {
	/**
	 * Read once per instance, when the object is built; a missing id gives the empty string, and
	 * an id saved later is not seen by an existing instance.
	 */
	private final String sessionId = SyroniaManager.getInstance()
			.getContext()
			.getSharedPreferences(SyroniaPublicConstants.COMMON_PREFS,
					Context.MODE_PRIVATE)
			.getString(SyroniaPublicConstants.SESSION_ID, "");

	protected String getSessionId() {
		return sessionId;
	}

	public String getTag() {
		return this.getClass().getSimpleName();
	}

	/**
	 * A missing key gives the empty string, and the literal text null is mapped to the empty
	 * string too.
	 */
	protected static String optEmptyString(JSONObject o, String key) {
		String tmp = o.optString(key);
		if (tmp == null || tmp.equals("null")) {
			tmp = "";
		}
		return tmp;
	}

	/**
	 * Entries with a null, empty or null-text value are skipped, and each kept entry prints its
	 * label and then its message. A key that parses as an int is printed as that string resource,
	 * and any other key as is, so {foo: "bad\n"} gives "foo\nbad\n\n".
	 */
	public static String getErrorsString(Map<String, String> errors,
			Context con) {
		String error;
		int res;
		StringBuilder sb = new StringBuilder();
		for (String key : errors.keySet()) {
			error = errors.get(key);
			if (error != null && !error.equals("") && !error.equals("null")) {
				// numeric keys are string resource ids
				try {
					res = Integer.parseInt(key);
					key = con.getString(res);
				} catch (NumberFormatException e) {
				}
				sb.append(key).append('\n').append(error).append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null for a null object. Otherwise each field's messages are joined, each ending in a
	 * newline, under the label resource id as text for keys named in values, or under the raw key;
	 * with old_password known, {old_password:[a], x:[b]} becomes {its id: "a\n", x: "b\n"}.
	 */
	protected static Map<String, String> optSyroniaHttpPostErrors(JSONObject json, IResourceContainer[] values) {
		Map<String, String> m = null;
		if (json != null) {
			m = new HashMap<String, String>();
			Set<String> known = new HashSet<String>();
			for (IResourceContainer item : values) {
				if (json.has(item.name())) {
					known.add(item.name());
					JSONArray a = json.optJSONArray(item.name());
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < a.length(); i++) {
						sb.append(a.optString(i)).append('\n');
					}
					m.put(Integer.toString(item.getStringResource()),
							sb.toString());
				}
			}
			int jsonLength = json.length();
			// The second pass over all keys runs only when the object has more keys than were
			// matched from values.
			if (jsonLength > m.size()) {
				Iterator<?> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next().toString();
					if (!known.contains(key)) {
						JSONArray a = json.optJSONArray(key);
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < a.length(); i++) {
							sb.append(a.optString(i)).append('\n');
						}
						m.put(key, sb.toString());
					}
				}
			}
			m = Collections.unmodifiableMap(m);
		}
		return m;
	}

	protected static interface IResourceContainer {
		public int getStringResource();

		public String name();
	}

}
