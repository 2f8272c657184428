/*
 * Android service that runs the push client behind an AIDL binder. A login reply (LOGIN) carries
 * an access node address, and the binder then opens a persistent connection there. Connection
 * callbacks start or stop heartbeat and reconnect alarms by running one-shot runnables on new
 * threads. Each result is posted to a Handler, which broadcasts intents to the host package and
 * may show a notification. The binder's synchronized methods share the connection fields and the
 * isConnected flag.
 */
package com.neusoft.saca.cloudpush.sdk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.neusoft.saca.cloudpush.sdk.Exception.BaseException;
import com.neusoft.saca.cloudpush.sdk.code.ConnectionType;
import com.neusoft.saca.cloudpush.sdk.heartbeat.HeartbeatService;
import com.neusoft.saca.cloudpush.sdk.http.ConnectionListener;
import com.neusoft.saca.cloudpush.sdk.http.HTTPPersistentConnection;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.message.AckMessage;
import com.neusoft.saca.cloudpush.sdk.message.CloudPushMessage;
import com.neusoft.saca.cloudpush.sdk.reconnect.ReconnectService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;
import com.neusoft.saca.cloudpush.sdk.util.CommonUtil;
import com.neusoft.saca.cloudpush.sdk.util.JsonUtil;
import com.neusoft.saca.cloudpush.sdk.util.StringUtil;

/**
 * 
 * @ClassName: CloudPushService 
 *
 */
public class CloudPushService extends Service {
	
	private static final String TAG = "CloudPushService";
		
	/**
	 * Four one-shot runnables; the boolean flag picks start or stop. For ReconnectService, false
	 * registers a one-minute repeating alarm and true cancels it.
	 */
	private HeartbeatService startHeartbeat;
	
	private HeartbeatService stopHeartbeat;
	
	private ReconnectService startReconnect;
	
	private ReconnectService stopReconnect;
	
	/**
	 * The what codes the callbacks post; the Handler's switch maps each one to a title and to a
	 * broadcast or notification.
	 */
	private final int WHAT_NOTIFICATION_MESSAGE = 1;
	private final int WHAT_NOTIFICATION_FAILURE = 2;
	private final int WHAT_NOTIFICATION_SUCCESS = 3;
	private final int WHAT_NOTIFICATION_UNREGISTER = 4;//注销成功
	private final int WHAT_NOTIFICATION_REGISTER = 5;

	/**
	 * Static and incremented for each notification, so each one gets a new id instead of replacing
	 * the last.
	 */
	private static int notifyId = 0;
	
	private CloudPushServiceImpl cloudPushImpl;
	
	private Context mContext;
	
