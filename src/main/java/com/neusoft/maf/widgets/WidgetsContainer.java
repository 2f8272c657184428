/*
 * Installs, launches, deletes and checks widgets kept under the app's files/widgets folder, as a
 * Cordova plugin whose execute method dispatches four actions. Install and delete run on Cordova's
 * thread pool and unpack a zip or remove a folder. Failures are reported through the
 * CallbackContext, and successes by running JavaScript in the web view. Native widgets are APKs
 * handed to the system installer or uninstaller, with one BroadcastReceiver per widget id waiting
 * for the package-added or package-removed broadcast before the web side is told. Those receivers
 * are tracked in activeReceivers and activeReceiversID and unregistered on completion, on a repeat
 * request for the same id, and on onDestroy or onReset.
 */
package com.neusoft.maf.widgets;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * 插件容器类
 */
public class WidgetsContainer extends CordovaPlugin { 
	private static final String TAG = "WidgetsContainer";
	
	/**
	 * These are the action names the JavaScript side passes to execute; any other action makes
	 * execute return false.
	 */
	private static final String INSTALL_WIDGET = "installWidget";
	private static final String LAUNCH_WIDGET = "launchWidget";
	private static final String DELETE_WIDGET = "deleteWidget";
	private static final String IS_INSTALLED = "isInstalled";
	
	/**
	 * dir is the app's internal files directory and widgetsDir its widgets subfolder. Both are set
	 * lazily on the first execute call, so every other method relies on execute having run first.
	 */
	private File dir;
	private File widgetsDir;
	
	/**
	 * activeReceivers is static and maps a widget id to its pending receiver; activeReceiversID
	 * keeps the ids in registration order so removeReceivers can walk them. removeReceiver updates
	 * both together.
	 */
	private ArrayList<String> activeReceiversID = new ArrayList<String>();
	private static HashMap<String, BroadcastReceiver> activeReceivers = new HashMap<String, BroadcastReceiver>();

	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		if(dir == null){
			this.dir = this.cordova.getActivity().getApplicationContext().getFilesDir();
			this.widgetsDir = new File(this.dir + "/widgets");
		}
		
