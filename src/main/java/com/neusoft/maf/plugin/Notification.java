/*
 * Shows two modal dialogs on request from JavaScript: a spinner and a horizontal progress bar from
 * 0 to 100. execute reads the arguments on the bridge thread and calls methods that post Runnables
 * to the UI thread, where the dialog fields are read and replaced. runOnUiThread runs posts in
 * order, so a hide or set call made after a show acts on the dialog that show created. Each action
 * replies success at once, before the dialog actually changes.
 */
package com.neusoft.maf.plugin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Notification extends CordovaPlugin {
	private static final String SHOW_LOADING = "showLoading";
	private static final String HIDE_LOADING = "hideLoading";

	private static final String SHOW_PROGRESS = "showProgress";
	private static final String SET_PROGRESS_VALUE = "setProgressValue";
	private static final String HIDE_PROGRESS = "hideProgress";

	// dialogs
	private ProgressDialog spinnerDialog = null;
	/**
	 * A separate field from spinnerDialog, so both dialogs can be on screen together and each is
	 * replaced on its own.
	 */
	private ProgressDialog progressDialog = null;

	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean actionResult = true;
		if(SHOW_LOADING.equals(action)){
			String title = null;
			// The title is optional and stays null for a JSON null; the message is required, and
			// getString throws a JSONException when it is absent.
			if(!args.isNull(0)){
                    title = args.getString(0);
			}
			String message = args.getString(1);
			this.showLoading(title, message);
		}else if(HIDE_LOADING.equals(action)){
			this.hideLoading();
		}else if(SHOW_PROGRESS.equals(action)){
			String title = args.getString(0);
			String message = args.getString(1);
			this.showProgress(title, message);
		}else if(SET_PROGRESS_VALUE.equals(action)){
			int value = args.getInt(0);
			this.setProgressValue(value);
		}else if(HIDE_PROGRESS.equals(action)){
			this.hideProgress();
		}else{
			actionResult = false;
		}
		
		// Success is sent once the work is queued, not once the UI has changed.
		if(actionResult){
			callbackContext.success();
		}
		return actionResult;
	}
	
	/**
	 * Dismisses any earlier spinner first, so only one is ever tracked, then shows an
	 * indeterminate spinner that the user cannot cancel; the Back key goes to onKeyListener.
	 */
	public synchronized void showLoading(final String title, final String message){
		final CordovaInterface cordova = this.cordova;
		Runnable runnable = new Runnable(){
			public void run(){
				if(spinnerDialog != null){
					spinnerDialog.dismiss();
					spinnerDialog = null;
				}
				//Create a new loading dialog
				spinnerDialog = ProgressDialog.show(cordova.getActivity(), title, message,true, false);
				spinnerDialog.setCancelable(false);
				
				spinnerDialog.setOnKeyListener(onKeyListener);
			}
		};
		this.cordova.getActivity().runOnUiThread(runnable);
	}
	
	/**
	 * Does nothing when no spinner is showing.
	 */
	public synchronized void hideLoading(){
		// after the dialog that showLoading's runnable creates on the UI thread
		this.cordova.getActivity().runOnUiThread(new Runnable(){
			public void run(){
				//Loading Dialog Exists
				if(spinnerDialog != null){
					spinnerDialog.dismiss();
					spinnerDialog = null;
				}
			}
		});
	}

	
	/**
	 * Replaces any existing progress dialog with a new one at 0 of 100, so the values passed to
	 * setProgressValue are on that scale. The later setCancelable(false) is the one that takes
	 * effect.
	 */
	public synchronized void showProgress(final String title, final String message) {
		final CordovaInterface cordova = this.cordova;
		final Notification notificationPlugin = this;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Writes the same field that the null check above reads.
				notificationPlugin.progressDialog = new ProgressDialog(cordova.getActivity());
				notificationPlugin.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				notificationPlugin.progressDialog.setTitle(title);
				notificationPlugin.progressDialog.setMessage(message);
				notificationPlugin.progressDialog.setCancelable(true);
				notificationPlugin.progressDialog.setMax(100);
				notificationPlugin.progressDialog.setProgress(0);
				notificationPlugin.progressDialog.setCancelable(false);
				notificationPlugin.progressDialog.show();

			}
		};
		this.cordova.getActivity().runOnUiThread(runnable);
	}

	/**
	 * Does nothing when no progress dialog is open.
	 */
	public synchronized void setProgressValue(final int value) {
		// after the dialog that showProgress's runnable creates on the UI thread
		this.cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.setProgress(value);
				}
			}
		});
	}

	public synchronized void hideProgress() {
		this.cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * Dismisses the spinner when Back is pressed down, and returns false so the event is not
	 * consumed. spinnerDialog keeps pointing at the dismissed dialog until the next show or hide.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				spinnerDialog.dismiss();
			}
			return false;
		}
	};

}
