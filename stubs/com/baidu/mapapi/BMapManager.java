// Stand-in for the Baidu map SDK's BMapManager (not served by any registry). init(key, listener)
// is the SDK's licence check: no key is made for this build, so the stand-in refuses every key,
// returns false and reports permission error 300 (key check failed) to the listener, if any.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	/** the SDK's permission error code for a key that failed the check */
	public static final int E_PERMISSION_KEY_FAILED = 300;

	private final Context context;
	private boolean started;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(String strKey, MKGeneralListener listener) {
		if (listener != null) {
			listener.onGetPermissionState(E_PERMISSION_KEY_FAILED);
		}
		return false;
	}

	public boolean start() {
		started = true;
		return true;
	}

	public boolean stop() {
		started = false;
		return true;
	}

	public void destroy() {
		started = false;
	}
}
