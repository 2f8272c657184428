/*
 * Shows a Baidu map and follows the device location. After the map stops moving, it posts the
 * visible bounds together with form filters to the server and draws the returned points as
 * markers. Filters arrive as a JSON object in the formValue extra and share one map with the
 * computed bounds. Each map move stamps time and schedules queryData; the query fires only if no
 * newer move happened within interval. MAsynTask then posts on a background thread, and setOverlay
 * rebuilds the overlays on the UI thread. isForeground, toggled in onResume and onPause, gates
 * location updates, query scheduling and result drawing.
 */
package com.neusoft.agiledroid.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.neusoft.agiledroid.R;
import com.neusoft.agiledroid.bean.WmadPointInfo;
import com.neusoft.agiledroid.core.BeanFactory;
import com.neusoft.agiledroid.map.BdLocationManager;
import com.neusoft.agiledroid.map.PointTitleOverlay;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

/**
 * 地图界面，用于解析页面传递过来的表单数据：
 *  "formValue":{"yfxz":"undefined","orgcode":"undefined","orgtype":"ggcs","orgname":"","yxcj":"azc"}
 */
public class WmadActivity extends Activity implements BdLocationManager.LocationReceiver {

	private MapView mMapView = null;
	private BMapManager mBMapManager = null;
	private static final String TAG = "WmadActivity";

	private LocationData locData = null;
	private MyLocationOverlay locationOverlay = null;
	private MapController mMapController = null;
	private LocationClient locClient;

	private Button btn01 = null;
	private Button btn02 = null;
	private String ajaxUrl = null;

