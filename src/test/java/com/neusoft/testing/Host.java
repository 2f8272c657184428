/*
 * Tests drive the host through step. Each round drains Robolectric's queues of started and stopped
 * service intents into ServiceControllers kept per component. Reflection into Robolectric's real
 * bound-service records tells bind entries apart from starts and finds bound instances and their
 * connections. runUntil and advance wrap step with polling or with clock movement. The static maps
 * outlive a test, so boot must reset them before each one.
 */
package com.neusoft.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Does the part of Android that Robolectric leaves to the test: grants what the manifest asks
 * for, starts the services the app starts (one instance per component: create, then
 * onStartCommand for each start), honours stopService (destroy, and unbind what the destroyed
 * service had bound, as Android does for a leaked connection), lets bindService reach the real
 * service's binder (Robolectric's real bound services: created on first bind, destroyed on last
 * unbind), fires alarms when the clock moves, and runs the main looper while the app's own
 * threads work.
 */
public final class Host {
	/**
	 * One controller per component: a second start reuses it and only delivers another
	 * onStartCommand.
	 */
	private static final Map<ComponentName, ServiceController<? extends Service>> started = new HashMap<>();
	/** bound connections already matched with their bindService intent in the started list */
	private static final Set<ServiceConnection> seenBinds = new HashSet<>();
	/**
	 * Per component, the bind entries still expected in the started-service queue; each one is
	 * consumed instead of starting the service.
	 */
	private static final Map<ComponentName, Integer> pendingBinds = new HashMap<>();
	/**
	 * Start ids handed to onStartCommand, counting from 1 after each boot.
	 */
	private static int startId;

	private Host() {
	}

	/** Call first in every test (and in the start): resets the host's state. */
	public static void boot() {
		// Makes bindService create the real service and return its binder; it must be set before
		// anything binds.
		System.setProperty("robolectric.bindRealServices", "true");
		// Alarms scheduled from now on fire as the main looper's clock passes their time, which
		// advance relies on.
		ShadowAlarmManager.setAutoSchedule(true);
		started.clear();
		seenBinds.clear();
		pendingBinds.clear();
		startId = 0;
		Application app = RuntimeEnvironment.getApplication();
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			// An app that requests no permissions reports null here.
			if (info.requestedPermissions != null) {
				shadowOf(app).grantPermissions(info.requestedPermissions);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs host steps until the condition holds or the time (ms) is over; returns the condition. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// Steps before the first check, so even a timeout of 0 runs one round; with 15000 ms
			// and 20 ms sleeps, a condition is checked at most about 750 times.
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and gives up, reporting the condition as unmet.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** Lets the device clock run on (alarms due meanwhile fire), then does a step. */
	public static void advance(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		// This step handles the services started or stopped by the alarms that just fired.
		step();
	}

	/** One round: main-looper tasks due now, service starts and stops, then the looper again. */
	public static void step() {
		idle();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = app.getNextStartedService()) != null;) {
			ComponentName cn = resolve(intent);
			// Counted again before each entry, because a service started earlier in this loop may
			// have bound in its onCreate or onStartCommand.
			countNewBinds(); // a start may have bound meanwhile
			Integer b = cn == null ? null : pendingBinds.get(cn);
			// Example: one bind and one start of the same component give two entries and a pending
			// count of 1; the first entry lowers the count to 0 and the second starts the service.
			if (b != null && b > 0) { // this entry is a bindService call, not a start
				pendingBinds.put(cn, b - 1);
			} else if (cn != null) {
				startService(cn, intent);
			}
		}
		for (Intent intent; (intent = app.getNextStoppedService()) != null;) {
			ComponentName cn = resolve(intent);
			// Only services this host started are destroyed; stopping a bound-only or unknown
			// service does nothing here.
			ServiceController<? extends Service> c = cn == null ? null : started.remove(cn);
			if (c != null) {
				destroy(c);
			}
		}
		idle();
	}

