/*
 * Starts a scanning activity for the JS "scan" action and answers the stored JS callback when that
 * activity returns. execute saves the callback, scan launches the capture activity through Cordova
 * so the result comes back to onActivityResult, and parseResult turns the returned extras into a
 * {type, data} object or an error message.
 */
package com.neusoft.maf.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.result.ParsedResult;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描二维码Scan plugin,
 * 使用自定义的 zxing
 * 
 */
public class QRCodeScanner extends CordovaPlugin {
	
	private static final String SCAN = "scan";
	private static final String SCAN_INTENT = "com.google.zxing.qrcode.scan";
	/**
	 * Replaced on every execute call, so a result is always reported to the callback of the most
	 * recent request.
	 */
	private CallbackContext cbContext;
	/**
	 * Lets onActivityResult tell this plugin's scan result apart from other activity results.
	 */
	public static final int REQUEST_CODE = 195543262; // 请求扫码Intent的唯一编码
	
	private static final String TYPE = "type";
	private static final String DATA = "data";
	
	public String callback;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		this.cbContext = callbackContext;
		boolean result;
		if (action.equals(SCAN)) {
			this.scan();
			result = true;
		} else {
			callbackContext.error("Invalid Action");
			result = false;
		}
		return result;
	}

	/**
	 * 扫描二维码
	 */
	public void scan(){
		Intent intentScan = new Intent(this.cordova.getActivity(), CaptureActivity.class);
		// cordova.startActivityForResult routes the activity's result back to this plugin's
		// onActivityResult.
		intentScan.setAction(SCAN_INTENT).addCategory(Intent.CATEGORY_DEFAULT);
		// Use startActivityForResult so we can get result and chain it to this plugin.
        this.cordova.startActivityForResult(this, intentScan, REQUEST_CODE);
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE) { // 判断是否是自己发出的请求时的返回结果
		    if (resultCode == Activity.RESULT_OK) { // 成功
		    	parseResult(intent);
		    } else if (resultCode == Activity.RESULT_CANCELED) {
		    	// A cancelled scan reports an error to JS; any other non-OK result code sends
		    	// nothing to the callback.
		    	cbContext.error("Scan Cancelled");
		    }
		}
	}
	
	/**
	 * 解析二维码扫描结果
	 * @param intent 返回的Intent
	 */
	private void parseResult(Intent intent) {
		if(intent==null) {
			this.cbContext.error("Invalid Intent");
		} else {
			String type = intent.getStringExtra("SCAN_RESULT_TYPE");
			if(type==null) {
				this.cbContext.error("Invalid Result Type");
			} else {
				com.google.zxing.client.result.ParsedResult resultData = (ParsedResult) intent.getSerializableExtra("SCAN_RESULT");
				if(resultData==null) {
					this.cbContext.error("Invalid Result Data");
				} else {
					JSONObject obj = new JSONObject();
					JSONObject objData = resultData.toJSONObject();
					try {
						Object value;
						// Common types are flattened to one string; e.g. type "tel" sends the
						// parsed object's "number" field as data, while any type not listed sends
						// the whole JSON object.
						if(type.equals("text")) {
							value = objData.getString("text");
						} else if(type.equals("url")) {
							value = objData.getString("url");
						} else if(type.equals("email")) {
							value = objData.getString("email");
						} else if(type.equals("tel")) {
							value = objData.getString("number");
						} else {
							value = objData;
						}
						obj.put(TYPE,type);
						obj.put(DATA,value);
					} catch (JSONException e) {}
					this.cbContext.success(obj);
				}
			}
		}
	}
	
}
