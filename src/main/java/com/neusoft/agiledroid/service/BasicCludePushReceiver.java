/*
 * Handles broadcasts from the cloud push SDK, choosing the work by intent action. A registration
 * sends the device token and app key to the server on a background thread, and an unregistration
 * stops push. A custom message is parsed and shown as a status-bar notification. Tapping it
 * broadcasts a MESSAGE_RECEIVED_ACTION intent while MainActivity is in the foreground, and
 * otherwise opens MainActivity. Other actions are only logged.
 */
package com.neusoft.agiledroid.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.neusoft.agiledroid.R;
import com.neusoft.agiledroid.core.BeanFactory;
import com.neusoft.agiledroid.ui.MainActivity;
import com.neusoft.agiledroid.util.JsonUtil;
import com.neusoft.agiledroid.util.RequestUtil;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.saca.cloudpush.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class define the broadcast point of cloud push
 * 
 */
public class BasicCludePushReceiver extends BroadcastReceiver {

	private static final String TAG = "BasicCludePushReceiver";

	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message"; 
	public static final String KEY_EXTRAS = "extras";


	/**
	 * The counter is static, so it keeps counting across receiver instances for the life of the
	 * process.
	 */
	private static int notifyId = 0;	//Notification ID, counting up from 0

	/**
	 * This is set on every onReceive, and the registration thread reads it to build the server
	 * URL.
	 */
	private Context context = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		Bundle bundle =  intent.getExtras();
		if ("com.neusoft.saca.cloudpush.sdk.REGISTRATION".equals(intent.getAction())) {
			Log.d(TAG, "注册成功。");
			registeToken(SacaCloudPush.getDeviceToken(context), SacaCloudPush.getAppkey(context));
		} else if ("com.neusoft.saca.cloudpush.sdk.UNREGISTRATION".equals(intent.getAction())) {
			SacaCloudPush.stopPush(context.getApplicationContext());

			Log.d(TAG, "反注册成功。");

		} else if("com.neusoft.saca.cloudpush.sdk.MESSAGE_RECEIVED".equals(intent.getAction())) {
			Log.d(TAG, "接收到推送下来的自定义消息: " + bundle.getString("EXTRA_MESSAGE"));
			notificationMsg(context, bundle);

		} else if ("com.neusoft.saca.cloudpush.sdk.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			int notifactionId = bundle.getInt("EXTRA_NOTIFICATION_ID");
			Log.d(TAG, "接收到推送下来的通知,ID: " + notifactionId);
		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * 注册推送Token到服务器。
	 * @param token
	 * @param appid
	 */
	public void registeToken(final String token, final String appid) {
		//register user'token to server.
		new Thread(new Runnable() {
			// The post runs on its own thread because onReceive is called on the main thread.
			public void run() {
				RequestUtil requestUtil =  BeanFactory.getFactory().getBean(RequestUtil.class);
				requestUtil.post(context.getString(R.string.serverUrl) + "z/c/registToken.html",
						new HashMap<String, String>(){
							private static final long serialVersionUID = 1L;
							{put("token", token); put("appid", appid);}},
						new RequestUtil.Callback() {

							@Override
							public void success(String data) {
								Log.d(TAG, data);
								// The parsed result is not used, and the empty error callback
								// ignores failures.
								JsonUtil.toMap(data);
							}

							@Override
							public void error(String data, int num) {}
						});

			}

		}).start();
	}

	/**
	 * 处理接收的消息
	 * @param context
	 * @param bundle
	 */
	private void notificationMsg(Context context, Bundle bundle) {
		//获得推送信息
		String title = null;
		String type = null;
		String id = null;
		String message = bundle.getString("EXTRA_MESSAGE");
		String extras = bundle.getString("EXTRA_EXTRA");
		
		// The message is JSON whose TI field is the title and CNTT the content. TI must be
		// present, because split is called on it directly.
		Map<String,String> msgJsonMap = JsonUtil.toMap(message);
		String msgTitle = msgJsonMap.get("TI");
		String msgContent = msgJsonMap.get("CNTT");
		Log.d(TAG, new StringBuilder("title:")
				.append(msgTitle).append(";").append("content:").append(msgContent).toString());

		title = msgTitle;			//通知的显示内容
		String[] fileds = msgTitle.split(";");
		// A title is split only when it has exactly three ';'-separated parts. "Meeting;task;42"
		// gives title Meeting, type task and id 42, while "Hello" stays the title with type and id
		// null.
		if (fileds.length == 3) {
			title = fileds[0];
			type = fileds[1];
			id = fileds[2];
		}

		//构造通知的意图
		Intent msgIntent = new Intent("com.neusoft.agiledroid.MESSAGE_RECEIVED_ACTION");
		msgIntent.putExtra(KEY_TITLE, title).putExtra("type", type).putExtra("id", id)
				.putExtra(KEY_MESSAGE, msgContent);
		// FLAG_ACTIVITY_NEW_TASK is required when this intent starts an activity from a receiver
		// context.
		msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Extras are attached only when they parse as a non-empty JSON object, and extras that
		// fail to parse are dropped silently.
		if (!StringUtil.isEmpty(extras)) {
			try {
				JSONObject extraJson = new JSONObject(extras);
				if (null != extraJson && extraJson.length() > 0) {
					msgIntent.putExtra(KEY_EXTRAS, extras);
				}
			} catch (JSONException e) {

			}
		}

		//发送通知
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		@SuppressWarnings("deprecation")
		Notification notification = new Notification(R.drawable.app_icon,title, System.currentTimeMillis());

		PendingIntent pendingIntent;
		if (MainActivity.isForeground){
			// The notification id is the request code, so each notification keeps its own
			// PendingIntent and extras.
			pendingIntent = PendingIntent.getBroadcast(context, notifyId, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			// Setting the class makes the intent explicit for MainActivity, and the action is
			// kept.
			msgIntent.setClass(context, MainActivity.class);
			pendingIntent = PendingIntent.getActivity(context, notifyId, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		//设置通知的显示样式
		notification.defaults = Notification.DEFAULT_SOUND; // 设置声音
		// Auto-cancel removes the notification once it is tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, title, msgContent, pendingIntent);
		// The post-increment gives each notification a new id, so earlier notifications are not
		// replaced.
		notificationManager.notify(notifyId++, notification);	// 发送通知
	}
}
