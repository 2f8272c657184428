/*
 * Robolectric tests that drive two Cordova plugins through the main web view with the testing
 * Bridge. exec issues a plugin call, and callback returns its reply as a JSON array: index 0 is
 * the callback id, 1 the success flag and 3 the arguments. The location test stubs a network fix
 * and a geocoder answer inside the location client to check the payload fields, then checks the
 * refusal and unknown-action paths. The map test checks that openMap needs an active network and
 * forwards its options as intent extras to WmadActivity.
 */
package com.neusoft.agiledroid.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.neusoft.agiledroid.R;
import com.neusoft.agiledroid.core.BeanFactory;
import com.neusoft.agiledroid.map.BdLocationManager;
import com.neusoft.agiledroid.ui.MainActivity;
import com.neusoft.agiledroid.ui.WmadActivity;
import com.neusoft.testing.Bridge;

import java.util.Collections;
import java.util.Locale;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapPluginsTest {
	private MainActivity activity;
	private CordovaWebView view;

	@Before
	public void launch() {
		// setup takes the activity through create, start and resume, so the web view and plugins
		// exist.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		view = (CordovaWebView) activity.findViewById(R.id.mainWebview);
	}

	@Test
	public void localtionSendsTheHostFixAndRefusalsAreError0() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(30.58);
		fix.setLongitude(114.27);
		fix.setAltitude(31);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation feeds the fix to the platform location manager, where the location
		// client is expected to read it.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Address address = new Address(Locale.CHINA);
		address.setLocality("武汉市");
		address.setAdminArea("湖北省");
		address.setPostalCode("430000");
		address.setAddressLine(0, "湖北省武汉市江汉区解放大道");
		// Reflection reaches the private locClient and its geocoder, so the reverse-geocode result
		// can be stubbed.
		Object client = ReflectionHelpers.getField(BeanFactory.getFactory().getBean(BdLocationManager.class), "locClient");
		shadowOf((Geocoder) ReflectionHelpers.getField(client, "geocoder")).setFromLocation(Collections.singletonList(address));

		// The service and action names must match the plugin registration exactly as written here.
		String id = Bridge.exec(view, "BdLocatoin", "localtion", "[]");
		JSONArray cb = Bridge.callback(view);
		assertEquals(id, cb.getString(0));
		assertTrue(cb.getBoolean(1));
		// The fix arrives as the first argument object, and altitude 31 and the geocoded address
		// fields must come through unchanged.
		JSONObject message = cb.getJSONArray(3).getJSONObject(0);
		assertEquals(30.58, message.getDouble("latitude"), 1e-9);
		assertEquals(114.27, message.getDouble("longitude"), 1e-9);
		assertEquals(31, message.getDouble("altitude"), 1e-9);
		assertEquals("武汉市", message.getString("city"));
		assertEquals("430000", message.getString("citycode"));
		assertEquals("湖北省武汉市江汉区解放大道", message.getString("addrstr"));

		// Stopping the shared manager makes the next localtion call fail with argument 0.
		BeanFactory.getFactory().getBean(BdLocationManager.class).stop();
		id = Bridge.exec(view, "BdLocatoin", "localtion", "[]");	// refused: the client is stopped
		assertEquals(id, Bridge.callback(view).getString(0));
		assertFalse(Bridge.callback(view).getBoolean(1));
		assertEquals(0, Bridge.callback(view).getJSONArray(3).getInt(0));
		// An unknown action also answers with argument 0.
		id = Bridge.exec(view, "BdLocatoin", "other", "[]");
		assertEquals(id, Bridge.callback(view).getString(0));
		assertEquals(0, Bridge.callback(view).getJSONArray(3).getInt(0));
	}

	@Test
	public void wmadOpenMapNeedsNetworkAndStartsWmadActivity() throws Exception {
		String args = "[{\"latitude\":30.6,\"longitude\":114.3,\"zoomLevel\":12,\"mapType\":1,"
				+ "\"formValue\":\"{\\\"orgtype\\\":\\\"jyfw\\\"}\"}]";
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, openMap fails with -1 and starts nothing; the saved network info
		// is restored below.
		shadowOf(cm).setActiveNetworkInfo(null);
		String id = Bridge.exec(view, "WmadBMap", "openMap", args);
		assertEquals(id, Bridge.callback(view).getString(0));
		assertFalse(Bridge.callback(view).getBoolean(1));
		assertEquals(-1, Bridge.callback(view).getJSONArray(3).getInt(0));
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(cm).setActiveNetworkInfo(network);
		id = Bridge.exec(view, "WmadBMap", "openMap", args);
		assertTrue(Bridge.callback(view).getBoolean(1));
		assertEquals(1, Bridge.callback(view).getJSONArray(3).getInt(0));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WmadActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(30.6, intent.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(114.3, intent.getDoubleExtra("longitude", 0), 1e-9);
		assertEquals(12, intent.getIntExtra("zoomLevel", 0));
		assertEquals(1, intent.getIntExtra("mapType", 0));
		// formValue is passed through as the raw JSON string and is not parsed.
		assertEquals("{\"orgtype\":\"jyfw\"}", intent.getStringExtra("formValue"));

		// Without zoomLevel, mapType and formValue the call fails and no activity starts.
		Bridge.exec(view, "WmadBMap", "openMap", "[{\"latitude\":30.6}]");	// keys missing: an error, no map
		assertFalse(Bridge.callback(view).getBoolean(1));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
