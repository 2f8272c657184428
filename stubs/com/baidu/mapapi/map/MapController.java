// Stand-in for the Baidu map SDK's MapController (not served by any registry): moves and zooms
// its MapView; a change of centre or zoom is reported to the view's MKMapViewListener as
// onMapMoveFinish (after onMapAnimationFinish for animateTo).
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mapView;
	private boolean clickable = true;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mapView.moveTo(null, zoomLevel, false);
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel(), false);
	}

	public void animateTo(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel(), true);
	}

	public void enableClick(boolean enable) {
		clickable = enable;
	}

	boolean isClickable() {
		return clickable;
	}
}
