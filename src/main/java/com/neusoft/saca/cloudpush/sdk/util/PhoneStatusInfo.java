/*
 * Reads device, kernel, telephony and Wi-Fi details through static helpers, most of which return
 * the UNKNOWN string when a value is empty or cannot be read. The telephony getters each look up
 * TelephonyManager from the passed Context on every call, so the helpers share no state beyond
 * constants. createUniqueDeviceId joins the device id, the Wi-Fi MAC from getWifiStatus, the
 * serial system property and the CPU serial from /proc/cpuinfo, then hashes the joined text with
 * MD5 into a lowercase hex id. Because getWifiStatus may switch Wi-Fi on and sleep between polls,
 * that id path can block the calling thread for several seconds.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneStatusInfo {

	/** Unknow. */
	public static final String UNKNOWN = "Unknown";

	/** Unavailable. */
	private static final String UNAVAILABLE = "Unavailable";
	
	/**
	 * Number of polling rounds in getWifiStatus, each after a 3-second sleep, so up to about nine
	 * seconds of waiting.
	 */
	private static final int MAX_RETRY = 3;

	/** The Constant TAG. */
	private static final String TAG = "PhoneStatusInfo";
	/**
	 * Upper bound on lines scanned in /proc/cpuinfo: the loop runs i from 1 to 99, so at most 99
	 * lines are read.
	 */
	private static final int MAX_SERVICES = 100;

	/**
	 * get android version.
	 * 
	 * @return android version.
	 */
	public static String getAndroidVersion() {
		if (!TextUtils.isEmpty(android.os.Build.VERSION.RELEASE)) {
			return android.os.Build.VERSION.RELEASE;
		}
		return UNKNOWN;
	}

	/**
	 * get build version.
	 * 
	 * @return build version.
	 */
	public static String getBuildVersion() {
		if (!TextUtils.isEmpty(android.os.Build.DISPLAY)) {
			return android.os.Build.DISPLAY;
		}
		return UNKNOWN;
	}

	/**
	 * get kernel version.
	 * 
	 * @return kernel version.
	 */
	public static String getFormattedKernelVersion() {

		String procVersionStr;

		try {
			BufferedReader reader = new BufferedReader(new FileReader(
					"/proc/version"), 256);
			try {
				procVersionStr = reader.readLine();
			} finally {
				reader.close();
			}

			final String PROC_VERSION_REGEX = "\\w+\\s+" + /*
															 * ignore: Linux
															 */
			"\\w+\\s+" + /* ignore: version */
			"([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
			"\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /*
														 * group 2:
														 * (xxxxxx
														 * @
														 * xxxxx
														 * .
														 * constant
														 */
			"\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" + /*
													 * ignore: (gcc ..)
													 */
			"([^\\s]+)\\s+" + /* group 3: #26 */
			"(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
			"(.+)"; /* group 4: date */

			Pattern p = Pattern.compile(PROC_VERSION_REGEX);
			Matcher m = p.matcher(procVersionStr);

			if (!m.matches()) {
				Log.e(TAG, "Regex did not match on /proc/version: "
						+ procVersionStr);
				return UNKNOWN;
			} else if (m.groupCount() < 4) {
				Log.e(TAG, "Regex match on /proc/version only returned "
						+ m.groupCount() + " groups");
				return UNKNOWN;
			} else {
				// Output has three lines: the kernel release, then builder and build number
				// separated by a space, then the date text.
				return (new StringBuilder(m.group(1)).append("\n")
						.append(m.group(2)).append(" ").append(m.group(3))
						.append("\n").append(m.group(4))).toString();
			}
		} catch (IOException e) {
			Log.e(TAG,
					"IO Exception when getting kernel version for Device Info screen",
					e);

			return UNKNOWN;
		}
	}

	/**
	 * get network operator name.
	 * 
	 * @param context
	 *            context.
	 * 
	 * @return network operator name.
	 */
	public static String getNetworkOperatorName(Context context) {
		String ret = "";
		TelephonyManager tpManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// An empty or missing operator name is replaced by UNKNOWN below, so callers never get an
		// empty string.
		ret = tpManager.getNetworkOperatorName();

		if (TextUtils.isEmpty(ret)) {
			ret = UNKNOWN;
		}
		return ret;
	}

	/**
	 * get phone type.
	 * 
	 * @param context
	 *            context.
	 * 
	 * @return phone type.
	 */
	public static String getPhoneType(Context context) {
		TelephonyManager tpManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String ret = UNKNOWN;
		int phoneType = tpManager.getPhoneType();
		// Only GSM and CDMA are named; any other phone type keeps the UNKNOWN value set above.
		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_GSM:
			ret = "GSM";
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			ret = "CDMA";
			break;
		default:
		}
		return ret;
	}

	/**
	 * get network type.
	 * 
	 * @param context
	 *            context.
	 * 
	 * @return network type.
	 */
	public static String getNetworkTypeName(Context context) {
		TelephonyManager tpManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String networkType;
		switch (tpManager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			networkType = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			networkType = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			networkType = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			networkType = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			networkType = "CDMA - EvDo rev. 0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			networkType = "CDMA - EvDo rev. A";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			networkType = "CDMA - 1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			networkType = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			networkType = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			networkType = "HSPA";
			break;
		default:
			// This is the upper-case literal "UNKNOWN", not the UNKNOWN constant ("Unknown"), so
			// an equals check against the constant will not match this result.
			networkType = "UNKNOWN";
		}
		return networkType;
	}

	/**
	 * get device software version.
	 * 
	 * @param context
	 *            context.
	 * 
	 * @return device software version.
	 */
	public static String getDeviceSoftwareVersion(Context context) {
		String ret = "";
		TelephonyManager tpManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		ret = tpManager.getDeviceSoftwareVersion();
		if (TextUtils.isEmpty(ret)) {
			ret = UNKNOWN;
		}
		return ret;
	}

	/**
	 * get subscriber id.
	 * 
	 * @param context
	 *            context.
	 * 
	 * @return subscriber id.
	 */
	public static String getSubscriberId(Context context) {
		String ret = "";
		TelephonyManager tpManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		ret = tpManager.getSubscriberId();
		if (TextUtils.isEmpty(ret)) {
			ret = UNKNOWN;
		}
		return ret;
	}

	/**
	 * get wifi mac address, enabling wifi and retrying if none is available yet.
	 * 
	 * @param context
	 *            context.
	 * 
	 * @return wifi mac address.
	 */
	public static String getWifiStatus(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The first lookup's result is not kept; the MAC is read again in the block below.
        wifi.getConnectionInfo();
        String wifiInfo = null;
        {
            WifiInfo w = wifi.getConnectionInfo();
            wifiInfo = w == null? null : w.getMacAddress();
        }
        // Only when no MAC is available yet is Wi-Fi switched on and polled. The switch stays on
        // after this method returns.
        if(TextUtils.isEmpty(wifiInfo)) 
        {
            wifi.setWifiEnabled(true);
            for (int i = 0; i < MAX_RETRY; i++) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "getWifiStatus", e);
                    // The caller's interrupt is kept and the polling ends.
                    Thread.currentThread().interrupt();
                    break;
                }
                WifiInfo w = wifi.getConnectionInfo();
                wifiInfo = w == null? null : w.getMacAddress();
                if (!TextUtils.isEmpty(wifiInfo)) break;
            }
            // The retry path returns either a non-empty MAC or UNKNOWN, and the path below returns
            // a non-empty MAC, so this method never returns an empty string.
            return !TextUtils.isEmpty(wifiInfo) ? wifiInfo : UNKNOWN;
	    }
        return wifiInfo;
	}

	/**
	 * get phone number.
	 * 
	 * @param context
	 *            context.
	 * 
	 * @return phone number.
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager tpManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Returned as-is, without the UNKNOWN fallback that the other telephony getters apply.
		return tpManager.getLine1Number();
	}

	/**
	 * create unique device id.
	 * 
	 * @param context
	 *            context.
	 * 
	 * @return unique device id.
	 */
	public static String createUniqueDeviceId(Context context) {
		Log.i(TAG, "createUniqueDeviceId_BEGIN");
		// Collects the hex digest. It stays empty if MD5 is unavailable, and in that case the
		// method returns an empty string.
		StringBuffer buf = new StringBuffer();
		TelephonyManager tpManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// get device id
		String deviceId = tpManager.getDeviceId();


		// get wifi mac
		String wifiMac = getWifiStatus(context);
		//MAC地址处理，用字符串代替
		if (UNKNOWN.equals(wifiMac))
		{
			// Since getWifiStatus never returns empty, replacing UNKNOWN here means the MAC part
			// is always present in the combined id.
			wifiMac = "unkown-mac";
		}
		String serial = "";
		// get serial
		try {
			// The serial is read through reflection on the system properties class. Any failure is
			// logged and leaves serial empty, and an empty serial is left out of the id.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			serial = (String) get.invoke(null, "ro.serialno");
		} catch (Exception e) {

			Log.e(TAG, "can't get serial id", e);
		}

	    // get CPU ID
	    String cpuid = "";
	    Process process = null;
	    LineNumberReader reader = null;
	    try {
	      // The file is read through a child process. The finally block closes the reader and
	      // destroys the process whether or not a Serial line is found.
	      process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
	      reader = new LineNumberReader(new InputStreamReader(process.getInputStream()));
	      for (int i = 1; i < MAX_SERVICES; i++)
	      {
	        String line = reader.readLine();
	        if (line == null)
	          break;
	        if (line.indexOf("Serial") > -1)
	        {
	          // Takes the text after the first colon and trims it, so "Serial : 00ab" gives
	          // "00ab". If the line has no colon, indexOf gives -1 and the whole line is kept.
	          String strCPU = line.substring(line.indexOf(":") + 1, line.length());
	          cpuid = strCPU.trim();
	          break;
	        }
	      }
	    } catch (IOException ex) {
	    	Log.e(TAG, "can't get cpu id", ex);
	    } finally {
	      try {
	        if (reader != null) {
	          reader.close();
	        }
	      } catch (IOException ex) {
	        Log.e(TAG, "can't get cpu id", ex);
	      }
	      if (process != null) {
	        process.destroy();
	      }
	    }
		// Parts are appended in a fixed order: device id, MAC, serial, CPU serial. Each of the
		// first three is followed by "_", and empty parts are skipped. Reordering them changes
		// every resulting hash.
		StringBuilder uniqueId = new StringBuilder();

		if (!TextUtils.isEmpty(deviceId)) {
			uniqueId.append(deviceId).append("_");
		    String old = "";
		    if(!"".equals(old)){
				if(!deviceId.equals(old)){
					Log.i(TAG,"deviceID has changed, old : "+old+"; new : "+deviceId);
				}
			}
		}

		if (!TextUtils.isEmpty(wifiMac)) {
				deviceId = wifiMac;
				// Colons are removed, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
				deviceId = deviceId.replace(":", "");
				uniqueId.append(deviceId).append("_");

				String old ="";
				if(!"".equals(old)){
					if(!deviceId.equals(old)){
						Log.i(TAG,"wifimac has changed, old : "+old+"; new : "+deviceId);
					}
				}
		}

		if (!TextUtils.isEmpty(serial)) {
			uniqueId.append(serial).append("_");
			String old = "";
			if(!"".equals(old)){
				if(!serial.equals(old)){
					Log.i(TAG,"serialNO has changed, old : "+old+"; new : "+serial);
				}
			}
		}
		
		// A CPU serial that is empty or equal to the fixed all-zero text is left out of the id.
		if (!TextUtils.isEmpty(cpuid) && !cpuid.equals("0000000000000000")) {
			uniqueId.append(cpuid);
			String old = "";
			if(!"".equals(old)){
				if(!cpuid.equals(old)){
					Log.i(TAG,"cpuID has changed, old : "+old+"; new : "+cpuid);
				}
			}
		}

		Log.d(TAG, "getUniqueDeviceId = " + uniqueId.toString());

		try {
			MessageDigest mDigest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the hash depends on that encoding for
			// non-ASCII parts.
			mDigest.update(uniqueId.toString().getBytes());
			byte[] hash = mDigest.digest();
			//the MD5 digest is 16 bytes long
			for (byte eachB : hash) {
				//achieve 2 hexadecimal number
				buf.append(String.format("%02x", eachB & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "DeviceId changer error.", e);
		}
		Log.i(TAG, "createUniqueDeviceId_END:"+buf.toString());
		return buf.toString();
	}
}
