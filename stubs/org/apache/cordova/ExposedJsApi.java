// Stand-in for Cordova 2.x's org.apache.cordova.ExposedJsApi (not served by any registry):
// the object added to each CordovaWebView as "_cordovaNative"; JavaScript's cordova.exec calls exec.
package org.apache.cordova;

import android.webkit.JavascriptInterface;

public class ExposedJsApi {
	private final PluginManager pluginManager;

	ExposedJsApi(PluginManager pluginManager) {
		this.pluginManager = pluginManager;
	}

	/**
	 * Runs {@code action} of the plugin registered as {@code service}; the result comes back later
	 * as a cordova.callbackFromNative(...) script for {@code callbackId}.
	 *
	 * @param arguments the arguments as a JSON array text
	 * @return no queued messages: results are sent back through the web view
	 */
	@JavascriptInterface
	public String exec(String service, String action, String callbackId, String arguments) {
		// Cordova's ExposedJsApi returns its pending native-to-JS messages here.
		pluginManager.exec(service, action, callbackId, arguments);
		return "";
	}
}
