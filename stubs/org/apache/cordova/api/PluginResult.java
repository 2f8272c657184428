// Stand-in for Cordova 2.x's org.apache.cordova.api.PluginResult (not served by any registry):
// a status, a message encoded as JSON, and whether the JavaScript callback stays registered.
package org.apache.cordova.api;

import org.json.JSONObject;

/**
 * Lacks Cordova's constructors for JSONArray and float messages and its getMessageType; every
 * message is kept only as JSON text.
 */
public class PluginResult {

	/** Status numbers are the ordinals, as the JavaScript side knows them. */
	public enum Status {
		NO_RESULT("No result"),
		OK("OK"),
		CLASS_NOT_FOUND_EXCEPTION("Class not found"),
		ILLEGAL_ACCESS_EXCEPTION("Illegal access"),
		INSTANTIATION_EXCEPTION("Instantiation error"),
		MALFORMED_URL_EXCEPTION("Malformed url"),
		IO_EXCEPTION("IO error"),
		INVALID_ACTION("Invalid action"),
		JSON_EXCEPTION("JSON error"),
		ERROR("Error");

		final String text;

		Status(String text) {
			this.text = text;
		}
	}

	private final int status;
	private final String encodedMessage;
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		this(status, status.text);
	}

	public PluginResult(Status status, String message) {
		this.status = status.ordinal();
		this.encodedMessage = JSONObject.quote(message);
	}

	public PluginResult(Status status, JSONObject message) {
		this.status = status.ordinal();
		this.encodedMessage = String.valueOf(message);
	}

	public PluginResult(Status status, int i) {
		this.status = status.ordinal();
		this.encodedMessage = String.valueOf(i);
	}

	public PluginResult(Status status, boolean b) {
		this.status = status.ordinal();
		this.encodedMessage = String.valueOf(b);
	}

	public void setKeepCallback(boolean b) {
		this.keepCallback = b;
	}

	public int getStatus() {
		return status;
	}

	/** The message as JSON text. */
	public String getMessage() {
		return encodedMessage;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}
}
