// Stand-in for the Baidu map SDK's Geometry (not served by any registry): the shape of a Graphic.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Geometry {
	public static final int POLYLINE = 2;

	private int type;
	private GeoPoint[] points;

	public void setPolyLine(GeoPoint[] linePoints) {
		type = POLYLINE;
		points = linePoints.clone();
	}

	public int getType() {
		return type;
	}

	public GeoPoint[] getPoints() {
		return points;
	}
}
