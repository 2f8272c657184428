/*
 * Base for push message types, holding a timestamp TS and a device token DT. Gson fills both from
 * JSON keys spelled exactly like these field names.
 */
package com.neusoft.saca.cloudpush.sdk.message;

/**
 * 
 * @ClassName: BaseMessage 
 *
 */
public class BaseMessage {

	public static final int SUCCESS = 2000;	
	protected long   TS;
	protected String DT;
	
	/**
	 * @return
	 */
	public long getTime() {
		return TS;
	}

	/**
	 * @param time
	 */
	public void setTime(long time) {
		this.TS = time;
	}

	/**
	 * @return
	 */
	public String getDeviceToken() {
		return DT;
	}

	/**
	 * @param deviceToken
	 */
	public void setDeviceToken(String deviceToken) {
		this.DT = deviceToken;
	}	
}
