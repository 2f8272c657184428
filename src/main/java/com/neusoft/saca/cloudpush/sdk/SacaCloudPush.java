/*
 * Gives an app a static entry point to the push SDK. It also holds the string keys that it and
 * CloudPushManager share for intent extras and broadcast actions. The init variants, resumePush
 * and unRegister all build one intent through the private init. That intent carries the appkey, a
 * register or unregister URL and any optional flags, and starts CloudPushManager. stopPush stops
 * that service. A static list records the app keys that were initialised. The remaining getters
 * hand off to CommonUtil.
 */
package com.neusoft.saca.cloudpush.sdk;

import android.content.Context;
import android.content.Intent;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.util.CommonUtil;
import com.neusoft.saca.cloudpush.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SacaCloudPush
{
  public static final String KEY_ACTION = "action";
  public static final String KEY_USER_NAME = "username";
  public static final String SHARE_PREFERENCES = "saca_client_share_prefercences";
  public static final String DEVICETOKEN = "devicetoken";
  public static final String UNIQUEID = "uniqueid";
  public static final String ACTION_SHOW_NOTIFICATION = "com.neusoft.saca.client.SHOW_NOTIFICATION";
  public static final String ACTION_MESSAGE_RECEIVED = "com.neusoft.saca.cloudpush.sdk.MESSAGE_RECEIVED";
  public static final String ACTION_NOTIFICATION_RECEIVED = "com.neusoft.saca.cloudpush.sdk.NOTIFICATION_RECEIVED";
  public static final String ACTION_REGISTER_ID = "com.neusoft.saca.cloudpush.sdk.REGISTRATION";
  public static final String ACTION_UNREGISTER_ID = "com.neusoft.saca.cloudpush.sdk.UNREGISTRATION";
  /**
   * CloudPushManager compares this value with the EXTRA_HEART_BEAT extra before it forwards a
   * heartbeat.
   */
  public static final String ACTION_HEART_BEAT = "com.neusoft.saca.cloudpush.sdk.ACTION_HEARTBEAT";
  public static final String ACTION_RECONNECT = "com.neusoft.saca.cloudpush.sdk.ACTION_RECONNECT";
  public static final String EXTRA_NOTIFICATION_TITLE = "EXTRA_NOTIFICATION_TITLE";
  public static final String EXTRA_ALERT = "EXTRA_ALERT";
  public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
  public static final String EXTRA_EXTRA = "EXTRA_EXTRA";
  public static final String EXTRA_REGISTRATION_ID = "EXTRA_REGISTRATION_ID";
  public static final String EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID";
  public static final String PERM_BROADCAST = "com.neusoft.saca.cloudpush.sdk";
  /**
   * The extras below are read by CloudPushManager.onStartCommand by these exact names; both sides
   * must agree.
   */
  public static final String EXTRA_APPKEY = "APPKEY";
  public static final String EXTRA_CONTROL_URL = "CONTROL_URL";
  public static final String EXTRA_DEVICE_TOKEN = "DEVICE_TOKEN";
  public static final String EXTRA_IMEI = "IMEI";
  public static final String EXTRA_HEART_BEAT = "EXTRA_HEART_BEAT";
  public static final String EXTRA_RESUME = "EXTRA_RESUME";
  public static final String EXTRA_UNREGISTER = "EXTRA_UNREGISTER";
  public static final int SERVICESTOPPED = -99;
  public static final String COM_NEUSOFT_SACA_REMOTE_SERVICE = "com.neusoft.saca.REMOTE_SERVICE";
  public static final String SERVICESTOPPEDINSTRINGMODE = "SERVICE STOPPED";
  public static final int REGISTER_OVER = 55;
  public static final int CONNECTIONTHREADSTOPPED = -100;
  private static final String TAG = SacaCloudPush.class.getSimpleName();

  /**
   * Kept in memory per process only: init adds a non-empty key once, and stopPush removes it.
   */
  private static List<String> appKeys = new ArrayList<>();

  /**
   * 默认的初始化。
   */
  public static void init(Context context) {
	  // A null imei lets the service keep an earlier unique id or derive one through CommonUtil.
	  init(context, null, false);
  }
  
  /**
   * 默认的初始化。
   */
  public static void init(Context context, String imei) {
	  init(context, imei, false);
  }

  private static void init(Context context, String imei, boolean resume,
		boolean unRegister) {
	  String appKey = CommonUtil.getAppKey(context);
	  Intent intent = new Intent(context, CloudPushManager.class);
	  // If the appkey or URL is null, the service treats the intent as a heartbeat request and,
	  // with no heartbeat extra set, does nothing.
	  intent.putExtra(EXTRA_APPKEY, appKey);
	  String httpUrl;
	  
	  // The unregister path swaps in the unregister URL and sets EXTRA_UNREGISTER, so the service
	  // calls unregister instead of register.
	  if (!unRegister) {
		  httpUrl = CommonUtil.getRegisterURL(context);
	} else {
		httpUrl = CommonUtil.getUnRegisterURL(context);
		intent.putExtra(EXTRA_UNREGISTER, true);
	}
	  
	  if (!StringUtil.isEmpty(appKey)) {
		if (!appKeys.contains(appKey)) {
			appKeys.add(appKey);
		}
	}
	  
	  intent.putExtra(EXTRA_CONTROL_URL, httpUrl);
	  if (imei != null) {
		intent.putExtra(EXTRA_IMEI, imei);
	}
	  
	  if (resume) {
		intent.putExtra(EXTRA_RESUME, true);
	}
	  
	  // The token is passed only when known; otherwise the service reuses the token it holds or
	  // its "null" placeholder.
	  String deviceToken = CommonUtil.getDeviceToken(context);
	  if (deviceToken != null) {
		intent.putExtra(EXTRA_DEVICE_TOKEN, deviceToken);
	}
	  
	  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  // Every call starts the service again; a running instance receives each intent in
	  // onStartCommand.
	  context.startService(intent);
}

  /**
   * 可指定是否恢复推送的初始化。
   */
  public static void init(Context context, String imei, boolean resume) {
	init(context, imei, resume, false);
  }

  public static void stopPush(Context context)
  {
      String appKey = CommonUtil.getAppKey(context);
      if (!StringUtil.isEmpty(appKey)) {
		// Only the list entry is removed; the service below is stopped whatever other keys remain,
		// and its onDestroy unbinds from the push service.
		appKeys.remove(appKey);
	}
      
    Intent intent = new Intent(context, CloudPushManager.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.stopService(intent);
  }

  public static void resumePush(Context context) {
    // With resume set, a service that is already bound disconnects its remote connection and
    // registers again.
    init(context, null, true);
  }

  public static void setDebugMode(boolean debugMode) {
    CommonUtil.setDebugMode(debugMode);
  }

  public static boolean isDebugMode() {
    return CommonUtil.debugMode();
  }

  public static String getAppkey(Context context) {
    return CommonUtil.getAppKey(context);
  }

  public static String getUdid(Context context) {
    return CommonUtil.getUniqueId(context);
  }

  /*
	  * 注册（返回本设备的唯一标识，即 getUdid）。
	* */  
  public static String register(Context context, String appKey) {
	  // Starts nothing; registration happens only through init starting CloudPushManager.
	  return getUdid(context);
  }

  /*
	  * 注销。
	  * */  
  public static void unRegister(Context context) {
	  CPLog.d(TAG, "begin uninit");
	  // Goes through the shared builder with unRegister true.
	  init(context, null, false, true);
  }

  public static String getDeviceToken(Context context) {
    return CommonUtil.getDeviceToken(context);
  }

  public static String getConnectionURL(Context context) {
    return CommonUtil.getConnectionURL(context);
  }

  public static String getLoginURL(Context context) {
    // The login URL is the same value CommonUtil gives as the register URL.
    return CommonUtil.getRegisterURL(context);
  }
  
  public static String GetVersion(Context context){
	  return CommonUtil.getVersion(context);
  }
}
