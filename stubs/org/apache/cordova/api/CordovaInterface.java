// Stand-in for Cordova 2.x's org.apache.cordova.api.CordovaInterface (not served by any registry):
// what a plugin may ask of the activity that hosts it.
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

/**
 * Cordova's interface also declares setActivityResultCallback and onMessage.
 */
public interface CordovaInterface {

	/** Starts an activity whose result goes to {@code command}'s onActivityResult. */
	void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

	Activity getActivity();

	/** Threads for plugin work that must not run on the UI thread. */
	ExecutorService getThreadPool();
}
