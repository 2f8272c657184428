/*
 * Holds no state. Each static method passes its context straight to the matching SacaCloudPush
 * call, so callers can start, stop, resume or unregister push without using the SDK directly.
 */
package com.neusoft.agiledroid.service;

import android.content.Context;

import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;

/**
 * 推送服务封装静态类。
 */
public class BasicSacaCloudManager {
	public static void init(final Context context){
		SacaCloudPush.init(context);
	}
	
	/**
	 * 停止推送
	 * @param context
	 */
	public static void stopPush(final Context context) {
		SacaCloudPush.stopPush(context);
	};
	
	/**
	 * 恢复推送
	 * @param context
	 */
	public static void resumePush(final Context context) {
		SacaCloudPush.resumePush(context);

	};
	
	public static void unRegister(final Context context) {
		SacaCloudPush.unRegister(context);
	};
}
