/*
 * Sends blocking HTTP GET and POST requests with the Apache HttpClient and reports each outcome
 * through Callback. Each request creates a fresh client in the httpClient field, executes, passes
 * the response to doCallback and shuts the connection manager down in finally. doCallback turns
 * status 200 into success with the body from getStringValue. Any other status or a failed body
 * read becomes error with a message and code, and I/O failures report code -1.
 * getNetConnectionType separately reports the active network type.
 */
package com.neusoft.agiledroid.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.neusoft.agiledroid.core.AgileDroidApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

public class RequestUtil {

    private static final String TAG = "RequestUtil";

    /**
     * Holds the client of the request in progress. Each get or post replaces it, so an instance
     * handles one request at a time.
     */
    private HttpClient httpClient = null;

    /**
     * 取得网络连接方式（移动网络/无线网络/未接入网络）
     *
     * @return (-1 : 未接入网络 0：移动网络 1 ：无线网络)
     */
    public static int getNetConnectionType() {

        ConnectivityManager connMng = (ConnectivityManager) AgileDroidApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netWorkInfo = connMng.getActiveNetworkInfo();

        if (netWorkInfo != null && netWorkInfo.isAvailable()) {
            // Returns the ConnectivityManager type constant, so 0 is TYPE_MOBILE and 1 is
            // TYPE_WIFI, but other network types return their own values.
            return netWorkInfo.getType();
        }

        return -1;
    }

    /**
     * Must run before execute. The 10000 ms limit covers opening the connection, not reading the
     * response.
     */
    private void crerateHttpClient() {

        httpClient = new DefaultHttpClient();
        httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000);

    }

    /**
     * Get访问
     *
     * @param url     请求地址
     * @param map     请求参数
     * @param callback 请求回调方法
     */
    public void get(String url, Map<String, String> map, Callback callback) {

        // A null or empty map leaves the url unchanged.
        String paraUrl = appendParameter(url, map);

        HttpGet httpGet = new HttpGet(paraUrl);

        crerateHttpClient();

        try {

            // Blocks until the response arrives, and the callback then runs on this same thread.
            HttpResponse response = httpClient.execute(httpGet);

            doCallback(response, callback);

        } catch (IOException e) {
            // A timeout or an unreachable host is reported to the callback as error -1.
            Log.e(TAG, String.valueOf(e.getMessage()));
            callback.error("网络连接错误，请稍后再试", -1);
        } catch (Exception e) {
            // Anything else, such as a throwing callback, is only logged.
            Log.e(TAG, String.valueOf(e.getMessage()));
        } finally {

            if (httpClient != null) {
                // Shutting down releases the connection. doCallback has already read the body by
                // this point, and it must do so, since the content is not readable afterwards.
                httpClient.getConnectionManager().shutdown();
            }
        }

    }

    /**
     * GET访问的时候，组装请求参数到URL
     *
     * @param url     请求地址
     * @param map     请求参数
     * @return url 组装好的请求URL
     */
    private String appendParameter(String url, Map<String, String> map) {

        if (map == null || map.isEmpty()) {
            return url;
        }

        // Adds "?" when it is missing, or "&" after a query that does not end with one, and every
        // encoded pair ends with "&". For example, "/p" with {a=1} becomes "/p?a=1&".
        if (url.indexOf("?") == -1) {
            url += "?";
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            url += "&";
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Uri.encode percent-encodes each key and value, so "a b&c" becomes "a%20b%26c" and
            // cannot split the pair.
            url += Uri.encode(entry.getKey()) + "=" + Uri.encode(entry.getValue()) + "&";
        }

        return url;
    }

    /**
     * Post访问
     *
     * @param url     请求地址
     * @param map     请求参数
     * @param callback 请求回调方法
     */
    public void post(String url, Map<String, String> map, Callback callback) {

        HttpPost httpPost = new HttpPost(url);

        crerateHttpClient();

        try {

            // Without parameters the POST is sent with no body.
            if (map != null && !map.isEmpty()) {
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                // Pairs follow the map's iteration order.
                for (String key : map.keySet()) {
                    params.add(new BasicNameValuePair(key, map.get(key)));
                }

                // The form is encoded as UTF-8.
                httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            }

            HttpResponse response = httpClient.execute(httpPost);

            doCallback(response, callback);

        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            // As in get, a connection or timeout failure reaches the callback as -1.
            callback.error("网络连接错误，请稍后再试", -1);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));

        } finally {

            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * 执行回调方法
     * @param response http请求响应数据
     * @param callback 请求回调方法
     */
    private void doCallback(HttpResponse response, Callback callback) {

        // Exactly one callback method is called per response.
        int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode == 200) {
            // value is null if reading the body failed, which is reported as error -1.
            String value = getStringValue(response.getEntity());
            if (value == null) {
                callback.error("网络连接错误，请稍后再试", -1);
            } else {
                callback.success(value);
            }
        } else if (statusCode == 403) {
            callback.error("系您未授权访问此资源", statusCode);
        } else if (statusCode == 404) {
            callback.error("系统访问路径错误", statusCode);
        } else if (statusCode == 500) {
            callback.error("系统发生内部错误，请稍后再试", statusCode);
        } else {
            // Every other status, including other 2xx codes such as 201, gets the same message as
            // 500 along with its own code.
            callback.error("系统发生内部错误，请稍后再试", statusCode);

        }

    }

    /**
     * 请求回调接口定义
     */
    public interface Callback {
        public void success(String result);

        public void error(String msg, int statusCode);
    }

    /**
     * 请求回调方法中，获取请求响应数据
     * 
     * @param entity 应答entity
     * @return 应答内容
     */
    private String getStringValue(HttpEntity entity) {

        try {
            // Reads the whole body into memory one byte at a time.
            InputStream inputStream = entity.getContent();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (true) {
                int byteValue = inputStream.read();
                if (byteValue == -1) {
                    break;
                }
                baos.write(byteValue);
            }

            // toString decodes with the platform default charset and ignores any charset in the
            // response headers.
            return baos.toString();

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after a read failure, and doCallback reports this null as error -1.
        return null;
    }
}
