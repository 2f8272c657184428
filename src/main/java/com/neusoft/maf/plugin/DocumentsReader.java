package com.neusoft.maf.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONException;

public class DocumentsReader extends CordovaPlugin {

	private static final String MIME_TYPE_PDF = "application/pdf";
	private static final String MIME_TYPE_DOC = "application/msword";
	private static final String MIME_TYPE_XLS = "application/vnd.ms-excel";

	private static final String MARKET_ADDRESS = "market://details?id=com.olivephone.edit";
	private static final String READER_APK_ADDRESS = "http://www.dwz.cn/a0ZEA";

	private static final String SHOW_PDF = "showPDF";
	private static final String SHOW_DOC = "showDOC";
	private static final String SHOW_XLS = "showExcel";

	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		// The path is read before the action is checked, so even an unknown action throws
		// JSONException when argument 0 is missing.
		String filePath = args.getString(0);
		if (filePath.startsWith("file://")) {
			filePath = filePath.substring("file://".length());
		}
		if (SHOW_PDF.equals(action)) {
			showMimeReader(filePath, MIME_TYPE_PDF);
		} else if (SHOW_DOC.equals(action)) {
			showMimeReader(filePath, MIME_TYPE_DOC);
		} else if (SHOW_XLS.equals(action)) {
			showMimeReader(filePath, MIME_TYPE_XLS);
		} else {
			return false;
		}

		return true;
	}

	private void showMimeReader(String filePath, String mime) {
		Context context = cordova.getActivity();
		if (this.canDisplayMimeType(context, mime)) {
			this.startActivity(filePath, mime);
		} else {
			showHint();
		}
	}

	private void showHint() {
		final Runnable runnable = new Runnable() {
			public void run() {
				AlertDialog.Builder dlg = new AlertDialog.Builder(cordova.getActivity());
				// Dialog title, message and button texts are string resources resolved by name
				// through ResourceUtil.
				dlg.setMessage(ResourceUtil.getStringIDByName(cordova.getActivity(), "reader_content"));
				dlg.setTitle(ResourceUtil.getStringIDByName(cordova.getActivity(), "reader_title"));
				dlg.setCancelable(true);
				dlg.setPositiveButton(ResourceUtil.getStringIDByName(cordova.getActivity(), "reader_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(MARKET_ADDRESS);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// When no activity handles the market URI, the web download link is opened
						// instead.
						if (cordova.getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
							cordova.getActivity().startActivity(intent);
						} else {
							uri = Uri.parse(READER_APK_ADDRESS);
							Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
							cordova.getActivity().startActivity(intent1);
						}
					}
				});
				dlg.setNegativeButton(ResourceUtil.getStringIDByName(cordova.getActivity(), "reader_cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();

					}
				});

				dlg.create();
				dlg.show();
			}
		};

		// The dialog is built and shown on the UI thread because execute is not guaranteed to run
		// there.
		cordova.getActivity().runOnUiThread(runnable);
	}

	private void startActivity(String filePath, String mime) {
		Intent intent = new Intent();
		// NEW_TASK launches the viewer in its own task rather than on top of the plugin's activity
		// stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		File file = new File(filePath);
		intent.setDataAndType(Uri.fromFile(file), mime);
		cordova.getActivity().startActivity(intent);
	}

	private boolean canDisplayMimeType(Context context, String mimeType) {
		PackageManager packageManager = context.getPackageManager();
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		// The probe carries a type but no data, so it matches any activity registered to VIEW that
		// MIME type, whatever the file's location.
		testIntent.setType(mimeType);
		if (packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			return true;
		} else {
			return false;
		}
	}

}
