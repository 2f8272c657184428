/*
 * Static settings access for the push client. prefs() is the single entry point: any call given a
 * context caches its application context, and the context-free setters rely on that cache and
 * throw IllegalStateException if no context has been seen yet. Values live in private
 * SharedPreferences under SacaCloudPush's keys, and writes use commit, so they are on disk when a
 * setter returns. Server URLs are built by appending endpoint names to the configured base.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.saca.cloudpush.sdk.config.XmlConfigUtil;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;

/**
 * The push client's settings: the app key from the manifest, the server URLs from the shipped
 * config, and what the client keeps between runs (device token, access-node URL, unique id) in
 * the SharedPreferences SacaCloudPush.SHARE_PREFERENCES. The setters without a context use the
 * application context that an earlier call gave.
 */
public class CommonUtil {

	private static final String TAG = "CommonUtil";
	private static final String META_APPKEY = "APPKEY";
	private static final String CONNECTION_URL = "connectionurl";

	private static Context appContext;
	private static boolean debugMode = false;

	private static synchronized SharedPreferences prefs(Context context) {
		if (context != null) {
			// Keeps the application context so that an activity is never held, and falls back to
			// the given context when it has no application context.
			appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
		if (appContext == null) {
			throw new IllegalStateException("no context given to the push client yet");
		}
		return appContext.getSharedPreferences(SacaCloudPush.SHARE_PREFERENCES, Context.MODE_PRIVATE);
	}

	/** The manifest's meta-data APPKEY, or null when the app declares none. */
	public static String getAppKey(Context context) {
		// Called only to remember the context for the context-free setters; its result is unused.
		prefs(context);
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			// Uses get rather than getString because numeric meta-data is stored as a number;
			// String.valueOf then turns 12345 into "12345".
			Object key = meta == null ? null : meta.get(META_APPKEY);
			return key == null ? null : String.valueOf(key);
		} catch (PackageManager.NameNotFoundException e) {
			CPLog.e(TAG, "getAppKey", e);
			return null;
		}
	}

	public static String getRegisterURL(Context context) {
		// Plain concatenation, so the configured base needs its trailing separator: a base ending
		// "/api/" gives ".../api/register".
		return XmlConfigUtil.getConfig(context).getServerUrl() + "register";
	}

	public static String getUnRegisterURL(Context context) {
		return XmlConfigUtil.getConfig(context).getServerUrl() + "unregister";
	}

	/** The token the server issued, or null before registration or after unregister. */
	public static String getDeviceToken(Context context) {
		return prefs(context).getString(SacaCloudPush.DEVICETOKEN, null);
	}

	/** Keeps the token (null forgets it). */
	public static void setDeviceToken(String deviceToken) {
		put(SacaCloudPush.DEVICETOKEN, deviceToken);
	}

	public static String getConnectionURL(Context context) {
		return prefs(context).getString(CONNECTION_URL, null);
	}

	public static void setConnectionURL(String url) {
		put(CONNECTION_URL, url);
	}

	/** This device's id: made once by PhoneStatusInfo.createUniqueDeviceId, then kept. */
	public static synchronized String getUniqueId(Context context) {
		SharedPreferences sp = prefs(context);
		String id = sp.getString(SacaCloudPush.UNIQUEID, null);
		if (StringUtil.isEmpty(id)) {
			// appContext was set by the prefs call above.
			id = PhoneStatusInfo.createUniqueDeviceId(appContext);
			// Uses commit rather than apply, so the new id is stored before it is returned.
			sp.edit().putString(SacaCloudPush.UNIQUEID, id).commit();
		}
		return id;
	}

	/** The app's versionName, or null when it cannot be read. */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			CPLog.e(TAG, "getVersion", e);
			return null;
		}
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static boolean debugMode() {
		return debugMode;
	}

	private static void put(String key, String value) {
		SharedPreferences.Editor editor = prefs(null).edit();
		// A null value removes the key, so a later get returns its null default.
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}
}
