/*
 * Robolectric tests for the map screen against a local stub server. Each launch builds
 * WmadActivity from an intent, and awaitQuery then lets the screen's delayed query run. The
 * AsyncTask executor override runs each background job inline, records whether it was submitted
 * off the main looper, and releases a semaphore that awaitQuery polls while idling the main
 * looper. The tests then inspect overlays, marker counts and icons, the tap bubble and its detail
 * link, and the locate and back buttons.
 */
package com.neusoft.agiledroid.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.neusoft.agiledroid.R;
import com.neusoft.agiledroid.core.BeanFactory;
import com.neusoft.agiledroid.map.BdLocationManager;
import com.neusoft.agiledroid.map.PointTitleOverlay;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WmadActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/** released when a query's background work has ended */
	private final Semaphore queries = new Semaphore(0);
	/** set when a query was started off the UI thread */
	private boolean offUiThread;
	private ActivityController<WmadActivity> controller;
	private WmadActivity activity;
	private MapView map;

	@Before
	public void setUp() {
		StubServer.start();
		// Runs each task on the calling thread and releases the semaphore even if the task throws,
		// so awaitQuery does not wait past a failure.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			offUiThread |= Looper.myLooper() != Looper.getMainLooper();
			try {
				r.run();
			} finally {
				queries.release();
			}
		});
		BdLocationManager locations = BeanFactory.getFactory().getBean(BdLocationManager.class);
		locations.init(app);	// as MainActivity does before the map is opened
		locations.start();
	}

	@After
	public void pause() {
		// controller is still null when a test failed before launch.
		if (controller != null) {
			controller.pause();
		}
	}

	private void launch(String orgtype) {
		launch(new Intent(app, WmadActivity.class).putExtra("formValue",
				"{\"orgtype\":\"" + orgtype + "\",\"orgname\":\"\",\"yfxz\":\"undefined\"}"));
	}

	private void launch(Intent intent) {
		controller = Robolectric.buildActivity(WmadActivity.class, intent).setup();
		activity = controller.get();
		map = (MapView) activity.findViewById(R.id.wmad_mapView01);
	}

	/** waits out the 2 s delay and the request, running the UI thread meanwhile, then delivers the answer */
	private void awaitQuery() throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		// Polls every 10 ms instead of blocking, because the query's 2 s delay is a main-looper
		// message that only runs when idle() is called.
		while (!queries.tryAcquire(10, TimeUnit.MILLISECONDS)) {
			// Fails after 15 s of wall time instead of hanging.
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked after the task has ended, so any task submitted from a non-main thread fails the
		// test.
		assertFalse(offUiThread);
		// A last idle runs the result delivery that was posted back to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PointTitleOverlay markers() {
		// Index 1 assumes the own-location overlay stays at index 0 and the markers come second.
		return (PointTitleOverlay) map.getOverlays().get(1);
	}

	private OverlayItem item(String title) {
		for (OverlayItem i : markers().getAllItem()) {
			if (i.getTitle().equals(title)) {
				return i;
			}
		}
		// An unknown title fails with the title as the message.
		throw new AssertionError(title);
	}

	@Test
	public void queriesTheBoxAfterTheDelayAndMarksTheHits() throws Exception {
		launch("jyfw");
		// Without a map key the licence check fails, but the screen still opens and queries.
		assertTrue(ShadowToast.showedToast("百度地图初始化失败！"));	// no key: the licence check refuses
		// GeoPoint takes microdegrees, so this centre is 30.602969, 114.313038.
		assertEquals(new GeoPoint(30602969, 114313038), map.getMapCenter());
		assertEquals(12, map.getZoomLevel());
		assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);

		awaitQuery();
		assertTrue(ShadowToast.showedToast("正在查询..."));
		assertEquals("当前区域共4个机构数据", ShadowToast.getTextOfLatestToast());
		assertEquals(2, map.getOverlays().size());
		assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);	// own location still shown
		assertEquals(4, markers().size());
		// At zoom 12 the markers are red; after zooming out to 8 they turn blue, as asserted
		// below.
		assertEquals(R.drawable.icon_maker_red, shadowOf(markers().getMarker()).getCreatedFromResId());

		// Changing the zoom counts as a map move and starts a new query over the wider box, which
		// returns 9 hits.
		map.getController().setZoom(8);	// a map move queries again
		awaitQuery();
		assertEquals("当前区域共9个机构数据", ShadowToast.getTextOfLatestToast());
		assertEquals(9, markers().size());
		assertEquals(R.drawable.icon_maker_blue, shadowOf(markers().getMarker()).getCreatedFromResId());
	}

	@Test
	public void withoutFormValueTheBoxIsQueriedForAllTypes() throws Exception {
		launch(new Intent(app, WmadActivity.class).putExtra("zoomLevel", 12));
		awaitQuery();
		// Only more than 4 is required, the count for jyfw alone.
		assertTrue(markers().size() > 4);
	}

	@Test
	public void anEmptyAnswerLeavesTheMap() throws Exception {
		launch("nosuchtype");
		awaitQuery();
		// An empty answer adds no marker overlay, and no count toast replaces the querying one.
		assertEquals(1, map.getOverlays().size());
		assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);
		assertEquals("正在查询...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void markerTapShowsBubbleWhoseLinkOpensTheDetailPage() throws Exception {
		launch("jyfw");
		awaitQuery();
		// Tapping the marker's point adds a TextView bubble as the map's first child.
		map.tap(item("江汉区就业服务中心").getPoint());
		TextView bubble = (TextView) map.getChildAt(0);
		assertEquals("江汉区就业服务中心查看详细", bubble.getText().toString());
		ClickableSpan[] links = ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		assertEquals("查看详细", bubble.getText().subSequence(((Spanned) bubble.getText()).getSpanStart(links[0]),
				bubble.length()).toString());
		// The link opens PagesActivity with page wmah_jobdetail and the hit's acb210 as DATAKEY.
		links[0].onClick(bubble);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(PagesActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("wmah_jobdetail", detail.getStringExtra("topage"));
		assertEquals("JY0001", detail.getStringExtra("DATAKEY"));

		// a touch on the map away from the markers closes the bubble
		Point far = map.toPixels(new GeoPoint(30640000, 114270000));
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms later at the same spot make a tap away from the markers.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, far.x, far.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, far.x, far.y, 0));
		assertEquals(0, map.getChildCount());

		// A hit without acb210 gets a plain bubble, and clicking the bubble itself closes it.
		map.tap(item("硚口区就业训练中心").getPoint());	// no detail id: title only
		bubble = (TextView) map.getChildAt(0);
		assertEquals("硚口区就业训练中心", bubble.getText().toString());
		bubble.performClick();
		assertEquals(0, map.getChildCount());
	}

	@Test
	public void locateButtonMovesTheMapToTheFixAndBackFinishes() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.55);
		fix.setLongitude(114.35);
		fix.setTime(System.currentTimeMillis());
		// The stub fix must be in place before launch so that the locate button finds it.
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		launch("jyfw");
		awaitQuery();

		activity.findViewById(R.id.wmad_btn02).performClick();
		assertEquals("请求定位成功，正在定位……", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("定位成功"));
		// 30.55 and 114.35 times a million give the expected centre.
		assertEquals(new GeoPoint(30550000, 114350000), map.getMapCenter());
		awaitQuery();	// the move queries the new area

		activity.findViewById(R.id.wmad_btn01).performClick();
		// wmad_btn01 acts as back and finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
