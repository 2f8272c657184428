// Stand-in for the customised zxing's ParsedResult (that zxing build is not served by any registry): the
// Serializable result that CaptureActivity hands back under "SCAN_RESULT". It replaces zxing core's class of
// the same name on the class path, so nothing here may use core's com.google.zxing.client.result parsers:
// the decoded text is classified here (url, email, tel or text).
package com.google.zxing.client.result;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsedResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String type;
	private final String text;
	private final String value;

	private ParsedResult(String type, String text, String value) {
		this.type = type;
		this.text = text;
		this.value = value;
	}

	/** Classifies decoded text: http(s) address, mailto:/MATMSG:/plain e-mail address, tel:, else text. */
	public static ParsedResult parse(String text) {
		// Recognises only these four kinds, whereas zxing core's result parsers also produce geo,
		// SMS, contact, calendar, Wi-Fi, ISBN and product results.
		String t = text.trim();
		String lower = t.toLowerCase(Locale.ROOT);
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			return new ParsedResult("url", text, t);
		}
		if (lower.startsWith("mailto:")) {
			String address = t.substring(7);
			int q = address.indexOf('?');
			return new ParsedResult("email", text, q < 0 ? address : address.substring(0, q));
		}
		if (lower.startsWith("matmsg:to:")) {
			int end = t.indexOf(';', 10);
			return new ParsedResult("email", text, end < 0 ? t.substring(10) : t.substring(10, end));
		}
		if (t.matches("[^\\s@:/]+@[^\\s@:/]+\\.[A-Za-z]{2,}")) {
			return new ParsedResult("email", text, t);
		}
		if (lower.startsWith("tel:")) {
			return new ParsedResult("tel", text, t.substring(4));
		}
		return new ParsedResult("text", text, text);
	}

	/** The type name CaptureActivity puts in "SCAN_RESULT_TYPE". */
	public String getType() {
		return type;
	}

	/** {"text": decoded text} plus "url", "email" or "number" for those types. */
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("text", text);
			if ("url".equals(type)) {
				obj.put("url", value);
			} else if ("email".equals(type)) {
				obj.put("email", value);
			} else if ("tel".equals(type)) {
				obj.put("number", value);
			}
		} catch (JSONException e) {
			// keys and values are plain strings
		}
		return obj;
	}
}
