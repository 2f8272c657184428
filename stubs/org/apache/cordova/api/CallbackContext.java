// Stand-in for Cordova 2.x's org.apache.cordova.api.CallbackContext (not served by any registry):
// sends a plugin's results back to the JavaScript callback of one cordova.exec call.
package org.apache.cordova.api;

import android.util.Log;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * Lacks Cordova's success(JSONArray), error(JSONObject), isFinished and getCallbackId.
 */
public class CallbackContext {
	private static final String LOG_TAG = "CordovaPlugin";

	private final String callbackId;
	private final CordovaWebView webView;
	private boolean finished;

	public CallbackContext(String callbackId, CordovaWebView webView) {
		this.callbackId = callbackId;
		this.webView = webView;
	}

	/**
	 * Sends the result as {@code cordova.callbackFromNative(id, success, status, [message], keepCallback)}.
	 * After a result without keepCallback further results are dropped.
	 */
	public void sendPluginResult(PluginResult pluginResult) {
		synchronized (this) {
			if (finished) {
				Log.w(LOG_TAG, "Attempted to send a second callback for ID: " + callbackId);
				return;
			}
			finished = !pluginResult.getKeepCallback();
		}
		// Builds the callback script itself, whereas Cordova's CallbackContext passes the result
		// to the web view's message queue.
		int status = pluginResult.getStatus();
		boolean success = status == PluginResult.Status.NO_RESULT.ordinal() || status == PluginResult.Status.OK.ordinal();
		webView.sendJavascript("cordova.callbackFromNative('" + callbackId + "',"
				+ success + "," + status + ",[" + pluginResult.getMessage() + "],"
				+ pluginResult.getKeepCallback() + ");");
	}

	public void success(JSONObject message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void success(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void success(int message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void success() {
		sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	public void error(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}

	public void error(int message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}
}
