package com.neusoft.agiledroid.plugins;

import android.app.Activity;
import android.content.Intent;

import com.neusoft.agiledroid.ui.WmadActivity;
import com.neusoft.agiledroid.util.RequestUtil;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度地图插件
 */
public class WmadBMap extends CordovaPlugin {
	private static final String OPEN = "openMap";		//打开地图
	
	private static final String ZOOMLEVEL = "zoomLevel";
	private static final String FORMVALUE = "formValue";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String MAPTYPE = "mapType";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		
		if (OPEN.equals(action)) {
			// A connection type of -1 means no network, which is reported to JavaScript as error
			// -1.
			if (RequestUtil.getNetConnectionType() == -1) {
				// 连接失败
				callbackContext.error(-1);
				return false;
			}
			// Success is sent once the map is opened. A missing parameter throws JSONException,
			// which the plugin manager reports back as an error.
			JSONObject params = args.getJSONObject(0);
			openMap(params);
			callbackContext.success(1);
		} else {
			callbackContext.error(0);
			return false;
		}

		return true;
	}
	
	/**
	 * 打开地图
	 * 
	 * @param params
	 */
	public void openMap(JSONObject params) throws JSONException {
		try {
			Intent intent = new Intent(cordova.getActivity(), WmadActivity.class);
			// All five keys are required. A missing one throws JSONException, which is printed and
			// passed on, and the map does not open.
			intent.putExtra(LATITUDE, params.getDouble(LATITUDE));
			intent.putExtra(LONGITUDE, params.getDouble(LONGITUDE));
			intent.putExtra(ZOOMLEVEL, params.getInt(ZOOMLEVEL));
			intent.putExtra(MAPTYPE, params.getInt(MAPTYPE));
			intent.putExtra(FORMVALUE, params.getString(FORMVALUE));
			
			((Activity) cordova).startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
	}
}