	private static final String FORMVALUE = "formValue";
	private static final String ORGTYPE = "orgtype";
	/**
	 * Time of the last map move in milliseconds. queryData compares against it to drop queries
	 * that a newer move has superseded.
	 */
	private Long time = System.currentTimeMillis();
	/**
	 * Milliseconds used both as the timer delay and as the quiet period the map must stay still
	 * before a query runs.
	 */
	private static final long interval = 2000;
	/**
	 * Posted as form fields: the filters from the intent plus the bounds and zoom written by
	 * setDefaultFormValue. It stays empty of filters when no extra is given.
	 */
	private Map<String, String> formValue = new HashMap<String, String>();
	private BdLocationManager localMng = null;
	/**
	 * Static, so it is shared by all instances of this activity.
	 */
	public static boolean isForeground = false;
	// 初次进入
	private boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView so the map manager exists when the layout's MapView is
		// inflated. requestWindowFeature must also come before setContentView.
		initBmap();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wmad_layout);
		initView();
		setFormVal();
		setLocation();
		setButtonEvent();
		setMapEventListerner();

		// Every query is delayed by interval, so this is set before any query can run. The search
		// path is appended directly, so this string must end with a path separator.
		ajaxUrl = getString(R.string.serverUrl);
	}

	private void setFormVal() {
		Bundle bundle = getIntent().getExtras();
		String str = bundle == null ? null : bundle.getString(FORMVALUE);
		if (str != null) {
			Gson gson = new Gson();
			// The parsed map replaces the empty default.
			formValue = gson.fromJson(str, new TypeToken<Map<String, String>>() { }.getType());
		}
	}

	private void initBmap() {
		String key = getString(R.string.baiduKey);
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(getApplication());
		}
		if (!mBMapManager.init(key, null)) {
			Toast.makeText(getApplicationContext(), "百度地图初始化失败！", Toast.LENGTH_LONG).show();
		}
	}

	private void initView() {
		btn01 = (Button) findViewById(R.id.wmad_btn01);
		btn02 = (Button) findViewById(R.id.wmad_btn02);
		mMapView = (MapView) findViewById(R.id.wmad_mapView01);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		mMapController.setZoom(12);
		mMapController.enableClick(true);
		// Coordinates are in microdegrees, latitude first, matching the conversion in
		// onLocationReceive.
		mMapController.setCenter(new GeoPoint(30602969, 114313038));
		mMapView.refresh();
	}

	private void setLocation() {
		locData = new LocationData();
		locationOverlay = new MyLocationOverlay(mMapView);
		mMapView.getOverlays().add(locationOverlay);
		// The locator is shared through BeanFactory. This activity is added as its receiver in
		// onResume and removed in onPause.
		localMng = BeanFactory.getFactory().getBean(BdLocationManager.class);

	}

	@Override
	public void onLocationReceive(BDLocation location) {
		// Updates that arrive while the activity is paused are ignored.
		if (isForeground) {
			if (location == null) {
				Toast.makeText(WmadActivity.this, "定位失败：系统无法暂时无法获取到您的位置信息！", Toast.LENGTH_SHORT).show();
			} else {
				Log.d(TAG, "city:" + location.getCity() + ";cityCode:" + location.getCityCode() + ";provice"
						+ location.getProvince());
				Toast.makeText(WmadActivity.this, "定位成功，当前位置" + location.getAddrStr(), Toast.LENGTH_SHORT).show();
				locData.latitude = location.getLatitude();
				locData.longitude = location.getLongitude();
				locData.accuracy = location.getRadius();
				locData.direction = location.getDerect();
				locationOverlay.setData(locData);

				// Degrees are scaled by 1e6 and truncated to int for GeoPoint, so latitude 30.5
				// becomes 30500000.
				mMapController.animateTo(new GeoPoint((int) (locData.latitude * 1e6), (int) (locData.longitude * 1e6)));
				locationOverlay.setLocationMode(MyLocationOverlay.LocationMode.FOLLOWING); // 定位图层跟随当前位置
			}
		}
	}

	private void setButtonEvent() {
		btn01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				localMng.locate();
			}
		});
	}

	/**
	 * 延时查询数据
	 */
	private void queryData() {
		// Only scheduling is gated here. The timer's action does not check again, but
		// onPostExecute drops results once the activity is paused.
		if (!isForeground) {
			return;
		}
			
		// A new one-shot Timer is created for each call. Example: moves at 0 ms and 1500 ms leave
		// time at 1500. The first timer fires at 2000 ms, sees 500 ms elapsed and does nothing.
		// The second fires at 3500 ms, sees 2000 ms and queries.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel(); // 只执行一次，结束定时器线程
				// The query reads the map view and shows toasts, so it moves from the timer thread
				// to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						if (System.currentTimeMillis() - time >= interval) {
							Toast.makeText(WmadActivity.this, "正在查询...", Toast.LENGTH_SHORT).show();
							// Bounds are written before execute, so the background thread reads
							// the updated formValue.
							setDefaultFormValue();
							MAsynTask task = new MAsynTask();
							task.execute(new String[] { ajaxUrl + "a/d/wmad_search.html" });

							Log.d(TAG, "get:" + ajaxUrl + "a/d/wmad_search.html;at:" + System.currentTimeMillis());
						}
					}
				});
			}
		}, interval);
	}

	class MAsynTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {

			String path = params[0];
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(path);// 创建HttpPost对象
			// Only the connection timeout is set, to 10 seconds.
			httpclient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
			try {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				// Every entry, filters and bounds alike, becomes a UTF-8 url-encoded form field.
				for (String key : formValue.keySet()) {
					nvps.add(new BasicNameValuePair(key, formValue.get(key)));
				}

				httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httpPost);

				HttpEntity entity = response.getEntity();
				// Any other status, a missing body or an exception ends in a null result, which
				// onPostExecute ignores.
				int resCode = response.getStatusLine().getStatusCode();
				if (resCode == 200 && entity != null) {
					InputStream is = entity.getContent();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String s = null;
					StringBuffer sb = new StringBuffer();
					// Lines are joined without separators before the body is handed to setOverlay
					// as JSON.
					while ((s = br.readLine()) != null) {
						sb.append(s);
					}
					is.close();

					return sb.toString();
				} else if (resCode == 403) {
					Log.w(TAG, "403无权限访问该数据！");
				} else if (resCode == 500) {
					Log.e(TAG, "500服务器发生错误，请稍后尝试！");
				}
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			} finally {
				// Runs on both success and failure, releasing the client created for this request.
				httpclient.getConnectionManager().shutdown();// 关闭连接
			}
			System.out.println(1111);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Drawing is skipped when paused, on failure, on an empty body or on an empty JSON
			// array.
			if (isForeground && result != null && !"".equals(result) && !"[]".equals(result)) {
				setOverlay(result);
			}
		}

	}

	private void setStartTime() {
		time = System.currentTimeMillis();
	}

	public void setMapEventListerner() {
		mMapView.regMapViewListener(mBMapManager, new MKMapViewListener() {

			@Override
			public void onClickMapPoi(MapPoi arg0) {
			}

			@Override
			public void onGetCurrentMap(Bitmap arg0) {
			}

			@Override
			public void onMapAnimationFinish() {
			}

			@Override
			public void onMapLoadFinish() {
			}

			@Override
			public void onMapMoveFinish() {
				// Each move restarts the quiet period before scheduling a delayed query.
				setStartTime();
				queryData();
			}
		});
	}

	/**
	 * 拼接默认提交信息
	 */
	private void setDefaultFormValue() {

		int lngspan = mMapView.getLongitudeSpan(); // 经度
		int latspan = mMapView.getLatitudeSpan();// 纬度
		// Half spans measured from the centre give the edges. Example: a centre latitude of
		// 30000000 with a span of 200000 gives ry 29.9 and ly 30.1.
		int lngr = lngspan / 2;
		int latr = latspan / 2;

		GeoPoint point = mMapView.getMapCenter();
		formValue.put("ry", String.valueOf((point.getLatitudeE6() - latr) / 1e6));
		formValue.put("rx", String.valueOf((point.getLongitudeE6() - lngr) / 1e6));
		formValue.put("ly", String.valueOf((point.getLatitudeE6() + latr) / 1e6));
		formValue.put("lx", String.valueOf((point.getLongitudeE6() + lngr) / 1e6));
		formValue.put("zoom", String.valueOf(mMapView.getZoomLevel()));
	}

	private void setOverlay(String str) {
		try {
			Gson gson = new Gson();
			List<WmadPointInfo> list = gson.fromJson(str,
					new TypeToken<List<WmadPointInfo>>() {
					}.getType());
			Toast.makeText(WmadActivity.this, "当前区域共" + list.size() + "个机构数据", Toast.LENGTH_SHORT).show();

			Log.d(TAG, gson.toJson(formValue));
			Drawable marker;
			// The blue marker is used only at zoom 8 or below with orgtype jyfw. Every other case
			// uses red.
			if (mMapView.getZoomLevel() <= 8 && "jyfw".equals(formValue.get(ORGTYPE))) {
				marker = getResources().getDrawable(R.drawable.icon_maker_blue);
			} else {
				marker = getResources().getDrawable(R.drawable.icon_maker_red);
			}
			PointTitleOverlay itemOverlay = new PointTitleOverlay(marker, mMapView, this);

			// Clearing removes the previous result markers. The location overlay is added back so
			// it stays on the map.
			mMapView.getOverlays().clear(); // 清空覆盖物，保留定位图层
			mMapView.getOverlays().add(locationOverlay);
			mMapView.getOverlays().add(itemOverlay);
			ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
			for (WmadPointInfo p : list) {
				// gpsy is used as latitude and gpsx as longitude, both scaled to microdegrees. A
				// missing or non-numeric value throws into the catch below, after the overlays
				// have already been cleared.
				double x = Double.parseDouble(p.getGpsy());
				double y = Double.parseDouble(p.getGpsx());
				GeoPoint point = new GeoPoint((int) (x * 1e6), (int) (y * 1e6));
				OverlayItem overlay = new OverlayItem(point, p.getSimpleInfo(), p.getAcb210());

				items.add(overlay);
			}
			itemOverlay.addItem(items);

			// 刷新
			mMapView.refresh();

		} catch (Exception e) {
			Toast.makeText(WmadActivity.this, "系统错误，请稍后尝试！", Toast.LENGTH_SHORT).show();
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
	}

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		if (mBMapManager != null) {
			mBMapManager.destroy();
			mBMapManager = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		if (mBMapManager != null) {
			mBMapManager.stop();
		}
		if (locClient != null && locClient.isStarted()) {
			locClient.stop();
		}
		super.onPause();

		// Unsubscribing and clearing isForeground stops location handling and result drawing while
		// the activity is paused.
		localMng.removeReceiver(this);
		isForeground = false;

	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
		if (mBMapManager != null) {
			mBMapManager.start();
		}

		// isForeground must be true before queryData runs, because queryData returns early
		// otherwise.
		localMng.addReceiver(this);
		isForeground = true;
		// The first resume triggers an initial query for the starting view, through the same
		// delayed path as a map move.
		if (isFirst) {
			setStartTime();
			queryData();
			isFirst = false;
		}
	}
}
