// Stand-in for the Baidu map SDK's GraphicsOverlay (not served by any registry): a layer of
// drawn shapes (lines); setData adds one and returns its id.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class GraphicsOverlay extends Overlay {
	private final MapView mapView;
	private final List<Graphic> graphics = new ArrayList<Graphic>();

	public GraphicsOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	public long setData(Graphic graphic) {
		graphics.add(graphic);
		return graphics.size();
	}

	public List<Graphic> getAllGraphics() {
		return new ArrayList<Graphic>(graphics);
	}
}
