package com.neusoft.saca.cloudpush.sdk.service.aidl;

import com.neusoft.saca.cloudpush.sdk.service.aidl.Message;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;

/** The push service's binder, as CloudPushManager calls it. */
interface ICloudPushService {
	int register(String httpURL, in RegInfo regInfo);
	int unregister(String httpURL, in RegInfo regInfo);
	int connect(String httpURL, String deviceToken, String verifyCode, boolean retry);
	boolean isConnected();
	void disconnect();
	void heartbeat();
	int sendMessage(String httpURL, in Message message);
}