		if (action.equals(INSTALL_WIDGET)) {
			// getString throws JSONException when an argument is missing, and execute declares
			// that exception, so it propagates out of execute.
			final String zipUrl = args.getString(0);
			final String id = args.getString(1);
			// An empty path or id fails here, before any background work starts.
			if(zipUrl.isEmpty() || id.isEmpty()){
				callbackContext.error("invalid params");
				return false;
			}
			
			installWidget(zipUrl, id, callbackContext);
			
		} else if (action.equals(LAUNCH_WIDGET)) {
			JSONObject launchParams = args.getJSONObject(0);
			if(launchParams == null){
				callbackContext.error("invalid launchParams");
				return false;
			}
			launchWidget(launchParams, callbackContext);
			
		} else if (action.equals(DELETE_WIDGET)) {
			final String id = args.getString(0);
			// isNative decides whether deletion must wait for the system to uninstall the package.
			final boolean isNative = args.getBoolean(1);
			if(id.isEmpty()){
				callbackContext.error("invalid id");
				return false;
			}
			deleteWidget(id, isNative, callbackContext);
		} else if (action.equals(IS_INSTALLED)) {
			final String id = args.getString(0);
			if(id.isEmpty()){
				callbackContext.error("invalid id");
				return false;
			}
			// isInstalled answers synchronously with a boolean result, unlike install and delete,
			// which report later from the thread pool.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isInstalled(id)));
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks whether an Android package named id exists; NameNotFoundException is the
	 * not-installed case and leaves result false.
	 */
	private boolean isInstalled(String id) {
		boolean result = false;
		PackageManager pm = this.cordova.getActivity().getPackageManager();
		try {
			if(pm.getPackageInfo(id, 0) != null)
				result = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Runs off the bridge thread on Cordova's pool. In order: check the zip exists, recreate
	 * widgets/<id>, unpack, delete the zip, and parse config.xml. It then either tells the web
	 * side directly or, for a native widget, stages the APK and starts the system installer.
	 */
	private void installWidget(final String zipUrl, final String id, final CallbackContext callbackContext) {
		final WidgetsContainer that = this;
		this.cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				File widgetZip = new File(zipUrl);
				if(!widgetZip.exists()){
					callbackContext.error("installWidget: " + zipUrl + " does not exist!!");
				}
				else{
					if(!widgetsDir.exists()){
						widgetsDir.mkdir();
					}
					
					// The id comes from JavaScript, so the canonical-path check refuses values
					// such as ../x, which resolve to files/x and not to a path under widgets/.
					File destFile = new File(widgetsDir + File.separator + id);
					if(!isInsideWidgetsDir(destFile)){
						callbackContext.error("invalid id");
						return;
					}
					// Any earlier install with the same id is removed first so old files cannot
					// mix with the new ones.
					if(destFile.exists()){
						deleteFileRecursive(destFile);
					}
					// mkdir needs no parent creation here, because widgetsDir was ensured above.
					destFile.mkdir();
					
					if(!decompress(widgetZip, destFile, callbackContext))
						return; // the error is reported; the archive stays for another try

					// The zip is deleted only after a successful unpack.
					widgetZip.delete();

					JSONObject config = parseConfig(destFile, callbackContext);
					if(config == null)
						callbackContext.error("the widget config parsed is null");
					else{
						Log.i(TAG, "installWidget--widget config is " + config.toString());
						boolean isNative;
						try {
							// preferences.isNative is required; without it the install stops with
							// an error, although the files stay unpacked.
							JSONObject preferences = config.getJSONObject("preferences");
							isNative = preferences.getBoolean("isNative");
						} catch (JSONException e1) {
							callbackContext.error("JSONException error - can not parse isNative");
							e1.printStackTrace();
							return;
						}

						// The full parsed config goes to the web side's updateWidgetStatus. For a
						// native widget it is sent only once the package is actually installed.
						final String jsStr = "cordova.require('maf/widgetsContainer').updateWidgetStatus(" + config.toString() + ");";
						if(!isNative)
							that.webView.sendJavascript(jsStr);
						else{
							// A native widget's zip must contain <id>.apk at its top level; for
							// example, id demo needs widgets/demo/demo.apk.
							String apkFileStr = widgetsDir + File.separator + id + File.separator + id + ".apk";
							Log.i(TAG, "installWidget: native widget, apk file is " + apkFileStr);
							
							File apkFile = new File(apkFileStr);
							if(!apkFile.exists() || !apkFile.isFile()){
								callbackContext.error("This is a native app, but there is no apk file " + apkFileStr);
							}
							else{
								// 将apk复制到外部存储中本应用的数据目录下，再交给系统安装
								String newApkFileString = Environment.getExternalStorageDirectory().getPath()
										+ "/Android/data/"+that.cordova.getActivity().getPackageName()+"/"+id+".apk";
								final File newApkFile = new File(newApkFileString);
								// mkdirs creates the app's external data folder if it does not
								// exist yet.
								newApkFile.getParentFile().mkdirs();
								InputStream inStream = null;
								FileOutputStream fs = null;
					    		try {
									inStream = new FileInputStream(apkFile); 
									fs = new FileOutputStream(newApkFile); 
									byte[] buffer =new byte[1024];
									int length;
									// Copies in 1024-byte chunks until read reports no more bytes.
									// The finally block closes both streams again, which has no
									// effect on streams that are already closed.
									while ( (length = inStream.read(buffer)) > 0) 
										fs.write(buffer,0,length); 
									fs.flush();
									fs.close(); 
									inStream.close();
								} catch (FileNotFoundException e) {
									callbackContext.error("installWidget - FileNotFoundException");
									e.printStackTrace();
									return;
								} catch (IOException e) {
									callbackContext.error("installWidget - IOException");
									e.printStackTrace();
									return;
								} finally {
									try {
										if(fs != null)
											fs.close();
										if(inStream != null)
											inStream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
					    		
								// Package broadcasts carry a package: URI, so the filter needs the
								// package data scheme or no event matches.
								IntentFilter filter = new IntentFilter();
							    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
							    filter.addDataScheme("package");     
							    BroadcastReceiver receiverAdded = new BroadcastReceiver() { 
							        @Override 
							        public void onReceive(Context context, Intent intent) {
							        	// The data string looks like package:demo, and
							        	// substring(8) drops the eight characters of package: to
							        	// leave the name. The name is compared with id because the
							        	// receiver also sees other apps being installed.
							        	String packageName = intent.getDataString().substring(8);
							        	if(packageName.equals(id)){
							        		// The receiver unregisters itself first, so one
							        		// install reports only once. It then removes the
							        		// staged APK and notifies the web side.
							        		removeReceiver(id);
							        		
							        		//delete temp apk file
							        		newApkFile.delete();
							        		
							        		//response
							        		that.webView.sendJavascript(jsStr);
							        	}
							        }
							    };
							    removeReceiver(id); // the receiver of an earlier install that the user left
							    // Registering before startActivity ensures the added broadcast
							    // cannot arrive before the receiver is listening.
							    that.cordova.getActivity().registerReceiver(receiverAdded, filter);  
							    synchronized(activeReceivers){
							    	activeReceivers.put(id, receiverAdded);
							    }
							    synchronized(activeReceiversID){
							    	activeReceiversID.add(id);
							    }
							    
								// ACTION_VIEW with the APK MIME type opens the system installer.
								// If the user cancels, the receiver stays registered until the
								// next request for this id or until teardown.
								Intent intent = new Intent(Intent.ACTION_VIEW);
					            intent.setDataAndType(Uri.fromFile(newApkFile), "application/vnd.android.package-archive");
					            that.cordova.getActivity().startActivity(intent);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Parses <folder>/config.xml with an XMLContentHandler given the folder's absolute path, and
	 * returns its JSON. Any failure is reported through the callback and returns null, which
	 * installWidget treats as failure.
	 */
	private JSONObject parseConfig(File destFile, CallbackContext callbackContext) {
		JSONObject config = null;
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(destFile + "/config.xml");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities in the widget's config
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser;
			parser = factory.newSAXParser();
			XMLContentHandler handler = new XMLContentHandler(destFile.getAbsolutePath());
			parser.parse(inputStream, handler);
			inputStream.close();
			config = handler.getwidget();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			callbackContext.error("parseConfig: FileNotFoundException");
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			callbackContext.error("parseConfig: ParserConfigurationException");
		} catch (SAXException e) {
			e.printStackTrace();
			callbackContext.error("parseConfig: SAXException");
		} catch (IOException e) {
			e.printStackTrace();
			callbackContext.error("parseConfig: IOException");
		} finally {
			try {
				if(inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return config;
	}

	/**
	 * Unpacks every zip entry into destFile, streaming each file in 1024-byte chunks. Returns true
	 * only when the whole archive was read; otherwise it reports through the callback and returns
	 * false.
	 */
	private boolean decompress(File widgetZip, File destFile, CallbackContext callbackContext) {
		ZipInputStream zipInputStream = null;
		BufferedOutputStream bufferedOutStream = null;
		try {
			CheckedInputStream checksum = new CheckedInputStream(
					new FileInputStream(widgetZip), new CRC32());
			zipInputStream = new ZipInputStream(checksum);

			ZipEntry entry;
			while ((entry = zipInputStream.getNextEntry()) != null) {
				// Entry names are relative paths. The canonical-path check drops any entry, such
				// as ../../x, that would resolve outside destFile.
				String dir = destFile.getPath() + File.separator + entry.getName();
				File dirFile = new File(dir);
				// skip entries that would end up outside the widget folder
				if (!dirFile.getCanonicalPath().startsWith(destFile.getCanonicalPath() + File.separator)) {
					zipInputStream.closeEntry();
					continue;
				}
				// Parent folders are created first because an archive may list a file before, or
				// without, its directory entry.
				fileProber(dirFile);
				Log.i(TAG, "decompress dirFile: " + dir);
				if (!entry.isDirectory()){
					bufferedOutStream = new BufferedOutputStream(
							new FileOutputStream(dirFile)
						);
					int count;
					byte data[] = new byte[1024];
					// read returns -1 at the end of the current entry, not the end of the whole
					// archive, so each file stops at its own boundary.
					while ((count = zipInputStream.read(data, 0, 1024)) != -1) {
						bufferedOutStream.write(data, 0, count);
					}
					bufferedOutStream.close();
				}
				else
					dirFile.mkdirs(); 
				// closeEntry moves on to the next entry even when the current one was not fully
				// read.
				zipInputStream.closeEntry();
			}
			zipInputStream.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			callbackContext.error("installWidget: FileNotFoundException");
		} catch (IOException e) {
			e.printStackTrace();
			callbackContext.error("installWidget: IOException");
		} finally {
			try {
				if(bufferedOutStream != null)
					bufferedOutStream.close();
				if(zipInputStream != null)
					zipInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

    /**
     * 确保父目录存在：递归创建缺失的上级目录.<br>
     * @param dirFile File
     */
    private static final void fileProber(File dirFile) {
        // Recursing before mkdir builds the chain from the top down: for a/b/c/file with only a
        // existing, it creates b and then c.
        File parentFile = dirFile.getParentFile();
        if (!parentFile.exists()) {
        	// 递归寻找上级目录
        	fileProber(parentFile);
        	parentFile.mkdir();
        }
    }
    
	private void launchWidget(JSONObject params, CallbackContext callbackContext) {
		Intent intent = new Intent(this.cordova.getActivity(), WidgetLauncherActivity.class);
		try {
			final String id = params.getString("id");
			final String prefix = this.widgetsDir + File.separator + id + File.separator;					
			final String filePrefix = "file://" + prefix;
			intent.putExtra(Constants.Extra.WIDGET_INDEX_URL, filePrefix + params.getString("content"));
			final JSONObject preferences = params.getJSONObject("preferences");
			if(preferences != null){
				final boolean isNative = preferences.getBoolean("isNative");
				if(isNative){
					PackageManager pm = this.cordova.getActivity().getPackageManager();
					// getLaunchIntentForPackage returns null when the package is absent or has no
					// launcher activity; a Toast is then shown and the error reported.
					Intent launchIntent = pm.getLaunchIntentForPackage(id);
					if(launchIntent == null) {
						final Activity activity = this.cordova.getActivity();
						activity.runOnUiThread(new Runnable() { // execute runs on the bridge's thread, a Toast needs the UI thread
							public void run() {
								Toast.makeText(activity, "目标应用不存在", Toast.LENGTH_LONG).show();
							}
						});
						callbackContext.error("can not find this package's launch intent" + id);
					}
					else {
						this.cordova.getActivity().startActivity(launchIntent);
					}
					return;
				}
				
				// Each optional preference is passed on only when present and non-empty, which
				// matches the null and empty checks in WidgetLauncherActivity.
				if(preferences.has(Constants.Config.PREFERENCE_MENU)){
					String slidemenuStr = preferences.getString(Constants.Config.PREFERENCE_MENU);
					if(slidemenuStr != null && !slidemenuStr.isEmpty()){
						intent.putExtra(Constants.Extra.WIDGET_SLIDEMENU_URL, filePrefix + slidemenuStr);
					}
				}
				
				if(preferences.has(Constants.Config.PREFERENCE_SPLASHSCREEN)){
					String splashscreenStr = preferences.getString(Constants.Config.PREFERENCE_SPLASHSCREEN);
					if(splashscreenStr != null && !splashscreenStr.isEmpty()){
						intent.putExtra(Constants.Extra.WIDGET_SPLASHSCREEN_URL, prefix + splashscreenStr);
						// getInt throws JSONException when a splash screen is set without a
						// timeout, and that aborts the whole launch through the catch below.
						intent.putExtra(Constants.Extra.WIDGET_SPLASHSCREEN_TIMEOUT, preferences.getInt(Constants.Config.PREFERENCE_TIMEOUT));
					}
				}
				
				if(preferences.has(Constants.Config.PREFERENCE_LOADINGDIALOG)){
					String loadingDialogStr = preferences.getString(Constants.Config.PREFERENCE_LOADINGDIALOG);
					if(loadingDialogStr != null && !loadingDialogStr.isEmpty()){
						intent.putExtra(Constants.Extra.WIDGET_LOADING_DIALOG, loadingDialogStr);
					}
				}
				
				if(preferences.has(Constants.Config.PREFERENCE_LOADINGPAGEDIALOG)){
					String loadingPageDialogStr = preferences.getString(Constants.Config.PREFERENCE_LOADINGPAGEDIALOG);
					if(loadingPageDialogStr != null && !loadingPageDialogStr.isEmpty()){
						intent.putExtra(Constants.Extra.WIDGET_LOADING_PAGE_DIALOG, loadingPageDialogStr);
					}
				}
			}
			((Activity) this.cordova).startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error("launchWidget JSONException");
		}
	}
	
	/**
	 * Runs on the thread pool. A web widget's folder is deleted at once. For a native widget that
	 * is still installed, the folder is kept until the removed broadcast confirms the uninstall.
	 */
	private void deleteWidget(final String id, final boolean isNative, final CallbackContext callbackContext) {
		final WidgetsContainer that = this;
		this.cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				final File widgetFolder = new File(widgetsDir + "/" + id);
				// This uses the same canonical-path check as install, so an id cannot name a
				// folder outside widgetsDir.
				if(!isInsideWidgetsDir(widgetFolder)){
					callbackContext.error("invalid id");
					return;
				}
				if(widgetFolder.exists() && widgetFolder.isDirectory()){
					// deleteWidgetConfig tells the web side to drop its entry for id. It is sent
					// only after the folder is deleted.
					final String jsStr = "cordova.require('maf/widgetsContainer').deleteWidgetConfig('"
							+ id + "');";
					if(!isNative){
						deleteFileRecursive(widgetFolder);
						that.webView.sendJavascript(jsStr);
					}
					else{
						PackageManager pm = that.cordova.getActivity().getPackageManager();
						PackageInfo packgeInfo = null;
						try {
							packgeInfo = pm.getPackageInfo(id, 0);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						// When the package is already gone, only the folder remains to delete.
						if(packgeInfo == null){
							deleteFileRecursive(widgetFolder);
							that.webView.sendJavascript(jsStr);
						}
						else{
							IntentFilter filter = new IntentFilter();
						    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
						    filter.addDataScheme("package");     
						    BroadcastReceiver receiverRemove = new BroadcastReceiver() { 
						        @Override 
						        public void onReceive(Context context, Intent intent) {
						        	String packageName = intent.getDataString().substring(8);
						        	if(packageName.equals(id)){
						        		removeReceiver(id);
						        		
						        		deleteFileRecursive(widgetFolder);
						        		that.webView.sendJavascript(jsStr);
						        	}
						        }
						    };
						    removeReceiver(id); // the receiver of an earlier uninstall that the user left
						    that.cordova.getActivity().registerReceiver(receiverRemove, filter); 
						    synchronized(activeReceivers){
						    	activeReceivers.put(id, receiverRemove);
						    }
						    synchronized(activeReceiversID){
						    	activeReceiversID.add(id);
						    }
						    
							// ACTION_DELETE with a package: URI opens the system uninstall prompt
							// for id.
							Uri packageURI = Uri.parse("package:" + id);
							Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
							that.cordova.getActivity().startActivity(uninstallIntent);
						}
					}
				}
				else{
					callbackContext.error("there is no such folder: " + widgetFolder.getPath());
				}
			}
		});
	}
	
	/**
	 * Canonical paths resolve .. segments. Appending the separator makes both widgets itself and a
	 * sibling such as widgetsX fail the prefix test. An IOException also counts as outside.
	 */
	private boolean isInsideWidgetsDir(File file) {
		try {
			return file.getCanonicalPath().startsWith(widgetsDir.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Works depth-first, deleting children before their directory, because File.delete does not
	 * remove a non-empty directory.
	 */
	private void deleteFileRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteFileRecursive(child);

	    fileOrDirectory.delete();
	}
	
	/**
	 * Unregisters and forgets the receiver for receiverId. When none is registered, only the id
	 * list is updated.
	 */
	private void removeReceiver(String receiverId){
		BroadcastReceiver receiver;
		synchronized(activeReceivers){
			receiver = activeReceivers.remove(receiverId);
		}
		if(receiver != null){
			Log.i(TAG, "removeReceiver of native app " + receiverId);
			this.cordova.getActivity().unregisterReceiver(receiver);
		}
		synchronized(activeReceiversID){
	    	activeReceiversID.remove(receiverId);
	    }
	}
	
	/**
	 * Unregisters every pending receiver so none registered by this plugin stays on the activity.
	 */
	private void removeReceivers(){
		// removeReceiver drops the first entry of the list each time
		while(!activeReceiversID.isEmpty()){
			String receiverId = activeReceiversID.get(0);
			if(receiverId == null || receiverId.isEmpty())
				break;
			
			removeReceiver(receiverId);
		}
	}
	
	/**
	 * onDestroy and onReset both clear pending receivers, so an install or uninstall still waiting
	 * for its broadcast then never notifies the web side.
	 */
	@Override
    public void onDestroy() { 
        super.onDestroy();
        
        removeReceivers();
    }
    
	@Override
    public void onReset() { 
        super.onReset();
        
        removeReceivers();
    }
}
