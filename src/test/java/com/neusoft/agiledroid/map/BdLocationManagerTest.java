/*
 * Robolectric tests of the shared location manager, where a stubbed last-known GPS fix stands in
 * for a real receiver. The first test pins the three toast outcomes of locate(). The second checks
 * that each fix reaches every distinct receiver on the main looper, and that a receiver removing
 * itself during delivery does not disturb that round.
 */
package com.neusoft.agiledroid.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.neusoft.agiledroid.core.BeanFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BdLocationManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared across tests because BeanFactory keeps one instance per class, so state from one test
	 * can carry into the next.
	 */
	private final BdLocationManager manager = BeanFactory.getFactory().getBean(BdLocationManager.class);

	static void setFix(Application app, double latitude, double longitude) {
		// Permissions are granted first, because a location query without them would be refused.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAltitude(23);
		fix.setAccuracy(15);
		fix.setBearing(90);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	@Before
	public void initAsMainActivityDoes() {
		manager.init(app);
	}

	@Test
	public void locateTellsEachOutcome() {
		assertFalse(manager.locate());
		assertEquals("定位服务没有正常启动！", ShadowToast.getTextOfLatestToast());

		// locate refuses before start, and right after a successful request it refuses again as
		// too frequent.
		manager.start();
		assertTrue(manager.locate());
		assertEquals("请求定位成功，正在定位……", ShadowToast.getTextOfLatestToast());
		assertFalse(manager.locate());
		assertEquals("定位请求时间间隔过短，请稍后再试！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fixReachesReceiversAndRemovalWaitsForTheNextFix() {
		setFix(app, 30.6, 114.3);
		final List<String> got = new ArrayList<String>();
		BdLocationManager.LocationReceiver a = new BdLocationManager.LocationReceiver() {
			public void onLocationReceive(BDLocation l) {
				got.add("a" + l.getLatitude());
				manager.removeReceiver(this);	// one-shot, as the plugin does
			}
		};
		BdLocationManager.LocationReceiver b = new BdLocationManager.LocationReceiver() {
			public void onLocationReceive(BDLocation l) {
				got.add("b" + l.getLongitude() + "/" + l.getRadius() + "/" + l.getDerect());
			}
		};
		manager.addReceiver(a);
		manager.addReceiver(b);
		// b is added twice but still gets one call per fix, as the expected list shows.
		manager.addReceiver(b);
		manager.start();
		assertTrue(manager.locate());
		assertTrue(got.isEmpty());	// delivered later, on the main looper
		shadowOf(Looper.getMainLooper()).idle();
		// a removed itself inside its callback, yet b still got this fix; 15.0 and 90.0 are the
		// stub's accuracy and bearing, read back as radius and direction.
		assertEquals("[a30.6, b114.3/15.0/90.0]", got.toString());

		// Two seconds pass, so locate is not refused as too frequent again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(manager.locate());
		shadowOf(Looper.getMainLooper()).idle();
		// Only b is called now, so the removal took effect from the next fix.
		assertEquals("[a30.6, b114.3/15.0/90.0, b114.3/15.0/90.0]", got.toString());
	}
}
