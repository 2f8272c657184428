/*
 * Exposes an "openMap" action to the Cordova web layer that launches the library's map activity.
 * execute takes the first argument as a JSON options object and passes it to openMap. openMap
 * copies latitude, longitude, zoom level and map type into intent extras, adds the annotations and
 * polyline arrays as JSON strings when present, then starts the activity.
 */
package com.neusoft.maf.plugin;

import android.app.Activity;
import android.content.Intent;

import com.neusoft.baidumap_library.BaiduMapActivity;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduMap extends CordovaPlugin {

	private static final String OPEN_MAP_INTENT = "com.neusoft.baidumap_library.openMap";
	private static final String OPEN = "openMap";

	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String ZOOMLEVEL = "zoomLevel";
	private static final String MAPTYPE = "mapType";
	private static final String ANNOTATIONS = "annotations";
	private static final String POLYLINE = "polyline";

	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		boolean rtn = false;

		if (OPEN.equals(action)) {
			// Throws JSONException out of execute if argument 0 is missing or not an object, so
			// openMap is not reached.
			JSONObject options = args.getJSONObject(0);
			openMap(options);
			rtn = true;
		}
		return rtn;
	}

	public void openMap(JSONObject option) {
		try {

			Intent intent = new Intent(cordova.getActivity(), BaiduMapActivity.class);
			intent.putExtra(LATITUDE, option.getDouble(LATITUDE));
			intent.putExtra(LONGITUDE, option.getDouble(LONGITUDE));
			intent.putExtra(ZOOMLEVEL, option.getInt(ZOOMLEVEL));
			intent.putExtra(MAPTYPE, option.getInt(MAPTYPE));
			if(option.has(ANNOTATIONS)){
				// Arrays travel as their JSON text, e.g. [{"a":1}] becomes the string
				// "[{\"a\":1}]", so the receiving activity has to parse them back.
				intent.putExtra(ANNOTATIONS, option.getJSONArray(ANNOTATIONS).toString());
			}
			if(option.has(POLYLINE)){
				intent.putExtra(POLYLINE, option.getJSONArray(POLYLINE).toString());
			}
			 
			intent.setAction(OPEN_MAP_INTENT).addCategory(Intent.CATEGORY_DEFAULT);
			( (Activity)cordova).startActivity(intent);

		} catch (JSONException e) {
			// A missing or mistyped required key (latitude, longitude, zoomLevel, mapType) stops
			// the launch here; the error is only printed and execute still returns true.
			e.printStackTrace();
		}

	}

}
