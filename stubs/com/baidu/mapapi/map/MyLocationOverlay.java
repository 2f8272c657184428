// Stand-in for the Baidu map SDK's MyLocationOverlay (not served by any registry): shows the
// device's position; in FOLLOWING mode new data also moves the map there.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyLocationOverlay extends Overlay {

	public enum LocationMode {
		NORMAL, FOLLOWING, COMPASS
	}

	private final MapView mapView;
	private LocationData data;
	private LocationMode mode = LocationMode.NORMAL;

	public MyLocationOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	public void setData(LocationData locationData) {
		data = locationData;
		if (mode != LocationMode.NORMAL && data != null) {
			mapView.getController().animateTo(point());
		}
	}

	public void setLocationMode(LocationMode locationMode) {
		mode = locationMode;
	}

	private GeoPoint point() {
		return new GeoPoint((int) (data.latitude * 1e6), (int) (data.longitude * 1e6));
	}
}
