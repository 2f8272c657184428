// Stand-in for the plugin manager of Cordova 2.x (not served by any registry): finds plugin classes by
// service name in res/xml/config.xml, keeps one instance of each per web view and runs exec calls.
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PluginManager {
	private static final String TAG = "PluginManager";

	private final CordovaWebView webView;
	private final CordovaInterface cordova;
	private Map<String, String> classNames;
	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	PluginManager(CordovaWebView webView, CordovaInterface cordova) {
		this.webView = webView;
		this.cordova = cordova;
	}

	void exec(String service, String action, String callbackId, String rawArgs) {
		CallbackContext callbackContext = new CallbackContext(callbackId, webView);
		CordovaPlugin plugin = getPlugin(service);
		if (plugin == null) {
			Log.e(TAG, "exec() call to unknown plugin: " + service);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
			return;
		}
		try {
			if (!plugin.execute(action, rawArgs, callbackContext)) {
				// dropped by the callback context if the plugin has already answered
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			}
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
		}
	}

	/** The plugin of this web view for {@code service}, made and initialized on first use; null if unknown. */
	synchronized CordovaPlugin getPlugin(String service) {
		CordovaPlugin plugin = plugins.get(service);
		if (plugin == null) {
			String className = classNames().get(service);
			if (className == null || cordova == null) {
				return null;
			}
			try {
				plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				Log.e(TAG, "cannot make plugin " + className, e);
				return null;
			}
			plugin.initialize(cordova, webView);
			plugins.put(service, plugin);
		}
		return plugin;
	}

	void onReset() {
		for (CordovaPlugin plugin : made()) {
			plugin.onReset();
		}
	}

	void onDestroy() {
		for (CordovaPlugin plugin : made()) {
			plugin.onDestroy();
		}
	}

	private synchronized List<CordovaPlugin> made() {
		return new ArrayList<CordovaPlugin>(plugins.values());
	}

	/** service name -> class name, from the <plugin name="" value=""/> entries of res/xml/config.xml */
	private Map<String, String> classNames() {
		if (classNames == null) {
			classNames = new HashMap<String, String>();
			Context context = webView.getContext();
			int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
			if (id == 0) {
				Log.e(TAG, "res/xml/config.xml is missing");
				return classNames;
			}
			XmlResourceParser xml = context.getResources().getXml(id);
			try {
				for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
					if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
						classNames.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "cannot read res/xml/config.xml", e);
			} finally {
				xml.close();
			}
		}
		return classNames;
	}
}
