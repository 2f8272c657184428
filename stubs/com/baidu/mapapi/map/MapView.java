// Stand-in for the Baidu map SDK's MapView (not served by any registry; the SDK is a map
// renderer and is not rebuilt). A plain view group that keeps the map state: centre, zoom
// (levels 3..19), satellite/traffic flags, overlays, the registered MKMapViewListener, and child
// views placed at a GeoPoint by MapView.LayoutParams. The projection is Web Mercator with 256
// pixel tiles: at zoom z the world is 256 * 2^z pixels wide, so the spans follow from zoom and
// view size. A tap (a touch that does not move) goes to the overlays as the SDK sends it: every
// ItemizedOverlay, topmost first, gets onTap(GeoPoint, MapView) until one reports it handled.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	public static final int MIN_ZOOM = 3;
	public static final int MAX_ZOOM = 19;

	private GeoPoint center = new GeoPoint(39914889, 116403874);
	private int zoom = 12;
	private boolean satellite;
	private boolean traffic;
	private boolean builtInZoomControls;
	private boolean paused;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private MKMapViewListener listener;
	private float downX, downY;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener l) {
		listener = l;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6());
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setTraffic(boolean on) {
		traffic = on;
		invalidate();
	}

	public boolean isTraffic() {
		return traffic;
	}

	/**
	 * Only the flag is kept in this stub and no zoom buttons are shown, unlike the SDK's MapView,
	 * which adds its built-in zoom controls when this is on.
	 */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public void refresh() {
		requestLayout();
		invalidate();
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
	}

	public void destroy() {
		overlays.clear();
		removeAllViews();
		listener = null;
	}

	/** longitude span of the visible map, in micro-degrees */
	public int getLongitudeSpan() {
		return (int) Math.round(viewWidth() * degreesPerPixel() * 1e6);
	}

	/** latitude span of the visible map, in micro-degrees */
	public int getLatitudeSpan() {
		double top = latitudeAt(mercatorY(center) - viewHeight() / 2.0);
		double bottom = latitudeAt(mercatorY(center) + viewHeight() / 2.0);
		return (int) Math.round((top - bottom) * 1e6);
	}

	/** called by MapController: moves and zooms, telling the listener when the view changed */
	int moveTo(GeoPoint point, int zoomLevel, boolean animated) {
		int newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		boolean moved = newZoom != zoom || (point != null && !point.equals(center));
		zoom = newZoom;
		if (point != null) {
			center = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
		}
		if (moved) {
			refresh();
		}
		if (listener != null) {
			if (animated) {
				listener.onMapAnimationFinish();
			}
			if (moved) {
				listener.onMapMoveFinish();
			}
		}
		return zoom;
	}

	/** the screen pixel of a point, relative to this view */
	public Point toPixels(GeoPoint p) {
		double x = viewWidth() / 2.0 + (p.getLongitudeE6() - center.getLongitudeE6()) / 1e6 / degreesPerPixel();
		double y = viewHeight() / 2.0 + mercatorY(p) - mercatorY(center);
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	/** the point shown at a screen pixel of this view */
	public GeoPoint fromPixels(int x, int y) {
		double lng = center.getLongitudeE6() / 1e6 + (x - viewWidth() / 2.0) * degreesPerPixel();
		double lat = latitudeAt(mercatorY(center) + y - viewHeight() / 2.0);
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6));
	}

	/** a tap on the map at a point: handed to the overlays as the SDK does */
	public boolean tap(GeoPoint point) {
		if (!controller.isClickable()) {
			return false;
		}
		for (int i = overlays.size() - 1; i >= 0; i--) {
			Overlay overlay = overlays.get(i);
			if (overlay instanceof ItemizedOverlay && ((ItemizedOverlay<?>) overlay).onTap(point, this)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				tap(fromPixels((int) event.getX(), (int) event.getY()));
			}
			return true;
		default:
			return true;
		}
	}

	private double degreesPerPixel() {
		return 360.0 / (256.0 * (1 << zoom));
	}

	/** Web Mercator y of a point in pixels at the current zoom (grows southwards) */
	private double mercatorY(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1e6);
		double worldSize = 256.0 * (1 << zoom);
		return worldSize / 2 - worldSize / (2 * Math.PI) * Math.log(Math.tan(Math.PI / 4 + lat / 2));
	}

	private double latitudeAt(double mercatorY) {
		double worldSize = 256.0 * (1 << zoom);
		double n = (worldSize / 2 - mercatorY) * 2 * Math.PI / worldSize;
		return Math.toDegrees(2 * Math.atan(Math.exp(n)) - Math.PI / 2);
	}

	/** the view's size, or the screen's while it has not been laid out (the map fills the screen) */
	private int viewWidth() {
		if (getWidth() > 0) {
			return getWidth();
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	private int viewHeight() {
		if (getHeight() > 0) {
			return getHeight();
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0, y = 0, align = Gravity.TOP | Gravity.LEFT;
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp instanceof LayoutParams) {
				LayoutParams mlp = (LayoutParams) lp;
				Point anchor = mlp.point != null ? toPixels(mlp.point) : new Point(0, 0);
				x = anchor.x + mlp.x;
				y = anchor.y + mlp.y;
				align = mlp.align;
			}
			switch (align & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				x -= w / 2;
				break;
			case Gravity.RIGHT:
				x -= w;
				break;
			}
			switch (align & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				y -= h / 2;
				break;
			case Gravity.BOTTOM:
				y -= h;
				break;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p != null;
	}

	/** Places a child view on the map: anchored at a point, shifted by (x, y) pixels, aligned by Gravity bits. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int x;
		public int y;
		public int align;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int align) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.align = align;
		}
	}
}
