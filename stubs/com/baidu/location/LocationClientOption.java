// Stand-in for the Baidu location SDK's LocationClientOption (not served by any registry): the
// options LocationClient honours (GPS on/off, address wanted, which provider comes first).
package com.baidu.location;

public class LocationClientOption {
	public static final int GpsFirst = 1;
	public static final int NetWorkFirst = 2;

	boolean openGps;
	String addrType = "";
	int priority = NetWorkFirst;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	/** the stand-in keeps no cache: always the current fix */
	public void disableCache(boolean disable) {
	}

	/** "all" asks for the address (city, province, street) as well */
	public void setAddrType(String type) {
		addrType = type;
	}

	/** coordinates are passed on as Android gives them */
	public void setCoorType(String type) {
	}

	public void setProdName(String name) {
	}

	public void setPriority(int p) {
		priority = p;
	}
}
