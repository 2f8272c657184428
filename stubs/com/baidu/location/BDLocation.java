// Stand-in for the Baidu location SDK's BDLocation (not served by any registry): one fix, as
// LocationClient builds it from the Android fix and its Geocoder address.
package com.baidu.location;

public class BDLocation {
	/** the SDK's result types: GPS fix, network fix */
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;

	int locType;
	double latitude;
	double longitude;
	double altitude;
	float radius;
	float derect;
	String city;
	String cityCode;
	String province;
	String addrStr;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	/** accuracy in metres */
	public float getRadius() {
		return radius;
	}

	/** bearing in degrees */
	public float getDerect() {
		return derect;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getProvince() {
		return province;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
