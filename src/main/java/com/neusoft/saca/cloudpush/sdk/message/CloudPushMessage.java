/*
 * Read-only view of a parsed push message whose getters give the terse fields readable names. COD
 * is a primitive int, so a missing key reads as 0.
 */
package com.neusoft.saca.cloudpush.sdk.message;

/**
 * A message from the push server. Gson fills the fields by their JSON keys, so the short names
 * stay: COD result code, TP type (a MessageType name), TI title, CNTT content, AK app key.
 */
public class CloudPushMessage extends BaseMessage {

	private int COD;
	private String TP;
	private String TI;
	private String CNTT;
	private String AK;

	public int getCode() {
		return COD;
	}

	public String getType() {
		return TP;
	}

	public String getTitle() {
		return TI;
	}

	public String getContent() {
		return CNTT;
	}

	public String getAppKey() {
		return AK;
	}
}
