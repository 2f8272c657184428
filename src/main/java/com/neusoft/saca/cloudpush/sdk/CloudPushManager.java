/*
 * Runs a started service that binds to CloudPushService and forwards register, unregister and
 * heartbeat calls through ICloudPushService. onStartCommand reads the extras that SacaCloudPush
 * puts on its intents. When an appkey and URL are both present, it stores them and calls
 * startNotificationService. That method binds first, leaving registration to onServiceConnected as
 * chosen by isRegister, or calls the bound interface at once. Without an appkey and URL, the
 * intent is handled only as a heartbeat request. The fields keep their values across start
 * commands.
 */
package com.neusoft.saca.cloudpush.sdk;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.service.CloudPushService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;
import com.neusoft.saca.cloudpush.sdk.util.CommonUtil;

public class CloudPushManager extends Service {
	private static final String TAG = "CloudPushManager";
	/**
	 * Null until the binding connects and cleared again on disconnect; it decides whether the next
	 * start binds or calls the remote side directly.
	 */
	private ICloudPushService cloudPushIf;
	private String mHttpUrl;
	private String mAppKey;
	private AsyncTask<ICloudPushService, Integer, Integer> mTask;
	/**
	 * Ends up as the string "null" when neither the intent nor an earlier start supplied a token.
	 */
	private String mDeviceToken = null;
	private String mUniqueId;
	/**
	 * Set when binding is requested and read when the connection arrives, because bindService
	 * returns before the service is connected.
	 */
	private boolean isRegister = true;

	private ServiceConnection cloudPushConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected"); //$NON-NLS-1$
			cloudPushIf = ICloudPushService.Stub.asInterface(service);
			// RegInfo is built from the fields as they stand at connection time, so a start
			// command that arrives before the connection changes what gets registered.
			RegInfo regInfo = new RegInfo(mAppKey, mDeviceToken, mUniqueId);
			if (isRegister) {
				register(regInfo);
			} else {
				unRegister(regInfo);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			if (cloudPushIf != null) {
				try {
					cloudPushIf.disconnect();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// Cleared so that the next startNotificationService binds again instead of calling a
			// dead interface.
			cloudPushIf = null;
		}
	};

	@Override
	public void onDestroy() {
		CPLog.d(TAG, "onDestroy"); //$NON-NLS-1$
		if (cloudPushIf != null) {
			disconnect();
		}
		super.onDestroy();
	}

	@Override
	public boolean stopService(Intent name) {
		CPLog.d(TAG, "onDestroy");
		return super.stopService(name);
	}

	private void disconnect() {
		// The field is cleared after unbinding, so unbindService runs at most once per instance.
		if (cloudPushConn != null) {
			unbindService(cloudPushConn);
			cloudPushConn = null;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			boolean addApp = false;
			String appkey = intent.getStringExtra(SacaCloudPush.EXTRA_APPKEY);
			String httpUrl = intent
					.getStringExtra(SacaCloudPush.EXTRA_CONTROL_URL);
			String deviceToken = intent
					.getStringExtra(SacaCloudPush.EXTRA_DEVICE_TOKEN);
			String uuid = intent.getStringExtra(SacaCloudPush.EXTRA_IMEI);
			// The unique id comes from the intent first, then from an earlier start, and only then
			// from CommonUtil.getUniqueId.
			if (uuid != null) {
				mUniqueId = uuid;
			}

			if (mUniqueId == null) {
				mUniqueId = CommonUtil.getUniqueId(this.getApplicationContext());
			}

			boolean bResume = intent.getBooleanExtra(
					SacaCloudPush.EXTRA_RESUME, false);
			boolean bUnRegister = intent.getBooleanExtra(
					SacaCloudPush.EXTRA_UNREGISTER, false);
			if (appkey != null && httpUrl != null) {
				// This is also true on the first start, when mAppKey is still null.
				if (!appkey.equals(mAppKey)) {
					addApp = true;
				}
				mAppKey = appkey;
				mHttpUrl = httpUrl;
				// Example: a first start with no token extra gives mDeviceToken "null"; a later
				// start without a token keeps the stored value.
				if (deviceToken == null) {
					deviceToken = mDeviceToken;
				}
				mDeviceToken = deviceToken;
				if (mDeviceToken == null) {
					mDeviceToken = "null";
				}

				startNotificationService(mAppKey, addApp, bResume, bUnRegister);
			} else {
				if (intent != null) {
					String heartbeat = intent
							.getStringExtra(SacaCloudPush.EXTRA_HEART_BEAT);
					// A heartbeat is forwarded only while bound; otherwise the request is dropped.
					if (SacaCloudPush.ACTION_HEART_BEAT.equals(heartbeat)) {
						if (cloudPushIf != null) {
							Log.d("CloudPushManager", "onStartCommand send heartbeat.");
							try {
								cloudPushIf.heartbeat();
							} catch (RemoteException e) {
								CPLog.e(TAG, "start heartbeat error.", e);
							}
						}
					}
				}
			}
		}
		// Asks the system to restart the service after it is killed; a restart can deliver a null
		// intent, which the outer check skips.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void startNotificationService(String appkey, boolean addApp,
			boolean bResume, boolean bUnRegister) {
		// While unbound, addApp and bResume are not used; only the unregister flag is kept for
		// onServiceConnected.
		if (cloudPushIf == null) {
			Log.d("CloudPushManager", "connection to ");
			Intent i = new Intent(CloudPushManager.this, CloudPushService.class);
			i.setAction(CloudPushService.class.getName());
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(SacaCloudPush.EXTRA_APPKEY, appkey);
			isRegister = !bUnRegister;
			bindService(i, cloudPushConn, Service.BIND_AUTO_CREATE);
		} else {
			if (bUnRegister && cloudPushIf != null) {
				RegInfo regInfo = new RegInfo(mAppKey, mDeviceToken, mUniqueId);
				unRegister(regInfo);
			} else {
				// Resume drops the remote side's existing connection and then registers again
				// below.
				if (bResume) {
					if (cloudPushIf != null) {
						try {
							cloudPushIf.disconnect();
						} catch (RemoteException e) {
							CPLog.e(TAG, "stop pre connection error.", e);
						}
					}

				}
				// A repeated start with the same appkey and no resume makes no remote call.
				if ((addApp || bResume) && cloudPushIf != null) {
					RegInfo regInfo = new RegInfo(mAppKey, mDeviceToken,
							mUniqueId);
					regInfo.setUniqueId(mUniqueId);
					register(regInfo);
				}
			}
		}
	}

	/**
	 * Expects cloudPushIf to be bound; a RemoteException is logged and swallowed, so callers never
	 * learn of failure.
	 */
	private void register(RegInfo regInfo) {
		try {
			cloudPushIf.register(mHttpUrl, regInfo);
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "register", e);
		}
	}

	private void unRegister(RegInfo regInfo) {
		try {
			cloudPushIf.unregister(mHttpUrl, regInfo);
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "unregister", e);
		}
	}

}
