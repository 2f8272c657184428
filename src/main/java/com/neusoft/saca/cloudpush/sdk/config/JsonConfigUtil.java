/*
 * Reads the JSON asset config/server.properties and maps it onto a ServiceConfig with Gson.
 * getJsonConfig copies the whole asset into memory and returns its text, or an empty string if
 * opening or reading fails. getConfig parses that text and returns null when the JSON is
 * malformed.
 */
package com.neusoft.saca.cloudpush.sdk.config;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JsonConfigUtil {
	private static final String TAG = JsonConfigUtil.class.getSimpleName();
	private static final String CONFIG_FILE = "config/server.properties";
	
	private static String getJsonConfig(Context context)  {
	    InputStream is = null;
	    String jsonStr="";
		try {
			is = context.getAssets().open(CONFIG_FILE);
		    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();  
		    int temp;  
		    byte[] b = new byte[1024];  
		    
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
            // bytes is appended to the buffer.
            while ((temp = is.read(b)) > 0) {
                byteArray.write(b, 0, temp); 
            }
            byte[] data = byteArray.toByteArray();
		    
            jsonStr = new String(data, "UTF-8");
            jsonStr = byteArray.toString();
			
		} catch (IOException e) {
			Log.d(TAG, "getControlURL", e);
		} finally {
			// Runs whether or not reading failed, so the asset stream is closed on both paths.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Log.d(TAG, "getControlURL", e);
			}
		}
        
        return jsonStr;
	}
	
	public static ServiceConfig getConfig(Context context) {
		String jsonStr = getJsonConfig(context);
		Gson gson;
		ServiceConfig config = null;
		try {
			gson = new Gson();
			// Fields missing from the JSON keep the defaults set in ServiceConfig's field
			// initializers.
			config = gson.fromJson(jsonStr, ServiceConfig.class);
		} catch (JsonSyntaxException e) {
			Log.d(TAG, "getConfig", e);
		}
		return config;
	}
}
