/*
 * Holds a long-lived HTTP GET stream open to a push server on a background thread, cuts the
 * streamed bytes into messages and hands them to a ConnectionListener. It also sends one-shot
 * login, unregister, heartbeat and logout requests, each on a thread of its own. start and
 * register first rebuild the shared HttpClient through initHttpClient, and heartbeat and stop then
 * reuse whichever client was built last. The volatile stoped flag is shared by the caller, the
 * stream thread and the logout thread: start sets it false, and the end of the stream or a
 * completed logout sets it true. Results reach the caller only through listener callbacks.
 */
package com.neusoft.saca.cloudpush.sdk.http;

import android.util.Log;

import com.google.gson.Gson;
import com.neusoft.saca.cloudpush.sdk.Exception.BaseException;
import com.neusoft.saca.cloudpush.sdk.Exception.ConnectionException;
import com.neusoft.saca.cloudpush.sdk.Exception.HeartbeatException;
import com.neusoft.saca.cloudpush.sdk.Exception.InitHttpException;
import com.neusoft.saca.cloudpush.sdk.Exception.LoginException;
import com.neusoft.saca.cloudpush.sdk.Exception.LogoutException;
import com.neusoft.saca.cloudpush.sdk.Exception.UnRegisterException;
import com.neusoft.saca.cloudpush.sdk.code.ConnectionType;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.message.BaseMessage;
import com.neusoft.saca.cloudpush.sdk.message.CloudPushMessage;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;
import com.neusoft.saca.cloudpush.sdk.util.JsonUtil;
import com.neusoft.saca.cloudpush.sdk.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public final class HTTPPersistentConnection {

    private final static String TAG = "HTTPPersistentConnection";

    /**
     * The base address: the stream adds deviceToken and verifyCode as path segments, the login
     * POST goes to it unchanged, and heartbeat and logout add a query string to it.
     */
    private String url;
    /**
     * Used only as the last path segment of the stream URL.
     */
    private String verifyCode;
    private ConnectionListener onConnectionListener;
    /**
     * Replaced by every initHttpClient call; it stays null until the first one has run.
     */
    private HttpClient httpClient = null;
    /**
     * One parameter set is reused by every client this object builds, and initHttpClient writes
     * the same values into it each time.
     */
    private HttpParams httpParams = new BasicHttpParams();
    /**
     * True while no stream is open. The stream thread polls it to leave its read loop, and start
     * refuses to open a second stream while it is false.
     */
    private volatile boolean stoped = true;
    /**
     * Set while a heartbeat request is in flight, so doHeartbeat starts no second one meanwhile.
     */
    private boolean heartbeat = false;
    private String deviceToken;

    public HTTPPersistentConnection(String url) {
        this.url = url;
    }

    public HTTPPersistentConnection(String url, String deviceToken) {
        this.url = url;
        this.deviceToken = deviceToken;
    }

    /**
     * Only this constructor sets verifyCode, which getPushServerURL appends to the stream URL.
     */
    public HTTPPersistentConnection(String url, String deviceToken, String verifyCode) {
        this.url = url;
        this.deviceToken = deviceToken;
        this.verifyCode = verifyCode;
    }

    /**
     * Returns at once: the client is built and the stream is read on a new thread, and results
     * arrive through the listener. Synchronization covers only the check and set of stoped against
     * a concurrent start.
     */
    public synchronized void start() {
        // This guard holds from here until the stream ends, when stoped is reset to true.
        if (!stoped) {
            Log.v(TAG, "persistent connection is started, no need create again.");
            return;
        }
        stoped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                /** 初始化httpclient **/
                try {
                    initHttpClient();
                    connectServer();
                } catch (InitHttpException e) {
                    // A failed init leaves no stream, so the flag is reset for a later start. On
                    // an IOException, connectServer resets it itself before throwing.
                    stoped = true;
                    onError(onConnectionListener, e, "http client init error, url="
                            + url);
                } catch (ConnectionException e) {
                    onError(onConnectionListener, e, "http connection error, url="
                            + url);
                }
            }
        }).start();
    }

    /**
     * 记录错误日志（errorMsg 不为 null 时）并通知监听器
     */
    private void onError(ConnectionListener l, BaseException exception, String errorMsg) {
        if (errorMsg != null) {
            Log.e(TAG, errorMsg, exception);
        }
        if (l != null) {
            l.onError(exception);
        }
    }

    private void onSuccessful(ConnectionListener l, ConnectionType type, String msg) {
        if (l != null) {
            l.onSuccessful(type, msg);
        }
    }

    /**
     * Same as the three-argument form, with an empty message text.
     */
    private void onSuccessful(ConnectionListener l, ConnectionType type) {
        if (l != null) {
            l.onSuccessful(type, "");
        }
    }

    /**
     * 初始化HttpClient
     * Http Timeout：30Sec
     *
     * @throws InitHttpException
     */
    private void initHttpClient() throws InitHttpException {
        /** 连接超时 **/
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        // Integer.MAX_VALUE milliseconds is about 24.8 days, so a read on the open stream blocks
        // for the next bytes instead of timing out between messages.
        HttpConnectionParams.setSoTimeout(httpParams, Integer.MAX_VALUE);
        HttpConnectionParams.setSocketBufferSize(httpParams,
                8192);
        /** 设置重定向，缺省为 true **/
        HttpClientParams.setRedirecting(httpParams, true);
        // 模拟浏览器，解决一些服务器程序只允许浏览器访问的问题
        /** 设置浏览器标志 **/
        String agent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
        HttpProtocolParams.setUserAgent(httpParams, agent);

        try {
            // The connection manager of an earlier client is shut down before it is replaced.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }

            /** 设置支持SSL，使用系统默认的证书与主机名校验 **/
            SSLSocketFactory mf = SSLSocketFactory.getSocketFactory();

            /** 注册HTTPOR HTTPS请求scheme **/
            SchemeRegistry schReg = new SchemeRegistry();
            // The registry knows only two schemes: http on port 80 and https on port 443.
            schReg.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));

            schReg.register(new Scheme("https", mf, 443));

            // A thread-safe pooled manager, because the stream, heartbeat and logout threads can
            // each issue requests on the same client at the same time.
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
                    httpParams, schReg);

            httpClient = new DefaultHttpClient(conMgr, httpParams);
        } catch (Exception e) {
            Log.e(TAG, "set http client param error: ", e);
            // Any failure while building the client surfaces as an InitHttpException that carries
            // only the message text.
            throw new InitHttpException(e.getMessage());
        }
    }

    /**
     * http流方式连接服务器
     *
     */
    private void connectServer() throws ConnectionException {
        stoped = false;
        int statusCode = 0;
        Log.v(TAG, "start connect server " + url);
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", deviceToken);
        HttpGet httpRequest = new HttpGet(getPushServerURL(url));

        httpRequest.setHeader("Connection", "Keep-Alive");

        HttpEntity httpEntity = null;
        try {
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            statusCode = httpResponse.getStatusLine().getStatusCode();

            // Any status other than 200 goes to the else branch, which reports the body as an
            // error and starts a logout.
            if (statusCode == 200) {
                // The first JSON message acts as a handshake: unless it decodes to a message whose
                // code is SUCCESS, the listener gets an error and the loop ends.
                boolean isFirst = true;
                // CONNECTION is reported as soon as the status is 200, before any message has
                // arrived.
                onSuccessful(onConnectionListener, ConnectionType.CONNECTION);
                httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();
                // buffer keeps what has been read of the stream and is not yet a whole message.
                // Messages over 204800 bytes are handed on in pieces of that size.
                byte[] buf = new byte[204800];
                int len = 0;
                ByteBuffer buffer = ByteBuffer
                        .allocate(204800);
                String msg;
                int end;
                // Each pass takes the next whole message out of buffer or, while there is none,
                // reads more of the stream into it. A read may hold part of a message, or several.
                while ((end = messageEnd(buffer)) > 0
                        || (len = is.read(buf, 0, buffer.remaining())) != -1) {
                    // The stop flag is only checked after a read returns or before a message is
                    // handled. A stop request takes effect when the next chunk or heartbeat arrives.
                    if (stoped) {
                        Log.v(TAG, "persistent connection stoped");
                        break;
                    }
                    // end is 0 only when no whole message was held and a read just put len bytes
                    // into buf; these are appended after what buffer already holds.
                    if (end == 0) {
                        buffer.put(buf, 0, len);
                        continue;
                    }

                    // The bytes are decoded with the platform default charset.
                    msg = new String(buffer.array(), 0, end);
                    // flip and then position(end) select the bytes after the message, and compact
                    // moves them to the front. For example, with 30 bytes held and a 12-byte
                    // message, 18 bytes remain at offsets 0 to 17 and position becomes 18.
                    buffer.flip().position(end);
                    buffer.compact();
                    // 空消息与 heartbeat 都视为心跳
                    if (StringUtil.isEmpty(msg) || "heartbeat".equals(msg)) {
                        if (onConnectionListener != null) {
                            onConnectionListener.onMessage("EXTRA_HEART_BEAT");
                        }
                        continue;
                    } else if ("logout".equals(msg)) {
                        break;
                    } else {
                        // With no listener, messages are neither decoded nor checked, and isFirst
                        // stays true.
                        if (onConnectionListener != null) {
                            CloudPushMessage recvMsg = JsonUtil.fromJson(msg, CloudPushMessage.class);
                            if (isFirst) {
                                // A message that fails to decode (null) fails the handshake the
                                // same way as a code other than SUCCESS.
                                if (recvMsg != null) {
                                    if (recvMsg.getCode() == BaseMessage.SUCCESS) {
                                        isFirst = false;
                                        onConnectionListener.onMessage(msg);
                                    } else {
                                        onConnectionListener.onError(new ConnectionException(msg));
                                        break;
                                    }
                                } else {
                                    onConnectionListener.onError(new ConnectionException(msg));
                                    break;
                                }
                            } else {
                                // After the handshake, each message is passed on as raw text and
                                // the decoded object is not used.
                                onConnectionListener.onMessage(msg);
                            }
                        }
                    }
                    // Logged only for JSON messages that did not end the loop; heartbeats skip
                    // this line through continue.
                    CPLog.v(TAG, msg);
                }
            } else {

                // Reads the whole error body as text. The listener receives it as a
                // ConnectionException, and errorResponse then sends a logout.
                String strResult = EntityUtils.toString(httpResponse
                        .getEntity());

                if (onConnectionListener != null) {
                    onConnectionListener.onError(new ConnectionException(strResult));
                }
                errorResponse(strResult);
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception", e);
            // The connection is gone, so a later start() builds it again.
            stoped = true;
            // The start thread catches this and reports it through onError; onConnectionClosed is
            // not called on this path.
            throw new ConnectionException(e.getMessage());
        } finally {
            EntityUtils.consumeQuietly(httpEntity);
        }
        // Reached when the stream ends, when a stop or a logout line is seen, when the handshake
        // fails, or after a non-200 status; all of these report onConnectionClosed.
        stoped = true;
        if (onConnectionListener != null) {
            onConnectionListener.onConnectionClosed();
        }
        Log.v(TAG, "persistent connection closed.");
    }

    /**
     * 登录服务端
     *
     * @param regInfo 注册信息
     */

    public void register(final RegInfo regInfo, final boolean unRegister) {
        // Each call first builds a new client, shutting down the previous client's connection
        // manager. Failures go to the listener's onError together with the exception that was
        // caught.
        new Thread(new Runnable() {
            @Override
            public void run() {
                /** 初始化httpclient **/
                try {
                    initHttpClient();
                    loginServer(regInfo, unRegister);
                } catch (InitHttpException e) {
                    onError(onConnectionListener, e, "http client init error, url="
                            + url);
                } catch (LoginException e) {
                    onError(onConnectionListener, e, "device login error, url="
                            + url);
                } catch (UnRegisterException e) {
                    onError(onConnectionListener, e, "device login error, url="
                            + url);
                } catch (BaseException e) {
                    onError(onConnectionListener, e, "device login error, url="
                            + url);
                }
            }
        }).start();
    }

    /**
     * 登录服务端
     *
     * @param regInfo 注册信息
     */

    public void login(final RegInfo regInfo) {
        // The server's reply is reported with ConnectionType.LOGIN.
        register(regInfo, false);
    }

    /**
     * 取消注册Name服务端
     *
     * @param regInfo 注册信息
     */
    public void unregister(final RegInfo regInfo) {
        // Sends the same request and body as login; only the reported type and the exception class
        // differ.
        register(regInfo, true);
    }

    /**
     * 登陆服务端操作
     *
     * @param regInfo 注册信息
     * @throws BaseException
     */
    private void loginServer(RegInfo regInfo, boolean unRegister) throws BaseException {
        Log.v(TAG, "start login server." + url);

        Map<String, String> params = new HashMap<String, String>();
        params.put("username", deviceToken);

        // POSTs to url unchanged, unlike the stream, which adds path segments to it.
        HttpPost httpRequest = new HttpPost(url);
        httpRequest.setHeader("Accept", "application/json");
        httpRequest.setHeader("Content-type", "application/json");
        // The connection is closed after this single exchange instead of being kept in the pool.
        httpRequest.setHeader("Connection", "close");

        Gson gson = new Gson();
        StringEntity entity;
        try {
            // The body is regInfo serialised by Gson and sent as UTF-8 JSON.
            entity = new StringEntity(gson.toJson(regInfo), "UTF-8");
            httpRequest.setEntity(entity);
        } catch (java.nio.charset.UnsupportedCharsetException e1) { // what StringEntity(String, charset) throws in HttpClient 4.5
            if (unRegister) {
                throw new UnRegisterException(e1.getMessage());
            } else {
                throw new LoginException(e1.getMessage());
            }
        }

        HttpEntity httpEntity = null;
        try {
            HttpResponse httpResponse = httpClient.execute(httpRequest);

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Exceptions thrown inside this try are caught by the catch below and rethrown as a
            // new exception of the same kind, built from their message.
            if (statusCode != 200) {
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                if (unRegister) {
                    throw new UnRegisterException(strResult);
                } else {
                    throw new LoginException(strResult);
                }
            }

            httpEntity = httpResponse.getEntity();
            InputStream is = httpEntity.getContent();

            byte[] buf = new byte[204800];
            int len = 0;
            ByteBuffer buffer = ByteBuffer.allocate(204800);

            /* 接收反馈信息 */
            String msg;
            /** 登录服务端反馈 **/
            if ((len = is.read(buf)) != -1) {
                buffer.clear();
                buffer.put(buf, 0, len);

                // Decoded with the platform default charset.
                msg = new String(buffer.array(), 0, len);
                ConnectionType connType = ConnectionType.LOGIN;

                CloudPushMessage recvMsg = JsonUtil.fromJson(msg, CloudPushMessage.class);
                // For both kinds of request, a reply counts as success only when it decodes and
                // its code is SUCCESS; the raw reply text goes out with the success callback.
                if (unRegister) {
                    connType = ConnectionType.UNREGISTER;
                    if (recvMsg != null && recvMsg.getCode() == BaseMessage.SUCCESS) {
                        onSuccessful(onConnectionListener, connType, msg);
                    } else {
                        throw new UnRegisterException(msg);
                    }
                } else {
                    if (recvMsg != null && recvMsg.getCode() == BaseMessage.SUCCESS) {
                        onSuccessful(onConnectionListener, connType, msg);
                    } else {
                        throw new LoginException(msg);
                    }
                }
                CPLog.v(TAG, "receiver msg : " + msg);
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            if (unRegister) {
                throw new UnRegisterException(e.getMessage());
            } else {
                throw new LoginException(e.getMessage());
            }
        } finally {
            EntityUtils.consumeQuietly(httpEntity);
        }
        Log.v(TAG, "login successed.");
    }

    /**
     * Called for non-200 stream responses: logs the body and starts a logout through stop.
     */
    private void errorResponse(String strResult) {
        Log.e(TAG, strResult);
        stop();
    }

    /**
     * 设置回调事件
     */
    public void setOnConnectionListener(ConnectionListener onNotificationListener) {
        // Set this before start or register; starting a thread publishes earlier writes, so the
        // threads they launch see the listener.
        this.onConnectionListener = onNotificationListener;
    }

    /**
     * 发送确认应答
     */
    public int sendAck() {
        return 0;
    }

    /**
     * 发送心跳数据信息
     */
    public void heartbeat() {
        doHeartbeat();
    }

    /**
     * 执行发送心跳的操作
     */
    private void doHeartbeat() {
        // While a heartbeat request is still running, a new call only logs and sends nothing.
        if (heartbeat) {
            Log.i(TAG, deviceToken + " send heartbeat ......");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    heartbeat = true;
                    Log.i(TAG, deviceToken + " send heartbeat listen notification.");
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", deviceToken);
                    params.put("action", "heartbeat");

                    try {
                        // The query carries username, action=heartbeat and a _current_time_ stamp
                        // added by changeToGetUrl.
                        HttpGet httpRequest = new HttpGet(
                                changeToGetUrl(url, params));
                        EntityUtils.consume(httpClient.execute(httpRequest).getEntity()); // frees the pooled connection for the next request
                        Log.v(TAG, "send heartbeat success");
                    } catch (Exception e) {
                        onError(onConnectionListener, new HeartbeatException(
                                e.getMessage()), "heartbeat error");
                    }
                    // Cleared after success or failure alike, because the catch above handles
                    // every exception.
                    heartbeat = false;
                }
            }).start();
        }
    }

    /**
     * 停止长连接
     */
    public void stop() {
        // Returns at once; the logout request runs on its own thread.
        logout();
    }

    public boolean isStoped() {
        return stoped;
    }

    /**
     * 注销服务器信息
     */
    private void logout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "device " + deviceToken + " logout");
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", deviceToken);
                params.put("action", "logout");

                try {
                    HttpGet httpRequest = new HttpGet(
                            changeToGetUrl(url, params));
                    // The server is told to log out first. The whole connection manager is then
                    // shut down, so a later request on this object needs start or register to
                    // build a new client.
                    httpClient.execute(httpRequest);
                    httpClient.getConnectionManager().shutdown();
                    if (onConnectionListener != null) {
                        onConnectionListener.onConnectionClosed();
                    }
                    // Set only after the request succeeded. On failure the listener gets a
                    // LogoutException and the flag keeps its value.
                    stoped = true;

                    Log.v(TAG, "logout success.");
                } catch (Exception e) {
                    onError(onConnectionListener, new LogoutException(
                            e.getMessage()), "logout error.");
                }
            }
        }).start();
    }

    /**
     * The length of the first whole message in buffer: a JSON object runs to its closing brace,
     * other text (heartbeat, logout) to the next '{' or to the end of what has been read. 0 while
     * an object is still incomplete; all of buffer once it is full.
     */
    static int messageEnd(ByteBuffer buffer) {
        // Reads the backing array from index 0, so buffer must be array-backed with offset 0, as
        // ByteBuffer.allocate gives. position is taken as the count of bytes held.
        byte[] b = buffer.array();
        int n = buffer.position();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < n; i++) {
            // Text that does not start with '{' ends at the first '{'. Since b[0] is not '{', that
            // index is at least 1; for example, heartbeat{...} gives 9.
            if (b[0] != '{') {
                if (b[i] == '{') {
                    return i;
                }
            } else if (quoted) {
                if (b[i] == '\\') {
                    i++;
                } else if (b[i] == '"') {
                    quoted = false;
                }
            } else if (b[i] == '"') {
                quoted = true;
            } else if (b[i] == '{') {
                depth++;
            } else if (b[i] == '}' && --depth == 0) {
                return i + 1;
            }
        }
        // n > 0 is checked first, so an empty buffer yields 0 whatever stale byte sits at b[0].
        return n > 0 && (b[0] != '{' || !buffer.hasRemaining()) ? n : 0;
    }

    private String getPushServerURL(String url) {
        String s = url;
        int i = s.lastIndexOf("/");

        if (i < s.length() - 1) {
            s = s + "/";
        }
        return new StringBuilder().append(s).append(deviceToken).append("/")
                .append(verifyCode).toString();
    }

    /**
     * 组装GET方法URL
     *
     * @param url
     * @param params
     * @return
     */
    private String changeToGetUrl(String url, Map<String, String> params) {
        // An empty url is returned as given, without the timestamp.
        if (StringUtil.isEmpty(url)) {
            return url;
        } else {
            if (params == null || params.size() <= 0) {
                params = new HashMap<String, String>();
            }

            // A millisecond stamp makes each request URL different, and it is written into the map
            // passed in. Parameters appear in the map's iteration order.
            params.put("_current_time_", new StringBuilder()
                    .append(new Date().getTime()).toString());

            int index = url.indexOf("?");
            StringBuilder sb = new StringBuilder(100);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // 如果Key为空则不使用
                if (StringUtil.isEmpty(entry.getKey())) {
                    continue;
                }
                String val = entry.getValue();
                if (StringUtil.isEmpty(val)) {
                    val = "";
                }

                try {
                    // Only values are URL-encoded as UTF-8; keys are appended as they are. An
                    // empty value yields key= with nothing after it.
                    sb.append(entry.getKey()).append("=")
                            .append(URLEncoder.encode(val, "UTF-8"))
                            .append("&");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // The stamp guarantees at least one key=value& entry, so this removes a trailing '&'.
            sb.deleteCharAt(sb.length() - 1);
            if (index == -1) {
                url += "?" + sb.toString();
            } else {
                url += "&" + sb.toString();
            }
            return url;
        }
    }
}
