/*
 * One shared Gson instance turns server text into objects, and every parse failure becomes null,
 * so callers test for null instead of catching exceptions.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtil {

	private static final Gson GSON = new Gson();

	/**
	 * Parses JSON text into the given class; null when the text is null, empty or not JSON of
	 * that shape (a stream's "logout" or any plain text, for example).
	 */
	public static <T> T fromJson(String json, Class<T> cls) {
		if (StringUtil.isEmpty(json)) {
			return null;
		}
		try {
			return GSON.fromJson(json, cls);
		} catch (JsonParseException e) {
			return null;
		} catch (IllegalStateException e) {
			return null;
		}
	}
}
