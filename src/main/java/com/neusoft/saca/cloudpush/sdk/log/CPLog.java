/*
 * Thin static wrapper over android.util.Log with one method per level, giving the SDK one place to
 * change or silence logging.
 */
package com.neusoft.saca.cloudpush.sdk.log;

import android.util.Log;

/**
 * The push SDK's log: every entry goes to android.util.Log under the caller's tag.
 */
public class CPLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