	@Override
	public void onCreate() {
		cloudPushImpl = new CloudPushServiceImpl();
		startHeartbeat = new HeartbeatService(getApplicationContext(), false);
		stopHeartbeat = new HeartbeatService(getApplicationContext(), true);
		startReconnect = new ReconnectService(getApplicationContext(), false);
		stopReconnect = new ReconnectService(getApplicationContext(), true);
		// Kept as the Context for stored device token lookups and for notification icon and launch
		// intent lookups.
		mContext=this;
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same binder instance, so all clients share one connection state.
		return cloudPushImpl;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		CPLog.i(TAG, "onDestroy");
		
		// Disconnect runs on a new thread after the service is already destroyed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Gives this thread a message queue; creating a Handler on a thread without one
				// throws.
				Looper.prepare();
				try {
					if (cloudPushImpl != null) {
						cloudPushImpl.disconnect();
						cloudPushImpl = null;
					}
				} catch (RemoteException e) {
					CPLog.e(TAG, "onDestroy", e);
				}
			}
		}).start();
	}
	
	
	/**
	 * 
	 * @ClassName: CloudPushServiceImpl 
	 *
	 */
	private class CloudPushServiceImpl extends ICloudPushService.Stub implements ConnectionListener {
		
		/**
		 * Replaced on each register or unregister call; its reply comes back through this
		 * listener.
		 */
		private HTTPPersistentConnection register;
		
		private HTTPPersistentConnection sender;
		
		/** The persistent connection obj.*/
		private HTTPPersistentConnection connection;
		
		/** The current connection connectioned flag .*/
		private boolean isConnected;
		
		
		public CloudPushServiceImpl(){
			this.isUnRegister = false;			
		}
		
		
		/* (non-Javadoc)
		 * @see com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService#register(java.lang.String, com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo)
		 */
		@Override
		public synchronized int register(String httpURL, RegInfo regInfo) throws RemoteException {
			
			if (register != null) {
				register = null;
			}
			// Token and verify code are empty because none are known before login. The listener is
			// set before login so the reply reaches onSuccessful with LOGIN or onError. The call
			// returns 0 whatever happens.
			register = new HTTPPersistentConnection(httpURL, "", "");
			register.setOnConnectionListener(this);
			register.login(regInfo);
			return 0;
		}
		
		
		/* (non-Javadoc)
		 * @see com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService#unregister(java.lang.String, com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo)
		 */
		@Override
		public int unregister(String httpURL, RegInfo regInfo)
				throws RemoteException {
			if (register != null) {
				register = null;
			}
			// Same setup as register; success arrives as the UNREGISTER type.
			register = new HTTPPersistentConnection(httpURL, "",  "");
			register.setOnConnectionListener(this);
			register.unregister(regInfo);
			
			return 0;
		}


		/* (non-Javadoc)
		 * @see com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService#connect(java.lang.String, java.lang.String, java.lang.String, boolean)
		 */
		@Override
		public synchronized int connect(String httpURL, String deviceToken,
				String verifyCode, boolean retry)
				throws RemoteException {
			
			// Proceeds only when there is no running connection and both URL and token are
			// non-empty. Every branch returns 0, so a caller cannot tell a skip from a start.
			if (connection != null && (!connection.isStoped())) {
				CPLog.i(TAG, "connection is null or IS NOT STOP.");
			} else if (StringUtil.isEmpty(httpURL)
					|| StringUtil.isEmpty(deviceToken)) {
				CPLog.i(TAG, "connect url/deviceToken is empty");
			} else {
				CPLog.d(TAG, "before connecting, disconnect old connection.");
				// This also clears register and sender. The old connection is only stopped if
				// isConnected is still true.
				disconnect();
				
				// 设置监听器
				connection = new HTTPPersistentConnection(httpURL, deviceToken, verifyCode);
				connection.setOnConnectionListener(this);
				connection.start();
				// Set as soon as the connection starts, before any server reply. Only disconnect
				// and onConnectionClosed clear it.
				isConnected = true;
			}
			
			return 0;
		}


		/* (non-Javadoc)
		 * @see com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService#isConnected()
		 */
		@Override
		public boolean isConnected() throws RemoteException {
			
			// Reports the flag only; it does not probe the connection.
			return isConnected;
		}


		/* (non-Javadoc)
		 * @see com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService#disconnect()
		 */
		@Override
		public synchronized void disconnect() throws RemoteException {
			
			try {
				if (register != null) {
					register = null;
				}
				
				if (sender != null) {
					sender = null;
				}
				
				// The connection is stopped only while isConnected is true.
				// Detached first: the old connection's close must not clear a newer one or its heartbeat.
				if (connection != null && isConnected()) {
					connection.setOnConnectionListener(null);
					connection.stop();
					connection = null;
					new Thread(stopHeartbeat).start();
				}
				
				CPLog.v(TAG, "stop listen success!");
			} catch (Exception e) {
				// On failure the reference is dropped without a confirmed stop.
				connection = null;
				CPLog.e(TAG, "stop listen error: ", e);
			}
			
			// Cleared on both the normal and the exception path.
			isConnected = false;
			
		}
		
		/**
		 * 发送心跳
		 * @see com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService#heartbeat()
		 */
		@Override
		public synchronized void heartbeat() throws RemoteException {
			
			CPLog.d(TAG, "heartbeat begin");
			// 如果连接有效，才发送心跳信号
			if (connection != null && !connection.isStoped()) {
				CPLog.d(TAG, "send heartbeat to server.");
				// A null or stopped connection only logs, so heartbeat alarms firing after a drop
				// are harmless.
				connection.heartbeat();
			} else {
				CPLog.d(TAG, "connection is null or stoped.");
			}
		}
		
		/**
		 * The current connection has been unregistered flag.
		 */
		private boolean isUnRegister;
		
		/*
		 * (non-Javadoc)
		 * @see com.neusoft.saca.cloudpush.sdk.http.ConnectionListener#onMessage(java.lang.String)
		 */
		@Override
		public void onMessage(String message) {
			
			// A body equal to EXTRA_HEART_BEAT is not shown or broadcast, but it still restarts
			// the heartbeat below.
			if(!"EXTRA_HEART_BEAT".equals(message)){
				Message msg = handler.obtainMessage();
				msg.obj = message;
				msg.what = WHAT_NOTIFICATION_MESSAGE;
				handler.sendMessage(msg);
			}
			
			//每收到一条消息，发送心跳
			new Thread(startHeartbeat).start();
		}

		/*
		 * (non-Javadoc)
		 * @see com.neusoft.saca.cloudpush.sdk.http.ConnectionListener#onError(com.neusoft.saca.cloudpush.sdk.Exception.BaseException)
		 */
		@Override
		public void onError(BaseException e) {
			//发生错误
			Message msg = handler.obtainMessage();
			// getMessage() may be null; the Handler's String.valueOf then shows the text "null".
			msg.obj = e.getMessage();
			msg.what = WHAT_NOTIFICATION_FAILURE;
			// After posting, onError stops the heartbeat and registers the reconnect alarm. That
			// alarm's broadcast reaches CloudPushReceiver, which resumes push until a later
			// onSuccessful cancels it.
			handler.sendMessage(msg);
			
			//停止发送心跳服务
			new Thread(stopHeartbeat).start();
			
			//启动网络重连监听
			new Thread(startReconnect).start();

		}

		/*
		 * (non-Javadoc)
		 * @see com.neusoft.saca.cloudpush.sdk.http.ConnectionListener#onConnectionClosed()
		 */
		@Override
		public synchronized void onConnectionClosed() {
			// 清空连接对象，便于下次重新创建
			connection = null;
			// Clearing both the reference and the flag lets the next connect() pass its guard and
			// build a new connection.
			isConnected = false;
			// 停止心跳
			new Thread(stopHeartbeat).start(); //心跳服务 runnable

		}

		/*
		 * (non-Javadoc)
		 * @see com.neusoft.saca.cloudpush.sdk.http.ConnectionListener#onSuccessful(com.neusoft.saca.cloudpush.sdk.code.ConnectionType, java.lang.String)
		 */
		@Override
		public synchronized void onSuccessful(ConnectionType type, String message) {
			// These defaults mean a type matched by no branch below still posts an empty Success
			// message.
			String successedMsg = ""; //成功消息内容
			int msgWhat = WHAT_NOTIFICATION_SUCCESS; //消息类别 成功
			if (ConnectionType.LOGIN.equals(type)) { //如果是注册成功
				Gson gson = new Gson();
				// Default Gson maps the JSON keys COD, VC, ANE, TS and DT onto the AckMessage
				// fields.
				AckMessage ack = gson.fromJson(message, AckMessage.class);
				if (ack != null) {
					// With a live connection nothing is reconnected, and the posted text stays
					// empty.
					if (connection != null && (!connection.isStoped())) {
						CPLog.d(TAG, "already connected the server : "
								+ ack.getAccessNodeURL());
					} else {
						try {
							CPLog.d(TAG, "connect to access node server:"
									+ ack.getAccessNodeURL());
							String url = ack.getAccessNodeURL();//接入节点的地址
							successedMsg = "register successed. url=" + url;
							String deviceToken = CommonUtil.getDeviceToken(mContext);
							// First registration stores the token from the reply. The raw reply
							// JSON is posted as REGISTER, so the Handler broadcasts REGISTRATION
							// when that JSON has no message content.
							if (deviceToken == null) { //未存储过设备令牌
								deviceToken = ack.getDeviceToken();
								CommonUtil.setDeviceToken(ack.getDeviceToken());
								successedMsg = message;
								msgWhat = WHAT_NOTIFICATION_REGISTER;
							}
							
							// The connect() call that follows re-enters this object's monitor.
							// That is allowed because Java monitors are reentrant on the same
							// thread.
							CommonUtil.setConnectionURL(url);

							//建立消息接收连接
							connect(url, deviceToken, ack.getVerificationCode(), false);
							
							
						} catch (RemoteException e) {
							CPLog.e(TAG, "error", e);
						}
					}
				}
			} else if(ConnectionType.CONNECTION.equals(type) || ConnectionType.RECONNECTION.equals(type)) { //如果是连接 或 重连成功
				// A connect or reconnect success then starts the heartbeat runnable.
				successedMsg = "connection/reconnection server ok.";
				CPLog.d(TAG, successedMsg);
				//启动完接收消息服务后，开启心跳 runnable
				new Thread(startHeartbeat).start();
			} else if (ConnectionType.UNREGISTER.equals(type)) { //如果是注销
				// With no stored token, the next LOGIN success is treated as a first registration
				// again.
				CommonUtil.setDeviceToken(null); //清空注册信息
				msgWhat = WHAT_NOTIFICATION_UNREGISTER; //注销成功
				successedMsg = "unregister device ok";
				CPLog.d(TAG, successedMsg);
			} 
			
			
			// Posted for every type. The reconnect alarm is then cancelled even after LOGIN or
			// UNREGISTER.
			Message msg = handler.obtainMessage(); //消息对象
			msg.obj = successedMsg;
			msg.what = msgWhat;
			handler.sendMessage(msg);
			
			//停止重连服务
			new Thread(stopReconnect).start();
			
		}

		/* (non-Javadoc)
		 * @see com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService#sendMessage(java.lang.String, com.neusoft.saca.cloudpush.sdk.service.aidl.Message)
		 */
		@Override
		public synchronized int sendMessage(String httpURL, com.neusoft.saca.cloudpush.sdk.service.aidl.Message message)
				throws RemoteException {
			if (connection != null) {
				// Uses neither argument; it only asks the current connection to send an ack.
				connection.sendAck();
			}
			return 0;
		}

	}
	
	/**
	 * Fetched on first use by getAppIcon or getStartIntent.
	 */
	private PackageManager mPackageManager = null;
	
	/**
	 * Built when the service is created, so handleMessage runs on the main thread whatever thread
	 * the callbacks use.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			String ns = Context.NOTIFICATION_SERVICE;
			// A null obj becomes the string "null".
			String showMsg = String.valueOf(msg.obj);
			String title = "Default";
			boolean isMessage = false;
			boolean isNotification = false;
			boolean unregister = false;
			boolean register = false;
			// REGISTER keeps the title "Default"; only MESSAGE, UNREGISTER and REGISTER set
			// isMessage.
			switch (msg.what) {
				case WHAT_NOTIFICATION_MESSAGE:
					title = "New Message"; 
					isMessage = true;
					break;
				case WHAT_NOTIFICATION_FAILURE:
					title = "Error"; 
					break;
				case WHAT_NOTIFICATION_SUCCESS:
					title = "Success"; 
					break;
				case WHAT_NOTIFICATION_UNREGISTER:
					title = "UnRegister OK";
					unregister = true;
					isMessage = true;
					break;
				case WHAT_NOTIFICATION_REGISTER:
					isMessage = true;
					register=true;
					break;
				default:
					break;
			}
			
			// appKey stays null unless the message has content; the register and unregister
			// broadcasts carry a null APPKEY.
			String appKey = null;
			String temp = null;
			CPLog.d(TAG, "receverMsg=" + showMsg);
			if(isMessage) {
				String recvStr = String.valueOf(msg.obj);
				// The result may be null, which the check below handles together with empty
				// content.
				CloudPushMessage cpMessage = JsonUtil.fromJson(recvStr, CloudPushMessage.class);
				Intent intent = new Intent();
				// Restricting the intent to this package keeps every broadcast inside the host
				// app.
				intent.setPackage(getApplicationContext().getPackageName());
				intent.setAction("com.neusoft.saca.cloudpush.sdk.MESSAGE_RECEIVED");
				// With empty content only register and unregister broadcast; a plain message
				// without content is dropped here.
				if (cpMessage == null|| StringUtil.isEmpty(cpMessage.getContent())) {//防止消息content为空
					//注销或注册，内容发送为空
					if (unregister || register) {
						intent.putExtra("APPKEY", appKey);
						if (unregister) {
							intent.setAction("com.neusoft.saca.cloudpush.sdk.UNREGISTRATION");
						} else if (register) {
							intent.setAction("com.neusoft.saca.cloudpush.sdk.REGISTRATION");
							intent.putExtra("DEVICE_TOKEN", CommonUtil.getDeviceToken(mContext));
						}
						getApplicationContext().sendBroadcast(intent);
					}
					
				} else {
					temp = cpMessage.getTitle();
					if (!StringUtil.isEmpty(temp)) {
						title = temp;
					}
					// The type is matched by its MessageType constant name; a missing or unknown
					// name takes the default branch.
					switch (String.valueOf(cpMessage.getType())) { 
						case "NOTIFICATION":
							isNotification = true;
							showMsg = cpMessage.getContent();
							intent.setAction("com.neusoft.saca.cloudpush.sdk.NOTIFICATION_RECEIVED");
							break;
						case "COMMAND":
						case "USERDEF":
							// Unlike above, this takes the raw title even when it is empty.
							title = cpMessage.getTitle();
							intent.setAction("com.neusoft.saca.cloudpush.sdk.MESSAGE_RECEIVED");
							break;
						default:
							break;
					};
					
					appKey = cpMessage.getAppKey();
					intent.putExtra("APPKEY", appKey);
					intent.putExtra("EXTRA_MESSAGE", recvStr);
					getApplicationContext().sendBroadcast(intent);
				}
			} 
			
			// Debug mode shows a notification for every code, errors included; otherwise only
			// NOTIFICATION messages are shown.
			if(CommonUtil.debugMode() || isNotification){
				//创建一个NotificationManager的引用
				NotificationManager notificationManager = (NotificationManager)getSystemService(ns);
		
				//定义Notification的各种属性
				Notification notification = new Notification(getAppIcon(mContext, appKey), title, System.currentTimeMillis());
				notification.defaults = Notification.DEFAULT_SOUND;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
			
				//设置通知的事件消息
				Intent intent = getStartIntent(mContext, appKey); 
				// Request code 0 and flags 0 are passed, so later notifications with an equal
				// launch intent share this PendingIntent.
				PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0); 
			
				// notifyId increases once per shown notification, starting at 0.
				notification.setLatestEventInfo(getApplicationContext(), title, showMsg, pintent); 
				//把Notification传递给NotificationManager 
				notificationManager.notify(notifyId++, notification);
			}
			
		}
	};
	
	/**
	 * Looks up the icon of the package for appKey. It falls back to the system info icon when the
	 * package cannot be found.
	 */
	private int getAppIcon(Context context, String appKey) {
		String pkgName = getPkgNameByAppKey(context,appKey);
		if (mPackageManager == null)
			mPackageManager = context.getPackageManager();
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = mPackageManager.getPackageInfo(pkgName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (PackageManager.NameNotFoundException e) {
			CPLog.e(TAG, "Could'nt retrieve package:" + pkgName);
		}
		int icon = pkgInfo != null ? pkgInfo.applicationInfo.icon
				: android.R.drawable.ic_dialog_info;
		return icon;
	}
	
	/**
	 * Returns this app's own package for any appKey, null included.
	 */
	private String getPkgNameByAppKey(Context context, String appKey) {
		return context.getPackageName();
	}
	
	/**
	 * Returns the package's launch intent, or an empty Intent when the package has none.
	 */
	private Intent getStartIntent(Context context, String appKey) {
		String pkgName = getPkgNameByAppKey(context, appKey);
		if (mPackageManager == null) {
			mPackageManager = context.getPackageManager();
		}
		Intent intent = mPackageManager.getLaunchIntentForPackage(pkgName);
		if (intent == null) {
			intent = new Intent();
		}
		return intent;
	} 

}
