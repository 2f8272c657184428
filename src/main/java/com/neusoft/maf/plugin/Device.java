/*
 * Answers device-related actions from the web layer: setting screen orientation, reporting the app
 * version, checking whether GPS is enabled, opening location or wireless settings, and returning a
 * download directory path. execute dispatches by action name. It returns false for unknown actions
 * and when the package lookup fails, and true otherwise. Only getVersion, isGPSOpen and
 * getDownloadPath send a result through the callback; the other actions finish without calling it.
 */
package com.neusoft.maf.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device extends CordovaPlugin {

	private static final String SET_ORIENTATION = "setOrientation";
	private static final String GET_VERSON = "getVersion";
	private static final String IS_GPS_OPEN = "isGPSOpen";
	private static final String CONFIG_GPS = "configGPS";
	private static final String CONFIG_NETWORK = "configNetwork";
	private static final String GET_DOWNLOAD_PATH = "getDownloadPath";

	private static final String VERSION_CODE = "versionCode";
	private static final String VERSION_NAME = "versionName";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (SET_ORIENTATION.equals(action)) {
			// getInt throws JSONException when argument 0 is absent or not numeric, so no
			// orientation change happens in that case.
			int orientation = args.getInt(0);
			this.setOrientation(orientation);
		} else if (GET_VERSON.equals(action)) {
			Context context = cordova.getActivity();
			PackageInfo pi = null;
			try {
				// Flag 0 requests no extra package data; only versionCode and versionName are read
				// from the result.
				pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				JSONObject obj = new JSONObject();
				obj.put(VERSION_CODE, pi.versionCode);
				obj.put(VERSION_NAME, pi.versionName);
				callbackContext.success(obj);
			} catch (PackageManager.NameNotFoundException e) {
				// Returning false marks the call as unhandled instead of sending an error through
				// the callback.
				return false;
			}
		} else if (IS_GPS_OPEN.equals(action)) {
			// Sends a bare boolean result, so the JavaScript success handler receives true or
			// false.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isGPSOpen()));
		} else if (CONFIG_GPS.equals(action)) {
			configGPS();
		} else if (CONFIG_NETWORK.equals(action)) {
			configNetwork();
		} else if (GET_DOWNLOAD_PATH.equals(action)) {
			callbackContext.success(getCachePath());
		} else {
			return false;
		}

		return true;
	}

	private String getCachePath() {
		return getTempDirectoryPath(cordova.getActivity());
	}

	/**
	 * With external storage mounted, package com.example yields <external
	 * root>/Android/data/com.example/downloads. Otherwise the downloads folder sits next to the
	 * app's internal files directory, inside its data directory.
	 */
	private String getTempDirectoryPath(Context ctx) {
		File cache = null;

		// SD Card Mounted
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + ctx.getPackageName() + "/downloads/");
		} else {
			// Use internal storage
			cache = new File(cordova.getActivity().getFilesDir().getParent() + "/downloads/");
		}

		// Create the cache directory if it doesn't exist
		if (!cache.exists()) {
			// Created on first use so callers get a path to an existing directory in the normal
			// case.
			cache.mkdirs();
		}

		return cache.getAbsolutePath();
	}

	/**
	 * 设置页面显示方向
	 * 
	 * @param orientation
	 *            传入的常量值（屏幕方向行为标识）
	 */
	public synchronized void setOrientation(int orientation) {
		Activity activity = cordova.getActivity();
		// Callers pass the ActivityInfo constants (LANDSCAPE 0, REVERSE_LANDSCAPE 8,
		// REVERSE_PORTRAIT 9). Any other value, including 1, gives portrait.
		switch (orientation) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			break;
		default:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}
	}

	/**
	 * 获取GPS打开状态
	 * 
	 * @return true:表示GPS已打开
	 */
	private boolean isGPSOpen() {
		LocationManager locationManager = (LocationManager) cordova.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		// 判断GPS是否正常启动
		if (!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 配置GPS
	 */
	private void configGPS() {
		// Opens the system location settings screen; the user's choice there is not reported back.
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		cordova.getActivity().startActivity(intent);
	}

	/**
	 * 配置网络
	 */
	@SuppressLint("InlinedApi")
	private void configNetwork() {
		Intent intent;
		// API levels above 10 use the public wireless settings action. On 10 and below, the
		// settings app's WirelessSettings activity is addressed by an explicit component name
		// instead.
		if (Build.VERSION.SDK_INT > 10) {
			intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		} else {
			intent = new Intent();
			ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
			intent.setComponent(comp);
			intent.setAction(Intent.ACTION_VIEW);
		}
		cordova.getActivity().startActivity(intent);
	}
}
