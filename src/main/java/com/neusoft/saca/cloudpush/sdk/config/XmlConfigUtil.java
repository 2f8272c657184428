/*
 * Loads config/config.xml from the app assets into a DOM document and reads the server URL from it
 * with XPath. getConfigXMLFile buffers the asset, parses it, and returns null on any failure.
 * getConfig starts from a default ServiceConfig and overrides only the server URL. A missing file,
 * unparsable XML, or an empty /config/server_url node therefore leaves the defaults in place
 * rather than failing.
 */
package com.neusoft.saca.cloudpush.sdk.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class XmlConfigUtil {

	private static final String TAG = XmlConfigUtil.class.getSimpleName();
	private static final String CONFIG_FILE = "config/config.xml";
	private static final String XPATH_SERVER_URL = "/config/server_url";

	private static Document getConfigXMLFile(Context context) {
		Log.i(TAG, "getConfigXMLFile");
		Document document = null;
		InputStream inputStrem = null;
		try {
			inputStrem = context.getResources().getAssets()
					.open(CONFIG_FILE);
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			int temp;
			byte[] b = new byte[1024];

			while ((temp = inputStrem.read(b)) > 0) {
				byteArray.write(b, 0, temp);
			}

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(byteArray.toString()
					.getBytes());
			// Parses from an in-memory copy, so the asset stream is already fully read when
			// parsing starts.
			document = db.parse(is);
			Log.i(TAG, "getConfigXMLFile:" + document.toString());
		} catch (Exception e) {
			Log.e(TAG, "get Document from config.xml: failure", e);
			Log.i(TAG, "getConfigXMLFile");
			// The finally block still runs before this null return, closing the asset stream.
			return null;
		} finally {
			try {
				if (inputStrem != null) {
					inputStrem.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "get Document from config.xml: failure", e);
			}
		}
		return document;
	}

	public static ServiceConfig getConfig(Context context) {
		ServiceConfig config = new ServiceConfig();

		Log.i(TAG, "getConfig");
		try {
			Document doc = XmlConfigUtil.getConfigXMLFile(context);

			if (null != doc) {
				XPath xpath = XPathFactory.newInstance().newXPath();

				// Yields the text of the first matching node, or an empty string when no such node
				// exists.
				String url = xpath.evaluate(XPATH_SERVER_URL, doc);

				if (!TextUtils.isEmpty(url)) {
					config.setServerUrl(url);
				}
			}
		} catch (Exception e) {
			// Any error is only logged; the caller still receives a usable config with default
			// values.
			Log.e(TAG, "getConfig from config.xml: failure", null);
		}// end of try-catch

		return config;
	}

}
