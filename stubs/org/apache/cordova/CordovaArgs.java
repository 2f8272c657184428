// Stand-in for Cordova 2.x's org.apache.cordova.CordovaArgs (not served by any registry):
// the arguments of one cordova.exec call, read by position.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only three getters, whereas Cordova's CordovaArgs also has getBoolean, getLong, getDouble,
 * getJSONArray and opt variants.
 */
public class CordovaArgs {
	private final JSONArray baseArgs;

	public CordovaArgs(JSONArray args) {
		this.baseArgs = args;
	}

	public String getString(int index) throws JSONException {
		return baseArgs.getString(index);
	}

	public int getInt(int index) throws JSONException {
		return baseArgs.getInt(index);
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		return baseArgs.getJSONObject(index);
	}
}
