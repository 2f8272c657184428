/*
 * Read-only holder for one map search hit; with no setters or constructor, its fields get filled
 * reflectively and are then read through the getters.
 */
package com.neusoft.agiledroid.bean;

/**
 * One hit of the map search, as the server sends it.
 */
public class WmadPointInfo {
	/** longitude */
	private String gpsx;
	/** latitude */
	private String gpsy;
	/** title */
	private String simpleInfo;
	/** detail id */
	private String acb210;

	public String getGpsx() {
		return gpsx;
	}

	public String getGpsy() {
		return gpsy;
	}

	public String getSimpleInfo() {
		return simpleInfo;
	}

	public String getAcb210() {
		return acb210;
	}
}
