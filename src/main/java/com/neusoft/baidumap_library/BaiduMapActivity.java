/*
 * Shows a map set up from the launching Intent's extras: center latitude and longitude, zoom
 * level, a map type flag, and JSON strings for markers and polylines. onCreate initializes
 * BMapManager with the key and a MapGeneralListener, inflates the layout, then applies center and
 * zoom, the map type, the markers and the lines in that order. The lifecycle methods forward
 * pause, resume and destroy to the map view and the manager. Without extras the activity finishes
 * with RESULT_CANCELED.
 */
package com.neusoft.baidumap_library;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduMapActivity extends Activity {

	// JSON parameters
	private static final String ANNOTATIONS = "annotations";
	/**
	 * The latitude and longitude keys name both the Intent extras and the fields inside the JSON
	 * objects.
	 */
	private static final String MAPTYPE = "mapType";
	private static final String POLYLINE = "polyline";
	private static final String TITLE = "title";
	private static final String ZOOMLEVEL = "zoomLevel";
	private static final String LONGITUDE = "longitude";
	private static final String LATITUDE = "latitude";

	// 请使用在Baidu LBS开放平台自己申请到的密钥，否则地图初始化可能会失败
	private static final String KEY = "YOUR_BAIDU_MAP_KEY";

	private static final String TAG = "BaiduMapActivity";
	/**
	 * Created and initialized in onCreate, stopped and started with the activity, and released in
	 * onDestroy.
	 */
	BMapManager mBMapMan = null;
	MapView mMapView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 使用地图sdk前需先初始化BMapManager.
		// BMapManager是全局的，可为多个MapView共用，它需要地图模块创建前创建，
		// 并在地图地图模块销毁后销毁，只要还有地图模块在使用，BMapManager就不应该销毁
		if (mBMapMan == null) {
			mBMapMan = new BMapManager(getApplication());
		}
		mBMapMan.init(KEY, new MapGeneralListener(this));

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_baidu_map);
		
		mMapView = (MapView) findViewById(R.id.bmapsView);

		mMapView.setBuiltInZoomControls(true);
		Bundle bundle = this.getIntent().getExtras();
		// Without extras, the activity finishes at once, cancelled. The lifecycle methods below
		// still use mMapView, which has already been found.
		if (bundle == null) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			// 设置地图的必要参数-START
			MapController mMapController = mMapView.getController();

			// 相关数据我定义为可选的
			double latitude = bundle.getDouble(LATITUDE, 39.914889);
			double longitude = bundle.getDouble(LONGITUDE, 116.403874);
			// A missing extra falls back to its default, here zoom 14 and map type 1, the plain
			// map.
			int zoomLevel = bundle.getInt(ZOOMLEVEL, 14);
			int mapType = bundle.getInt(MAPTYPE, 1);

			String annotationsStr = bundle.getString(ANNOTATIONS);
			String polylineStr = bundle.getString(POLYLINE);

			// 将给定的经纬度通过GeoPoint设置到mMapView中
			// 北京市天安门的经纬度为：北纬39.914889， 东经116.403874
			GeoPoint point = new GeoPoint((int) (latitude * 1e6),
					(int) (longitude * 1e6));
			// GeoPoint takes integer microdegrees, so 39.914889 becomes 39914889, with any digits
			// beyond six decimals truncated.
			mMapController.setCenter(point);
			mMapController.setZoom(zoomLevel);
			// 设置地图的必要参数-END

			setMapType(mapType);
			// When both strings are given, the marker overlay comes before the line overlay in the
			// overlays list.
			setAnnotations(annotationsStr);
			setPolyline(polylineStr);
		}
	}

	private void setMapType(int mapType) {
		// type指标准、卫星、交通其中之一或组合（即交通道路图、交通卫星图）;
		// 		1：Normal 2:Traffic On 4: Satellite 8: Both Satellite and Traffic
		// #void setTraffic(boolean isOpen); 是否开启交通图，交通图展示各种路况的道路情况
		// #void setSatellite(boolean isOpen); 是否开启卫星图，卫星图可以清晰的展示地理位置状况
		switch (mapType) {
		case 1:// 对于路图一般只需显示标准地图
			mMapView.setSatellite(false);
			mMapView.setTraffic(false);
			break;
		case 2:// 显示交通图，并叠加于二维街道地图之上，展示实时路况信息
			mMapView.setSatellite(false);
			mMapView.setTraffic(true);
			break;
		case 4:// 需要地图提供多视角的参考信息，可以添加卫星图
			mMapView.setSatellite(true);
			mMapView.setTraffic(false);
			break;
		case 8:// 交通道路和卫星图之间进行切换，在交通卫星图中可看到实时交通卫星图信息
			mMapView.setSatellite(true);
			mMapView.setTraffic(true);
			break;
		// Any other value, such as 0 or 6, gives the plain map.
		default:
			mMapView.setSatellite(false);
			mMapView.setTraffic(false);
			break;
		}

	}

	/**
	 * Expects a JSON array of objects, each with latitude, longitude and title. A null, empty or
	 * unparseable string, or an empty array, adds nothing.
	 */
	private void setAnnotations(String annotationsStr) {
		JSONArray annotations = null;
		if (annotationsStr != null && annotationsStr.length() != 0) {
			try {
				annotations = new JSONArray(annotationsStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (annotations == null)
			return;

		int len = annotations.length();
		Log.i(TAG, "setAnnotations - annotations number is " + len);

		if (len == 0)
			return;

		// 准备 OverLay 图标数据
		Drawable mark = getResources().getDrawable(R.drawable.icon_gcoding);

		// 用OverItemT扩展的ItemizedOverlay类来管理所有overlay
		AnnotationOverlay itemOverlay = new AnnotationOverlay(mark, mMapView,
				this);

		// 地图层面添加所有的overlay
		mMapView.getOverlays().add(itemOverlay);

		// 用OverlayItem扩展的OverItemT类来管理气泡的显示与操作（如对话框等）
		// 准备OverLay 气泡显示的数据
		ArrayList<OverlayItem> annotationItems = new ArrayList<OverlayItem>();

		// Items are collected first and added in one addItem call after the loop. An element
		// missing a key or holding a non-number returns before that call, so no marker appears,
		// but the empty overlay stays in the list.
		for (int i = 0; i < len; i++) {
			try {
				JSONObject annotation = annotations.getJSONObject(i);
				Log.i(TAG,
						"annotation " + i + " is " + annotation.toString());

				double latitude = annotation.getDouble(LATITUDE);
				double longitude = annotation.getDouble(LONGITUDE);
				String title = annotation.getString(TITLE);

				// 用给定的经纬度构造GeoPoint
				GeoPoint geoPoint = new GeoPoint((int) (latitude * 1e6),
						(int) (longitude * 1e6));

				// 参数geoPoint像地图上添加标记
				// 参数title为标记旁边的弹出框的文字
				// 参数snippet为标记旁边弹出框的更丰富完整的文字
				OverlayItem overlayItem = new OverlayItem(geoPoint, title, "");

				annotationItems.add(overlayItem);

			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
		itemOverlay.addItem(annotationItems);

		// 执行刷新使生效
		mMapView.refresh();// 刷新地图使得标志显示

	}

	/**
	 * Expects a JSON array of lines, each a JSON array of objects with latitude and longitude.
	 * Each non-empty line becomes one Graphic given to a single GraphicsOverlay.
	 */
	private void setPolyline(String polylineStr) {
		// 绘制多段线
		JSONArray polylines = null;
		if (polylineStr != null && polylineStr.length() != 0) {
			try {
				polylines = new JSONArray(polylineStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (polylines == null) {
			return;
		} else {
			int number = polylines.length();
			Log.i(TAG, "setPolyline - polylines number is " + number);

			if (number == 0)
				return;

			// 声明 GraphicsOverlay
			GraphicsOverlay graphicsOverlay = new GraphicsOverlay(mMapView);
			// 编辑Overlay须先将其添加到MapView中
			mMapView.getOverlays().add(graphicsOverlay);

			for (int i = 0; i < number; i++) {
				try {
					JSONArray polyline = polylines.getJSONArray(i);
					int polylineLen = polyline.length();
					Log.i(TAG, "setPolyline - polyline " + i + ":" + polyline.toString() + ", length is " + polylineLen);

					// An empty inner array is skipped without error.
					if (polylineLen != 0) {
						// 构造Geometry
						Geometry lineGeometry = new Geometry();
						
						// 键入地理坐标点
						GeoPoint[] linePoints = new GeoPoint[polylineLen];
						for (int j = 0; j < polylineLen; j++) {
							JSONObject point = polyline.getJSONObject(j);
							double latitude = point.getDouble(LATITUDE);
							double longitude = point.getDouble(LONGITUDE);
							GeoPoint p = new GeoPoint((int) (latitude * 1e6),
									(int) (longitude * 1e6));
							linePoints[j] = p;
						}
						lineGeometry.setPolyLine(linePoints);

						// 定义折线的Symbol
						Symbol lineSymbol = new Symbol();

						// 设定折线的颜色
						Symbol.Color lineColor = lineSymbol.new Color();
						// The line color is set through the red, green, blue and alpha fields,
						// then applied with a width of 10.
						lineColor.red = 82;
						lineColor.green = 138;
						lineColor.blue = 255;
						lineColor.alpha = 192;
						lineSymbol.setLineSymbol(lineColor, 10);

						// Graphic项设置到图形覆盖物中
						Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
						graphicsOverlay.setData(lineGraphic);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed line or point takes the overlay off the map again, so no lines
					// are shown.
					mMapView.getOverlays().remove(graphicsOverlay);
					return;
				}
			}

			// Runs only when every line parsed.
			mMapView.refresh();// 执行刷新生效
		}
	}


	@Override
	protected void onDestroy() {
		// The view is destroyed before the manager, so the manager outlives the map module that
		// uses it.
		mMapView.destroy();
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The view pauses before the manager stops, and onResume resumes the view before starting
		// the manager.
		mMapView.onPause();
		if (mBMapMan != null) {
			mBMapMan.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		if (mBMapMan != null) {
			mBMapMan.start();
		}
		super.onResume();
	}
}
