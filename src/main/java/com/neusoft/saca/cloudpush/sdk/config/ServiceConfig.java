/*
 * Holds the push server URL and a debug flag, with defaults that stay in place when a loader does
 * not overwrite them.
 */
package com.neusoft.saca.cloudpush.sdk.config;

public class ServiceConfig {
	
	private String server_url="http://cloudpush.example:8082/CloudPush/";
	private String debug = "1";
	private String host;

	public String getServerUrl() {
	  	return server_url;
	}

	public void setServerUrl(String serverUrl) {
	  	this.server_url = serverUrl;
	}
	 
	public String getDebug() {
		return debug;
	}

	public void setDebug(String debug) {
		this.debug = debug;
	}

	/**
	 * True only for the exact string "1"; null or any other value counts as not debug.
	 */
	public boolean isDebug() {
		return "1".equals(debug);
	}
	
}
