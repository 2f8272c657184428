/*
 * Tests the map screen under Robolectric, opened either by the BaiduMap Cordova plugin from the
 * main page or directly with intent extras. The helpers build the extras, take the activity
 * through setup and fetch its MapView. The tests check how the extras become map state: the centre
 * in micro-degrees, the zoom, the mapType flags, a marker layer at overlay 0 with tap popups, and
 * a line layer at overlay 1. They also check how malformed input leaves layers out and which
 * listener codes raise a toast.
 */
package com.neusoft.baidumap_library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.neusoft.agiledroid.ui.MainActivity;
import com.neusoft.testing.Bridge;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaiduMapActivityTest {

	private static BaiduMapActivity open(Intent intent) {
		return Robolectric.buildActivity(BaiduMapActivity.class, intent).setup().get();
	}

	/**
	 * Every case shares the centre 30.6,114.3 and zoom 13. Only the map type and the two JSON
	 * strings vary, and a null string leaves that extra empty.
	 */
	private static Intent extras(int mapType, String annotations, String polyline) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaiduMapActivity.class)
				.putExtra("latitude", 30.6).putExtra("longitude", 114.3).putExtra("zoomLevel", 13).putExtra("mapType", mapType);
		return intent.putExtra("annotations", annotations).putExtra("polyline", polyline);
	}

	private static MapView map(Activity activity) {
		return (MapView) activity.findViewById(R.id.bmapsView);
	}

	@Test
	public void pluginOpensTheMapWithAnnotationsAndLines() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The plugin takes one options object inside a JSON array. The second annotation has an
		// empty title and the second polyline is empty, and both edge cases are checked below.
		Bridge.exec((CordovaWebView) main.findViewById(com.neusoft.agiledroid.R.id.mainWebview), "BaiduMap", "openMap",
				"[{\"latitude\":39.914889,\"longitude\":116.403874,\"zoomLevel\":15,\"mapType\":4,"
				+ "\"annotations\":[{\"latitude\":39.92,\"longitude\":116.40,\"title\":\"故宫\"},"
				+ "{\"latitude\":39.90,\"longitude\":116.39,\"title\":\"\"}],"
				+ "\"polyline\":[[{\"latitude\":39.91,\"longitude\":116.40},{\"latitude\":39.92,\"longitude\":116.41}],[]]}]");
		// The plugin does not build the map itself. It starts an activity with this action, and
		// the test opens that intent by hand.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("com.neusoft.baidumap_library.openMap", intent.getAction());
		BaiduMapActivity activity = open(intent);
		assertEquals("授权验证失败！", ShadowToast.getTextOfLatestToast());	// the key check refuses: no key is made
		MapView map = map(activity);
		// Degrees become integer micro-degrees: 39.914889 × 1e6 = 39914889.
		assertEquals(new GeoPoint(39914889, 116403874), map.getMapCenter());
		assertEquals(15, map.getZoomLevel());
		// mapType 4 gives satellite without traffic, as in the table of the next test.
		assertTrue(map.isSatellite());
		assertFalse(map.isTraffic());

		AnnotationOverlay annotations = (AnnotationOverlay) map.getOverlays().get(0);
		assertEquals(2, annotations.size());
		// Tapping a titled marker adds a button carrying its title as the map's first child view.
		map.tap(annotations.getItem(0).getPoint());
		assertEquals("故宫", ((Button) map.getChildAt(0)).getText().toString());
		// Tapping the untitled marker also removes the earlier popup, which leaves no child view.
		map.tap(annotations.getItem(1).getPoint());	// untitled: no popup
		assertEquals(0, map.getChildCount());
		map.tap(annotations.getItem(0).getPoint());
		map.tap(new GeoPoint(39950000, 116300000));	// the map: popup closes
		assertEquals(0, map.getChildCount());

		GraphicsOverlay lines = (GraphicsOverlay) map.getOverlays().get(1);
		// There is only one graphic because the empty second polyline is skipped.
		assertEquals(1, lines.getAllGraphics().size());
		Graphic line = lines.getAllGraphics().get(0);
		assertEquals(Geometry.POLYLINE, line.getGeometry().getType());
		assertEquals(new GeoPoint(39920000, 116410000), line.getGeometry().getPoints()[1]);
		assertEquals(10, line.getSymbol().getLineWidth());
	}

	@Test
	public void mapTypesOtherThan1248ShowThePlainMap() {
		// Each row is {mapType, satellite, traffic}: 1 is plain, 2 is traffic, 4 is satellite and
		// 8 is both. 3 is not one of these and falls back to plain. With no annotations or
		// polyline, no overlay is added at all.
		int[][] cases = { { 1, 0, 0 }, { 2, 0, 1 }, { 4, 1, 0 }, { 8, 1, 1 }, { 3, 0, 0 } };
		for (int[] c : cases) {
			MapView map = map(open(extras(c[0], null, null)));
			assertEquals(13, map.getZoomLevel());
			assertEquals("type " + c[0], c[1] == 1, map.isSatellite());
			assertEquals("type " + c[0], c[2] == 1, map.isTraffic());
			assertTrue(map.getOverlays().isEmpty());
		}
	}

	@Test
	public void withoutExtrasItFinishesWithResult0() {
		// With no extras the activity finishes at once with result code 0.
		BaiduMapActivity activity = Robolectric.buildActivity(BaiduMapActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(0, shadowOf(activity).getResultCode());
	}

	@Test
	public void malformedAnnotationOrLineLeavesThemOut() {
		// The second annotation has no coordinates and the second line has a non-numeric latitude.
		// One bad item drops its whole set, so even marker A is missing and no line layer is
		// added.
		MapView map = map(open(extras(1, "[{\"latitude\":30.6,\"longitude\":114.3,\"title\":\"A\"},{\"title\":\"B\"}]",
				"[[{\"latitude\":30.6,\"longitude\":114.3}],[{\"latitude\":\"north\"}]]")));
		assertEquals(1, map.getOverlays().size());	// the marker layer, left empty; no lines
		assertEquals(0, ((AnnotationOverlay) map.getOverlays().get(0)).size());

		// Annotations that are not JSON give no marker layer, and an empty polyline array gives no
		// line layer.
		map = map(open(extras(1, "not json", "[]")));
		assertTrue(map.getOverlays().isEmpty());
	}

	@Test
	public void generalListenerToastsNetworkAndKeyErrors() {
		MapGeneralListener listener = new MapGeneralListener(open(extras(1, null, null)));
		// Network codes 2 and 3 raise their own toasts. Network code 4 and permission 301 show
		// nothing, which the unchanged toast count proves. Permission 300 raises the key-failure
		// toast.
		listener.onGetNetworkState(2);
		assertEquals("网络连接错误！", ShadowToast.getTextOfLatestToast());
		listener.onGetNetworkState(3);
		assertEquals("网络数据错误！", ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		listener.onGetNetworkState(4);
		listener.onGetPermissionState(301);
		assertEquals(shown, ShadowToast.shownToastCount());
		listener.onGetPermissionState(300);
		assertEquals("授权验证失败！", ShadowToast.getTextOfLatestToast());
	}
}
