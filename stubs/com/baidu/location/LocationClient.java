// Stand-in for the Baidu location SDK's LocationClient (not served by any registry; the SDK is a
// device service). It hands on to Android: requestLocation() takes the last known fix of the GPS
// provider (when the option opens GPS) and the network provider, the one the option's priority
// names first winning when both have one, and, when the address is asked for ("all"), Android's
// Geocoder for city (locality), province (admin area), city code (postal code: Android has no
// Baidu city numbering) and address line. Coordinates are passed on as Android gives them. The
// fix is delivered to the listeners later on the main looper, as the SDK does; with no fix at all
// the listeners get null. requestLocation() answers 0 (accepted), 1 (not started), 2 (no
// listener) or 6 (asked again within MIN_INTERVAL_MS).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	static final long MIN_INTERVAL_MS = 1000;

	private final Context context;
	private final Geocoder geocoder;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private long lastRequest = -1;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.geocoder = new Geocoder(this.context, Locale.getDefault());
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public int requestLocation() {
		if (!started) {
			return 1;
		}
		if (listeners.isEmpty()) {
			return 2;
		}
		long now = SystemClock.elapsedRealtime();
		if (lastRequest >= 0 && now - lastRequest < MIN_INTERVAL_MS) {
			return 6;
		}
		lastRequest = now;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				BDLocation location = locate();
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(location);
				}
			}
		});
		return 0;
	}

	private BDLocation locate() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location gps = option.openGps ? lastKnown(lm, LocationManager.GPS_PROVIDER) : null;
		Location net = lastKnown(lm, LocationManager.NETWORK_PROVIDER);
		Location fix;
		if (gps != null && net != null) {
			fix = option.priority == LocationClientOption.GpsFirst ? gps : net;
		} else {
			fix = gps != null ? gps : net;
		}
		if (fix == null) {
			return null;
		}
		BDLocation bd = new BDLocation();
		bd.locType = fix == gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
		bd.latitude = fix.getLatitude();
		bd.longitude = fix.getLongitude();
		bd.altitude = fix.getAltitude();
		bd.radius = fix.getAccuracy();
		bd.derect = fix.getBearing();
		if ("all".equals(option.addrType) && Geocoder.isPresent()) {
			try {
				List<Address> found = geocoder.getFromLocation(bd.latitude, bd.longitude, 1);
				if (found != null && !found.isEmpty()) {
					Address a = found.get(0);
					bd.city = a.getLocality();
					bd.province = a.getAdminArea();
					bd.cityCode = a.getPostalCode();
					bd.addrStr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
				}
			} catch (Exception e) {
				// no address: the fix is delivered without one
			}
		}
		return bd;
	}

	private static Location lastKnown(LocationManager lm, String provider) {
		try {
			return lm != null ? lm.getLastKnownLocation(provider) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
