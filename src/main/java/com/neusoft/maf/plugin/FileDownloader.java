/*
 * Downloads a file over HTTP into the "download" folder on external storage, shows its progress,
 * and opens the result with the package installer when it ends in apk. execute handles four
 * actions. "update" moves to the UI thread, builds a ProgressDialog and starts a DownFileTask.
 * That task's background loop sends JSON reports through publishProgress to onProgressUpdate on
 * the UI thread, which updates either the dialog or, once the user moves the download to the
 * background, an ongoing notification. The dialog, notification manager and task are fields shared
 * by the task, the dialog buttons and cancelDownload, so configureDialog must run before the task
 * starts and showNotification before updateNotification.
 */
package com.neusoft.maf.plugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloader extends CordovaPlugin {
	private final String TAG = FileDownloader.class.getName();
	private final String CANCEL_DOWNDLOAD_FILE = "cancelDownload";
	private final String INSTALL_APK = "installApk";
	private final String UPDATE = "update";
	private final String GET_UPDATE_URL = "getUpdateUrl";

	/**
	 * The number of notification refreshes per download; downloadFromNetwork divides the content
	 * length by it to get BLOCK_SIZE.
	 */
	private int BLOCK_COUNT = 15;
	/**
	 * Set by downloadFromNetwork before the read loop; the notification is refreshed only after
	 * more than this many new bytes. Example: a 3,000,000 byte file gives 3,000,000 / 15 =
	 * 200,000.
	 */
	private long BLOCK_SIZE;
	/**
	 * In milliseconds; used for both the connect timeout and the socket read timeout.
	 */
	private int DEFAULT_TIMEOUT = 10000;

	private final String APK_EXTENSION = "apk";

	private Context applicationContext;
	private ProgressDialog progressDialog;
	private NotificationManager mNotificationManager;
	private android.app.Notification noti;
	/**
	 * The single download in flight; updateApp starts a new one only when this is null or
	 * finished, and cancelDownload and the background button read its status.
	 */
	DownFileTask task;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean actionResult = true;
		// Filled lazily on the first call; getUpdateUrl and every ResourceUtil lookup depend on
		// it, so each action must come through here first.
		if (applicationContext == null) {
			applicationContext = this.cordova.getActivity()
					.getApplicationContext();
		}
		
		if (GET_UPDATE_URL.equals(action)) {
			// The meta-data value, which is null when absent, is passed straight to success.
			callbackContext.success(getUpdateUrl());
		} else if (CANCEL_DOWNDLOAD_FILE.equals(action)) {
			cancelDownload();
		} else if (INSTALL_APK.equals(action)) {
			String dirName = args.getString(0);
			String fileName = args.getString(1);
			// An empty directory falls back to the external storage root; fileName gets no such
			// default.
			if (dirName == null || dirName.equals("")) {
				dirName = Environment.getExternalStorageDirectory().getPath();
			}
			installApk(dirName, fileName);
			// Success is sent as soon as the installer activity is started, or right away when the
			// name is not an apk.
			callbackContext.success();
		} else if (UPDATE.equals(action)) {
			final String downFileURL = args.getString(0);
			// the dialog and the task belong to the UI thread, not to the bridge's
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					updateApp(downFileURL);
				}
			});
		} else {
			// Returning false tells Cordova that the action is unknown.
			actionResult = false;
		}
		return actionResult;
	}
	
	private void updateApp(String downFileURL) {
		// A second "update" while a task is pending or running is ignored without any reply or
		// dialog.
		if (task == null || (task != null && task.getStatus() == AsyncTask.Status.FINISHED)) {
			// The name is the text after the last slash, so a URL ending in /app/v2.apk gives
			// "v2.apk"; a URL with no slash keeps the whole string, because lastIndexOf returns
			// -1.
			String fileName = downFileURL.substring(downFileURL.lastIndexOf("/") + 1);
			Params param = new Params();
			param.url = downFileURL;								//下载地址
			param.dirName = Environment.getExternalStorageDirectory().getPath() + "/download"; 				//download目录
			param.fileName = fileName;						        //下载后命名的文件名
			param.timeout = DEFAULT_TIMEOUT;

			// The dialog must exist before the task starts, because onProgressUpdate and
			// hideDialogOrNotification read progressDialog directly.
			configureDialog(fileName);
			task = new DownFileTask();
			task.execute(param);
		}
	}

	/**
	 * Reads the UPDATE_URL entry from the application's manifest meta-data; returns null when the
	 * package lookup fails, when there is no meta-data, or when the key is missing.
	 */
	private String getUpdateUrl() {
		Log.d("VersionUpdate", "------start to getUpdateUrl!!!");
		String updateUrl = null;
		try {
			ApplicationInfo appInfo = applicationContext.getPackageManager()
					.getApplicationInfo(applicationContext.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = null;
			if (appInfo != null) {
				bundle = appInfo.metaData;
			}
			if (bundle != null) {
				updateUrl = bundle.getString("UPDATE_URL");
				Log.d("VersionUpdate", "appKey is " + updateUrl);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return updateUrl;
	}

	/**
	 * One download request handed to DownFileTask; timeout is in milliseconds.
	 */
	static class Params {
		int timeout;
		public String url;
		public String dirName;
		public String fileName;
	}

	/**
	 * The dialog's scale is 0 to 100, so percentReaded can be set on it as is. The first button
	 * cancels the download. The second button only dismisses the dialog, and while the task still
	 * runs it starts the notification; from then on onProgressUpdate reports there, because the
	 * dialog is no longer showing.
	 */
	private void configureDialog(final String fileName) {
		progressDialog = new ProgressDialog(
				cordova.getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(ResourceUtil.getText(applicationContext,
				"downloader_message"));
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		// Back cannot close the dialog, so it leaves only through its buttons or
		// hideDialogOrNotification.
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.setButton(
				ResourceUtil.getText(applicationContext,
						"downloader_canceldownload"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelDownload();
					}
				});
		progressDialog.setButton2(
				ResourceUtil.getText(applicationContext,
						"downloader_backgroundownload"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						progressDialog.dismiss();
						// task is set right after configureDialog returns, so it is non-null by
						// the time a button can be clicked.
						if (task.getStatus() != AsyncTask.Status.FINISHED) {
							showNotification(fileName);
						}
					}
				});

		progressDialog.show();
	}

	/**
	 * The layout's resource ID also serves as the notification ID, so updateNotification and both
	 * cancel calls address the same notification. Tapping it brings back the app's launch activity
	 * as single top.
	 */
	private void showNotification(String fileName) {
		Context context = this.cordova.getActivity()
				.getApplicationContext();
		String title = ResourceUtil.getText(context, "downloader_progress_title") + " "
				+ fileName;

		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		noti = new android.app.Notification(
				android.R.drawable.stat_sys_download_done, title,
				System.currentTimeMillis());
		// An ongoing notification cannot be swiped away; only the cancel calls remove it.
		noti.flags |= android.app.Notification.FLAG_ONGOING_EVENT;
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				ResourceUtil
						.getLayoutIDByName(context, "custom_notification_layout"));
		rv.setTextViewText(
				ResourceUtil.getViewIDByName(context, "downloader_title"),
				title);
		noti.contentView = rv;
		PackageManager packageManager = context.getPackageManager();
		Intent notificationIntent = packageManager
				.getLaunchIntentForPackage(context.getPackageName());
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		noti.contentIntent = contentIntent;
		// Posted at 0 right away, so the notification appears before the first BLOCK_SIZE
		// threshold is crossed.
		updateNotification(0);
	}

	/**
	 * Changes the stored contentView and posts the same noti under the same ID again, which
	 * replaces the previous one; needs showNotification to have run first.
	 */
	private void updateNotification(int progress) {
		noti.contentView.setProgressBar(
				ResourceUtil.getViewIDByName(applicationContext, "downloader_progressbar"),
				100, progress, false);
		mNotificationManager.notify(ResourceUtil.getLayoutIDByName(
				applicationContext, "custom_notification_layout"), noti);

	}

	/**
	 * Runs the download off the UI thread: Params in, JSONObject progress reports out, Boolean
	 * success as the result.
	 */
	class DownFileTask extends AsyncTask<Params, JSONObject, Boolean> {

		@Override
		protected Boolean doInBackground(Params... params) {
			Params param = params[0];
			boolean isSuccess = false;
			try {
				// A JSONException thrown while building a report ends the download with a false
				// result.
				isSuccess = downloadFile(param);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return isSuccess;
		}

		/**
		 * The byte count at the last notification refresh; it starts at 0 because updateApp
		 * creates a new task for each download.
		 */
		private long lastSize;

		@Override
		protected void onPostExecute(Boolean result) {
			hideDialogOrNotification(); // after the progress updates that were published before
		}

		/**
		 * Runs on the UI thread for each publishProgress. A report with "message" is an error:
		 * hide both views and show a toast. Otherwise it is progress. Example: with BLOCK_SIZE
		 * 200,000 and lastSize 0, a report at 210,000 bytes refreshes the notification and sets
		 * lastSize to 210,000, so the next refresh comes only after 410,000 bytes.
		 */
		protected void onProgressUpdate(JSONObject... values) {
			JSONObject result;
			result = values[0];
			try {
				if (result.has("message")) {
					hideDialogOrNotification();
					Toast.makeText(applicationContext, result.getString("message"), Toast.LENGTH_LONG).show();
				} else {
					// Keys come from formatDonwloadStatus and must match what informProgress puts:
					// "progress" and "totalreaded".
					int progress = result.getInt(formatDonwloadStatus(DonwloadStatus.PROGRESS));
					if (progressDialog.isShowing()) {
						progressDialog.setProgress(progress);
					} else {
						long currentSize = result.getLong(formatDonwloadStatus(DonwloadStatus.TotalReaded));
						// When the length is unknown, BLOCK_SIZE is Long.MAX_VALUE, so this is
						// never true and the notification stays at 0.
						if (currentSize - lastSize > BLOCK_SIZE) {					                                              
							lastSize = currentSize;
							updateNotification(progress);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Creates the target directory if needed and deletes any earlier file of the same name
		 * before fetching.
		 */
		private boolean downloadFile(Params param) throws JSONException {
			String fileURL = param.url;
			String fileDir = param.dirName;
			String fileName = param.fileName;
			int timeout = param.timeout;
			Log.d(TAG, "Downloading " + fileURL + " into " + fileDir + "/"
					+ fileName);

			File dir = new File(fileDir); 
			if (dir.exists() == false) {
				Log.d(TAG, "directory " + fileDir + " created");
				dir.mkdirs();
			}
			File saveFile = new File(fileDir, fileName);
			if (saveFile.exists()) {
				saveFile.delete();
			}
			return downloadFromNetwork(fileURL, fileDir, fileName, timeout,
					saveFile);
		}

		private boolean downloadFromNetwork(String fileURL, String fileDir,
				String fileName, int timeout, File saveFile)
				throws JSONException {
			boolean success = false;
			HttpResponse response;
			// Starts at 400, so errors thrown before any response still carry a code.
			int statusCode = 400;
			HttpGet get = null;
			InputStream input = null;
			FileOutputStream output = null;
			try {
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams
						.setConnectionTimeout(httpParameters, timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, timeout);
				HttpClient client = new DefaultHttpClient(httpParameters);
				get = new HttpGet(fileURL);
				response = client.execute(get);
				statusCode = response.getStatusLine().getStatusCode();
				// A 304 is handled like a 200, and its body, if any, is written out.
				if (statusCode == 200 || statusCode == 304) {
					HttpEntity entity = response.getEntity();
					long totalSize = entity.getContentLength();
					BLOCK_SIZE = totalSize > 0 ? totalSize / BLOCK_COUNT : Long.MAX_VALUE; // length unknown (-1): no percentage to show

					input = entity.getContent();
					// Each 10 KB read produces one progress report.
					byte[] buffer = new byte[1024 * 10];
					long totalReaded = 0;
					int readed = 0;
					int percentReaded = 0;
					output = new FileOutputStream(saveFile);
					if (input != null) {
						// The loop stops at end of stream, or as soon as cancelDownload has marked
						// the task cancelled.
						while ((readed = input.read(buffer)) > 0
								&& !isCancelled()) {
							output.write(buffer, 0, readed);
							totalReaded += readed;
							// Example: 1,500,000 of 3,000,000 bytes gives 50. The product is
							// computed in long, so large files don't overflow. An unknown length
							// always reports 0.
							percentReaded = totalSize > 0 ? (int) (totalReaded * 100 / totalSize) : 0;
							informProgress(totalReaded, totalSize,
									percentReaded, fileDir, fileName, 0);
						}
					}
					output.flush();
					if (output != null) {
						output.close();
					}
					if (isCancelled() == false) {
						Log.d(TAG, "Downloading success!");
						informProgress(totalReaded, totalSize,
								percentReaded, fileDir, fileName, 1);
						// The install is started here, inside the background work and before
						// onPostExecute runs; success becomes true only after that.
						installDownloadFile(fileDir, fileName);
						success = true;
					} else {
						Log.d(TAG, "Downloading canceled!");
						// A cancelled download leaves no partial file behind.
						saveFile.delete();
						get.abort(); // drop the connection: closing the stream would read the rest of the file
					}
				} else {
					Log.e(TAG, "Downloading fialture, the HttpStatusCode is: "
							+ statusCode);
					// A non-success status becomes a message report, which onProgressUpdate shows
					// as a toast; the result stays false.
					informProgress(
							statusCode,
							ResourceUtil.getText(applicationContext,
									"downloader_exception"));
				}
			} catch (MalformedURLException | IllegalArgumentException e) {
				informProgress(
						statusCode,
						ResourceUtil.getText(applicationContext,
								"downloader_malformedURL"));
				Log.e(TAG, e.getMessage());
			} catch (SocketTimeoutException e) {
				informProgress(
						statusCode,
						ResourceUtil.getText(applicationContext,
								"downloader_timeout"));
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				informProgress(
						statusCode,
						ResourceUtil.getText(applicationContext,
								"downloader_exception"));
				Log.e(TAG, e.getMessage());
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					// already read or failed: nothing left to keep
				}
				// Runs on every path, including success, where installDownloadFile has already
				// hidden them; the isShowing check keeps the second pass from doing anything to
				// the dialog.
				hideDialogOrNotification();
			}
			return success;
		}

		/**
		 * Error report with keys "message" and "httpstatuscode"; onProgressUpdate tells errors
		 * from progress by whether "message" is present.
		 */
		private void informProgress(int statusCode, String message)
				throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put(formatDonwloadStatus(DonwloadStatus.MESSAGE), message);
			obj.put(formatDonwloadStatus(DonwloadStatus.HttpStatusCode),
					statusCode);
			this.publishProgress(obj);
		}

		/**
		 * Puts only "progress" and "totalreaded" in the report.
		 */
		private void informProgress(long currentSize, long totalSize,
				int percentReaded, String fileDir, String fileName, int statusCode)
				throws JSONException {

			JSONObject obj = new JSONObject();
			obj.put(formatDonwloadStatus(DonwloadStatus.PROGRESS),
					percentReaded);
			obj.put(formatDonwloadStatus(DonwloadStatus.TotalReaded),
					currentSize);
			this.publishProgress(obj);

		}
	}

	private void installDownloadFile(String fileDir, String fileName) {
		hideDialogOrNotification();
		installApk(fileDir, fileName);
	}

	/**
	 * Clears both the notification and the dialog, whichever one is active; needs configureDialog
	 * to have run, since progressDialog is read directly.
	 */
	private void hideDialogOrNotification() {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(ResourceUtil.getLayoutIDByName(
					applicationContext, "custom_notification_layout"));
		}
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * formatDonwloadStatus turns these names into JSON keys; this file uses PROGRESS, MESSAGE,
	 * HttpStatusCode and TotalReaded.
	 */
	private enum DonwloadStatus {
		STATUS, 
		TOTAL,

		FILE,
		DIR,
		PROGRESS,
		MESSAGE,
		HttpStatusCode,
		TotalReaded,
	}

	private String formatDonwloadStatus(DonwloadStatus status) {
		// Example: TotalReaded becomes "totalreaded".
		return status.toString().toLowerCase(Locale.getDefault());
	}

	
	/**
	 * Starts the package installer only when the text after the last dot is "apk" in any case;
	 * other files are ignored without notice, and a name with no dot uses the whole name as its
	 * extension.
	 */
	public synchronized void installApk(String fileDir, String fileName) {
		String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
		if (APK_EXTENSION.equals(extension.toLowerCase(Locale.getDefault()))) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(fileDir, fileName)),
					"application/vnd.android.package-archive");
			cordova.getActivity().startActivity(intent);
		}
	}

	
	/**
	 * Cancelling makes the read loop exit and delete the partial file. Then it hides the dialog if
	 * it is visible, or else the notification. Called both from JavaScript and from the dialog's
	 * cancel button.
	 */
	public synchronized void cancelDownload() {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		} else if (mNotificationManager != null) {
			mNotificationManager.cancel(ResourceUtil.getLayoutIDByName(
					applicationContext, "custom_notification_layout"));
		}
	}
}
