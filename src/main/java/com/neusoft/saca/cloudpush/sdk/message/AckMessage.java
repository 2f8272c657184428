/*
 * Holds the acknowledgement that CloudPushService parses with Gson from a login reply. The service
 * connects to getAccessNodeURL(), passes getVerificationCode() to connect, and takes the device
 * token when none is stored. Gson matches JSON keys to the field names, so renaming COD, VC or ANE
 * breaks parsing.
 */
package com.neusoft.saca.cloudpush.sdk.message;

/**
 * 
 * @ClassName: AckMessage 
 *
 */
public class AckMessage extends BaseMessage {

	/**
	 * 服务器返回信息码
	 */
	private String COD;
	
	/**
	 * 消息认证码
	 */
	private String VC;
	
	/**
	 * 接入节点的地址
	 */
	private String ANE;

	
	public String getCode() {
		return COD;
	}

	public void setCode(String code) {
		this.COD = code;
	}

	public String getVerificationCode() {
		return VC;
	}

	public void setVerificationCode(String verificationCode) {
		this.VC = verificationCode;
	}

	public String getAccessNodeURL() {
		return ANE;
	}

	public void setAccessNodeURL(String accessNodeURL) {
		this.ANE = accessNodeURL;
	}
	
	
}
