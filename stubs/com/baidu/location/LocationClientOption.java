// Stand-in for the Baidu location SDK's LocationClientOption (not served by any registry): the
// options LocationClient honours (GPS on/off, address wanted, which provider comes first).
package com.baidu.location;

public class LocationClientOption {
	public static final int GpsFirst = 1;
	public static final int NetWorkFirst = 2;

	boolean openGps;
	boolean disableCache = true;
	String addrType = "";
	String coorType = "gcj02";
	String prodName = "";
	int priority = NetWorkFirst;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public void disableCache(boolean disable) {
		disableCache = disable;
	}

	/** "all" asks for the address (city, province, street) as well */
	public void setAddrType(String type) {
		addrType = type;
	}

	public void setCoorType(String type) {
		coorType = type;
	}

	public void setProdName(String name) {
		prodName = name;
	}

	public void setPriority(int p) {
		priority = p;
	}
}