	/** Stops every service the host started (as when the app's process ends). */
	public static void stopAll() {
		// Iterates over a copy and clears the map afterwards, so it is always left empty.
		for (ServiceController<? extends Service> c : new ArrayList<>(started.values())) {
			destroy(c);
		}
		started.clear();
		idle();
	}

	/** The running instance of a started or bound service, or null. */
	public static <T extends Service> T service(Class<T> cls) {
		for (ServiceController<? extends Service> c : started.values()) {
			// Started instances are found before bound ones of the same class.
			if (cls.isInstance(c.get())) {
				return cls.cast(c.get());
			}
		}
		for (Object record : records().values()) {
			Object s = field(record, "service");
			if (cls.isInstance(s)) {
				return cls.cast(s);
			}
		}
		return null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void startService(ComponentName cn, Intent intent) {
		ServiceController<? extends Service> c = started.get(cn);
		if (c == null) {
			try {
				Class<? extends Service> cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
				c = Robolectric.buildService(cls, intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			started.put(cn, c);
		}
		// Every start, first or not, gets onStartCommand with flags 0, this start's intent and the
		// next start id.
		c.withIntent(intent).startCommand(0, ++startId);
	}

	private static void destroy(ServiceController<? extends Service> c) {
		// Taken before destroy, so the connections this service bound can still be matched to it
		// by identity afterwards.
		Service s = c.get();
		c.destroy();
		// Android unbinds the connections a destroyed service left bound.
		for (Object record : records().values()) {
			@SuppressWarnings("unchecked")
			Set<ServiceConnection> conns = (Set<ServiceConnection>) field(record, "connections");
			// Copied, since unbindService can change this set during the loop.
			for (ServiceConnection conn : new ArrayList<>(conns)) {
				if (boundBy(conn, s)) {
					RuntimeEnvironment.getApplication().unbindService(conn);
				}
			}
		}
	}

	private static boolean boundBy(ServiceConnection conn, Service s) {
		for (Field f : conn.getClass().getDeclaredFields()) {
			// A ServiceConnection written as an inner or anonymous class keeps its enclosing
			// instance in a synthetic this$ field; the connection belongs to the service when that
			// instance is the very service. Only the first such field is checked, and other
			// connections are never unbound here.
			if (f.getName().startsWith("this$")) {
				f.setAccessible(true);
				try {
					return f.get(conn) == s;
				} catch (IllegalAccessException e) {
					return false;
				}
			}
		}
		return false;
	}

	private static ComponentName resolve(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		// Implicit intents are resolved through the manifest; the result is null when no service
		// matches, and the caller then skips the entry.
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		return ri == null ? null : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
	}

	/**
	 * Robolectric lists each bindService call among the started services too: counts, per
	 * component, the binds not yet matched with their entry there.
	 */
	private static void countNewBinds() {
		for (Map.Entry<ComponentName, Object> e : records().entrySet()) {
			@SuppressWarnings("unchecked")
			Set<ServiceConnection> conns = (Set<ServiceConnection>) field(e.getValue(), "connections");
			for (ServiceConnection conn : conns) {
				// add returns true only the first time a connection is seen, so each bind is
				// counted once however often step runs.
				if (seenBinds.add(conn)) {
					pendingBinds.merge(e.getKey(), 1, Integer::sum);
				}
			}
		}
	}

	/** Robolectric's real bound services, by component. */
	@SuppressWarnings("unchecked")
	private static Map<ComponentName, Object> records() {
		ShadowInstrumentation si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		// Copied, so callers can unbind while they iterate without touching Robolectric's own map.
		return new HashMap<>((Map<ComponentName, Object>) field(field(si, "realBoundServices"), "records"));
	}

	private static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only at the object's own class, not its superclasses, so a
			// field that moved up the hierarchy ends in the exception below.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Robolectric internals changed: " + name, e);
		}
	}
}
