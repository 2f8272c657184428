// Stand-in for Cordova 2.x's org.apache.cordova.api.CordovaPlugin (not served by any registry):
// base class of the native plugins that JavaScript reaches through cordova.exec.
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lacks the onPause, onResume, onMessage and onOverrideUrlLoading hooks of Cordova's class.
 */
public class CordovaPlugin {
	public CordovaWebView webView;
	public CordovaInterface cordova;

	/** Called once, right after the plugin is made for a web view. */
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		this.cordova = cordova;
		this.webView = webView;
	}

	/** Entry from the bridge: the arguments as the JSON text JavaScript sent. */
	public boolean execute(String action, String rawArgs, CallbackContext callbackContext) throws JSONException {
		return execute(action, new JSONArray(rawArgs == null || rawArgs.length() == 0 ? "[]" : rawArgs), callbackContext);
	}

	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return execute(action, new CordovaArgs(args), callbackContext);
	}

	/** @return false when the action is unknown */
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		return false;
	}

	/** The result of an activity this plugin started with cordova.startActivityForResult. */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	/** The web view starts loading a new page. */
	public void onReset() {
	}

	/** The activity is being destroyed. */
	public void onDestroy() {
	}
}
