// Stand-in for the Baidu map SDK's ItemizedOverlay (not served by any registry): a layer of
// markers sharing one drawable. MapView hands every tap to onTap(GeoPoint, MapView); the base
// version finds the marker under the tapped point (the drawable's bounds, anchored bottom-centre
// on the item's point) and calls onTap(index) for it.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<T extends OverlayItem> extends Overlay {
	/** marker size used when the drawable has no intrinsic size */
	private static final int DEFAULT_SIZE = 32;

	private final Drawable marker;
	private final MapView mapView;
	private final List<T> items = new ArrayList<T>();

	public ItemizedOverlay(Drawable marker, MapView mapView) {
		this.marker = marker;
		this.mapView = mapView;
	}

	public Drawable getMarker() {
		return marker;
	}

	public void addItem(T item) {
		items.add(item);
	}

	public void addItem(List<T> list) {
		items.addAll(list);
	}

	public T getItem(int index) {
		return items.get(index);
	}

	public ArrayList<T> getAllItem() {
		return new ArrayList<T>(items);
	}

	public boolean removeItem(T item) {
		return items.remove(item);
	}

	public int size() {
		return items.size();
	}

	protected boolean onTap(int index) {
		return false;
	}

	public boolean onTap(GeoPoint pt, MapView mapView) {
		Point touch = mapView.toPixels(pt);
		int w = marker != null && marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : DEFAULT_SIZE;
		int h = marker != null && marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : DEFAULT_SIZE;
		int hit = -1;
		long best = Long.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			Point p = mapView.toPixels(items.get(i).getPoint());
			if (touch.x < p.x - w / 2 || touch.x > p.x + w / 2 || touch.y < p.y - h || touch.y > p.y) {
				continue;
			}
			long dx = touch.x - p.x, dy = touch.y - (p.y - h / 2);
			if (dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				hit = i;
			}
		}
		return hit >= 0 && onTap(hit);
	}
}
