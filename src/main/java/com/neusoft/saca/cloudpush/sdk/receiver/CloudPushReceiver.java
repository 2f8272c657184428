/*
 * Turns three broadcasts into push actions: a connectivity change, a heartbeat alarm and a
 * reconnect alarm. A regained network or a reconnect alarm resumes push through SacaCloudPush with
 * the application context. A heartbeat alarm starts the CloudPushManager service with a heartbeat
 * extra.
 */
package com.neusoft.saca.cloudpush.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.neusoft.saca.cloudpush.sdk.CloudPushManager;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;

/**
 * 
 * @ClassName: CloudPushReceiver 
 *
 */
public class CloudPushReceiver  extends BroadcastReceiver {
	
	private final String TAG = CloudPushReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			CPLog.d(TAG, "CONNECTIVITY_ACTION");
			// A missing extra defaults to false, so a connectivity broadcast without it counts as
			// connected and triggers a reconnect.
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (noConnectivity) {
		        CPLog.d(TAG, "network disconnected");   
		    } else {
		        CPLog.d(TAG, "network connected");
		        //网络重连
		        reconnect(context);
		    }
		} else if(intent.getAction().equals("com.neusoft.saca.cloudpush.sdk.ACTION_HEARTBEAT")){
			CPLog.d(TAG, "ACTION_HEART_BEAT");
			//心跳
			heartBeat(context);
		} else if(intent.getAction().equals("com.neusoft.saca.cloudpush.sdk.ACTION_RECONNECT")) {
			// This action matches the repeating alarm that ReconnectService registers, so it fires
			// every minute until that alarm is cancelled.
			CPLog.d(TAG, "ACTION_RECONNECT");
			//网络重连
			reconnect(context);
		}
	}
	
	/**
	 * 心跳发生的时候
	 * @param context
	 */
	private void heartBeat(Context context) {
		Intent i = new Intent(context, CloudPushManager.class);
		//通知pushService接收到心跳通知
		i.putExtra("EXTRA_HEART_BEAT", "com.neusoft.saca.cloudpush.sdk.ACTION_HEARTBEAT");
		// Sent with startService, so CloudPushManager receives the extra through its start
		// command.
		context.startService(i);
	}
	
	/**
	 * 内网断开发生的时候
	 * @param context
	 */
	private void reconnect(Context context) {
		SacaCloudPush.resumePush(context.getApplicationContext());
	}

}
