/*
 * Draws the marker items on a MapView and reuses a single popup button to show the title of a
 * tapped item. Tapping an item adds the button at the item's point, and tapping elsewhere on the
 * map removes it. The button is created once in the constructor with the popup background.
 */
package com.neusoft.baidumap_library;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

class AnnotationOverlay extends ItemizedOverlay<OverlayItem> {

	private Button button = null;
	private MapView mMapView = null;

	public AnnotationOverlay(Drawable mark, MapView mapView, Activity activity) {
		super(mark, mapView);
		mMapView = mapView;
		button = new Button(activity);
		button.setBackgroundResource(R.drawable.popup);
	}

	protected boolean onTap(int i) {
		System.out.println("item onTap: " + i);
		// 此处可根据OverLayItem的getData等做一些处理（如UI更新等）
		OverlayItem item = getItem(i);
		
		String title = item.getTitle();
		// An item with a null or empty title shows no popup, but the tap still counts as handled.
		if (title != null && title.length() != 0) {
			button.setText(title);

			// 气泡位于坐标点底部居中
			MapView.LayoutParams layoutParam = new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
					item.getPoint(), 0, -32, MapView.LayoutParams.BOTTOM_CENTER);

			mMapView.addView(button, layoutParam);

		}

		return true;
	}

	public boolean onTap(GeoPoint pt, MapView mapView) {
		System.out.println("item onTap: GeoPoint");

		// 清除气泡 View
		mMapView.removeView(button);

		super.onTap(pt, mapView);
		// The popup is removed and the base class gets the tap before false is returned, so this
		// method does not mark the tap as consumed.
		return false;
	}
}
