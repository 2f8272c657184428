/*
 * Cordova plugin that answers one location request with one Baidu fix. execute asks the shared
 * BdLocationManager for a fix and, if the request is accepted, registers this plugin as a
 * receiver. onLocationReceive then unregisters it, packs the fix into JSON and sends it to the
 * stored callback.
 */
package com.neusoft.agiledroid.plugins;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.neusoft.agiledroid.core.BeanFactory;
import com.neusoft.agiledroid.map.BdLocationManager;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置定位插件
 */
public class BdLocatoin extends CordovaPlugin implements BdLocationManager.LocationReceiver  {
	private static final String TAG = "BdLocatoin";
	private static String LOCATION = "localtion";
	
	private CallbackContext callbackContext = null;
	private BdLocationManager locationManager = null;
	
	@Override
	public boolean execute(String action, CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		// The field keeps only the latest callback, so that is the one a fix answers.
		this.callbackContext = callbackContext;
		BeanFactory factory =  BeanFactory.getFactory();
		locationManager = factory.getBean(BdLocationManager.class);
		
		// The && short-circuits, so locate is only tried for the matching action. The receiver is
		// added only when the request was accepted.
		if(LOCATION.equals(action) && locationManager.locate() ){
			locationManager.addReceiver(this);
		} else {
			callbackContext.error(0);
			return false;
		}
		return true;
	}

	@Override
	public void onLocationReceive(BDLocation location) {
		if(callbackContext != null){
			// The removal takes effect at the next fix, which makes this a one-shot reply.
			locationManager.removeReceiver(this);
			JSONObject message = new JSONObject();
			try {
				message.put("altitude", location.getAltitude());		// 获取海拔高度
				message.put("latitude", location.getLatitude());		// 获取纬度信息
				message.put("longitude", location.getLongitude());			// 获取经度信息
				message.put("city", location.getCity());				// 获取城市名
				message.put("citycode", location.getCityCode());			// 获取城市码
				message.put("addrstr", location.getAddrStr());			// 获取地址信息
			} catch (Exception e) {
				Log.e(TAG, "定位回调方法出错",e);
			}
			
			callbackContext.success(message);
		}
	}
}
