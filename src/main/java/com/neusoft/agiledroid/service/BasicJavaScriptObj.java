/*
 * Exposes push details and script calls to the page held by a CordovaWebView. getCloudPushInfo
 * packs the SDK app key, device token and udid into a JSON string. callJavaScript hands a
 * statement to the web view to run.
 */
package com.neusoft.agiledroid.service;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;

import org.apache.cordova.CordovaWebView;

/**
 * JavaScript public method interaction.
 * 
 */
public class BasicJavaScriptObj {
	private final String TAG = "BasicJavaScriptObj";
	private CordovaWebView view = null;
	private Context context = null;
	
	public BasicJavaScriptObj(CordovaWebView view, Context context) {
		this.view = view;
		this.context = context;
	}
	
	//{"appid":"appid","token":"token","udid":"云推送返回的immei"}
	public String getCloudPushInfo() {
		JsonObject json = new JsonObject();
		json.addProperty("appid", SacaCloudPush.getAppkey(context));
		json.addProperty("token", SacaCloudPush.getDeviceToken(context));
		json.addProperty("udid", SacaCloudPush.getUdid(context));
		return json.toString();
	}
	
	/**
	 * Notify javascript.
	 */
	public void callJavaScript(String statement){
		Log.d(TAG, "调用javascript方法" + statement);
		// Nothing is returned, so the statement's result does not come back to Java.
		view.sendJavascript(statement);
	}
}
