/*
 * Keeps a long-lived HTTP GET stream open to a push server and splits what the server sends into
 * messages for a ConnectionListener. It also posts device registration and sends heartbeat and
 * logout requests. start runs initHttpClient then connectServer on a new thread; register, login
 * and unregister build a fresh client and POST JSON; heartbeat and stop each fire a GET with an
 * action parameter on a thread of their own. These threads share httpClient, the listener, the
 * volatile stoped flag and the heartbeat flag, and every GET goes through changeToGetUrl. Set the
 * listener before start or register, because each callback checks it for null only when it fires.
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
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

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

public final class CopyOfHTTPPersistentConnection {
	
	private static final String TAG = "HTTPPersistentConnection";
	
	private String url;	
	
	private HttpClient httpClient;

	private HttpParams httpParams = new BasicHttpParams();
	
	private String deviceToken;

	private String verifyCode;
	
	private ConnectionListener onConnectionListener;

	/**
	 * Heartbeat threads in the order they were started. connectServer polls the oldest one and
	 * interrupts it when the server's Hello reply arrives, and that is the only place entries
	 * leave the queue.
	 */
	private Queue<Thread> mHeartbeatList = new ConcurrentLinkedQueue<Thread>();
	
	/**
	 * True while no stream is being read. start checks it to refuse a second stream, and the read
	 * loop checks it before each message to quit. It is volatile because the loop, logout and
	 * start threads all read and write it.
	 */
	private volatile boolean stoped = true;
	
	/**
	 * Set while a heartbeat request is in flight, so doHeartbeat skips overlapping ones. The
	 * heartbeat thread clears it when its request returns, and the read loop clears it on Hello.
	 */
	private boolean heartbeat = false;
	
	public CopyOfHTTPPersistentConnection(String url) {
		this.url = url;
	}
	
	public CopyOfHTTPPersistentConnection(String url, String deviceToken) {
		this.url = url;
		this.deviceToken = deviceToken;
	}
	
	public CopyOfHTTPPersistentConnection(String url, String deviceToken, String verifyCode) {
		this.url = url;
		this.deviceToken = deviceToken;
		this.verifyCode = verifyCode;
	}

	
	/**
	 * Synchronized together with the stoped check, so two callers cannot both start a stream. The
	 * work runs on a new thread because connectServer blocks for the whole life of the stream.
	 */
	public synchronized void start() {
		if (stoped == false) {
			Log.v(TAG, "persistent connection is started, no need create again.");
			return;
		}
		stoped = false;
		
		new Thread (new Runnable() {
			@Override
			public void run() {
				try {
					initHttpClient();
					connectServer();
				} catch (InitHttpException e) {
					// connectServer never ran, so the flag set above must be reset; otherwise
					// every later start call would be refused.
					stoped = true;
					onError(onConnectionListener, e, "http client init error, url=" + url);
				} catch (ConnectionException e) {
					onError(onConnectionListener, e, "http connection error, url=" + url);
				}
			}}).start();
	}
	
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
	
	private void onSuccessful(ConnectionListener l, ConnectionType type) {
		if (l != null) {
			l.onSuccessful(type, "");
		}
	}
	
	private void initHttpClient() throws InitHttpException {
		// 5000 * 60 * 6 ms is 1,800,000 ms, thirty minutes to establish a connection. The read
		// timeout below is Integer.MAX_VALUE so that an idle push stream is not cut off by a
		// socket timeout.
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000 * 60 * 6);
		HttpConnectionParams.setSoTimeout(httpParams, Integer.MAX_VALUE);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpClientParams.setRedirecting(httpParams, true);
		String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
		HttpProtocolParams.setUserAgent(httpParams, userAgent);
		try {
			// Each call builds a new client, so the previous client's connection manager is shut
			// down first to release its connections. The shared httpParams object is reused.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			// A thread-safe manager is needed because the stream, heartbeat and logout threads can
			// all execute on the same client at once.
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams, schReg);
			httpClient = new DefaultHttpClient(conMgr, httpParams);
		} catch (Exception e) {
			Log.e(TAG, "set http client param error: ", e);
			throw new InitHttpException(e.getMessage());
		} 
	}
	 
	private void connectServer() throws ConnectionException {
		stoped = false;
		Log.v(TAG, "start connect server " + url);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", deviceToken);
		// The device token goes in as the username query parameter, and changeToGetUrl adds a
		// timestamp.
		HttpGet httpRequest =  new HttpGet(changeToGetUrl(url, params));
		
		httpRequest.setHeader("Connection", "Keep-Alive");
		
		HttpResponse httpResponse;
		HttpEntity httpEntity = null;
		try {
			httpResponse = httpClient.execute(httpRequest);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				boolean isFirst = true;
				
				// CONNECTION is reported as soon as the status is 200, before any of the body has
				// been read.
				onSuccessful(onConnectionListener, ConnectionType.CONNECTION);

				httpEntity = httpResponse.getEntity();
		        InputStream is = httpEntity.getContent();
		        
		        byte[] buf = new byte[200 * 1024];
		        // buffer keeps what has been read and is not yet a whole message: a read may hold
		        // part of a message, or several
		        ByteBuffer buffer = ByteBuffer.allocate(200 * 1024);
		        // Each pass either takes one whole message already in buffer or reads more bytes.
		        // messageEnd's result is used as the byte length of the first complete message at
		        // the start of the buffer, and 0 means more data is needed. When it is positive,
		        // no read happens and len stays 0.
		        while (true) {
		            int end = HTTPPersistentConnection.messageEnd(buffer);
		            // The read is capped at buffer.remaining() so that the put below cannot
		            // overflow the 200 KB buffer.
		            int len = end > 0 ? 0 : is.read(buf, 0, buffer.remaining());
		            if (len == -1) {
		                break;
		            }
		            
		            // Checked only after a read returns, so a stop takes effect once the server
		            // sends data or a message is already buffered.
		            if (stoped == true) {
		            	Log.v(TAG, "persistent connection stoped");
		            	break;
		            }
		            
		            if (end == 0) {
		            	buffer.put(buf, 0, len);
		            	continue;
		            }
		            // Decoded with the platform default charset. flip sets the limit to the bytes
		            // held, position(end) skips the message, and compact moves the rest to the
		            // front. With 30 bytes held and end 12, the 18 leftover bytes start at index 0
		            // and position becomes 18.
		            String msg = new String(buffer.array(), 0, end);
		            buffer.flip().position(end);
		            buffer.compact();
		            
		            // Empty or heartbeat frames reach the listener as the fixed string
		            // EXTRA_HEART_BEAT and skip the JSON handling.
		            if (StringUtil.isEmpty(msg) || "heartbeat".equals(msg)) {
		            	if (onConnectionListener != null) {
		            		onConnectionListener.onMessage("EXTRA_HEART_BEAT");
		            	}
		            	continue;
		            }
		            
		            // A logout frame ends the loop normally, so the code after the loop marks the
		            // connection stopped and calls onConnectionClosed.
		            if ("logout".equals(msg)) {
		            	break;
		            }
		            
		            // Hello ends a heartbeat round trip. The oldest queued heartbeat thread is
		            // interrupted and the flag is cleared, so the next heartbeat() call can send
		            // again.
		            if ("Hello\r\n\r\n".equals(msg)) {
		            	Thread t = mHeartbeatList.poll();
		            	if (t != null) {
		            		t.interrupt();
		            	}
		            	CPLog.v(TAG, "receiver heartbeat msg.");
		            	heartbeat = false;
		            } else if (onConnectionListener != null) {
		            	CloudPushMessage recvMsg = JsonUtil.fromJson(msg, CloudPushMessage.class);
		            	// The first data message must parse to a CloudPushMessage with the SUCCESS
		            	// code; otherwise it is reported as a ConnectionException and the stream
		            	// is dropped. Later messages are forwarded raw, with no check.
		            	if (isFirst) {
		            		if (recvMsg != null && recvMsg.getCode() == BaseMessage.SUCCESS) {
		            			isFirst = false;
		            			onConnectionListener.onMessage(msg);
		            		} else {
		            			onConnectionListener.onError(new ConnectionException(msg));
		            			break;
		            		}
		            	} else {
		            		onConnectionListener.onMessage(msg);
		            	}
		            }
		            
		            CPLog.v(TAG, msg);
		        }
			} else {
				// The body of a non-200 reply is passed to the listener as the error text, and
				// then errorResponse starts a logout.
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				if (onConnectionListener != null) {
					onConnectionListener.onError(new ConnectionException(strResult));
				}
				errorResponse(strResult);
			}
		} catch (IOException e) {
			Log.e(TAG, "Exception", e);
			stoped = true;
			throw new ConnectionException(e.getMessage());
		} finally {
			// Releases the stream's connection back to the manager however the loop ended.
			// httpEntity is still null here when the status was not 200.
			EntityUtils.consumeQuietly(httpEntity);
		}
		
		stoped = true;
		if (onConnectionListener != null) {
			onConnectionListener.onConnectionClosed();
		}
		Log.v(TAG, "persistent connection closed.");
	}
	
	/**
	 * Runs on its own thread and replaces httpClient before posting, so the result arrives only
	 * through the listener: onSuccessful with LOGIN or UNREGISTER, or onError.
	 */
	public void register(RegInfo regInfo, boolean unRegister) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					initHttpClient();
					loginServer(regInfo, unRegister);
				} catch (InitHttpException e) {
					onError(onConnectionListener, e, "http client init error, url=" + url);
				} catch (LoginException e) {
					onError(onConnectionListener, e, "device login error, url=" + url);
				} catch (UnRegisterException e) {
					onError(onConnectionListener, e, "device login error, url=" + url);
				} catch (BaseException e) {
					onError(onConnectionListener, e, "device login error, url=" + url);
				}
			}
		}).start();
	}
	
	public void login(RegInfo regInfo) {
		register(regInfo, false);
	}
	
	public void unregister(RegInfo regInfo) {
		register(regInfo, true);
	}
	
	/**
	 * POSTs regInfo as UTF-8 JSON and counts the call as done only when the body parses to a
	 * CloudPushMessage with the SUCCESS code. unRegister only chooses which exception type and
	 * ConnectionType are used.
	 */
	private void loginServer(RegInfo regInfo, boolean unRegister) throws BaseException {
		Log.v(TAG, "start login server." + url);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", deviceToken);
		
		HttpPost httpRequest = new HttpPost(url);
		httpRequest.setHeader("Accept", "application/json");
		httpRequest.setHeader("Content-type", "application/json");
		httpRequest.setHeader("Connection", "close");
		
		Gson gson = new Gson();
		try {
			StringEntity entity = new StringEntity(gson.toJson(regInfo), "UTF-8");
			httpRequest.setEntity(entity);
		} catch (java.nio.charset.UnsupportedCharsetException e1) { // what StringEntity(String, charset) throws in HttpClient 4.5
			if (unRegister) {
				throw new UnRegisterException(e1.getMessage());
			} else {
				throw new LoginException(e1.getMessage());
			}
		}
		
		HttpResponse httpResponse;
		HttpEntity httpEntity = null;
		try {
			httpResponse = httpClient.execute(httpRequest);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// This throw is inside the try, so the catch below wraps it again in the same type,
			// using e.getMessage().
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
	        
	        byte[] buf = new byte[200 * 1024];
	        ByteBuffer buffer = ByteBuffer.allocate(200 * 1024);
	        // Only one read is parsed, so the reply must arrive within the first read of up to 200
	        // KB. An empty body (-1) gives no callback and no exception.
	        int len = is.read(buf);
	        if (len != -1) {
	            buffer.clear();
	            buffer.put(buf, 0, len);
	            String msg = new String(buffer.array(), 0, len);

	            ConnectionType connType = ConnectionType.LOGIN;
            	CloudPushMessage recvMsg = JsonUtil.fromJson(msg, CloudPushMessage.class);
            	if (unRegister) {
            		connType = ConnectionType.UNREGISTER;
            		if (recvMsg == null || recvMsg.getCode() != BaseMessage.SUCCESS) {
                		throw new UnRegisterException(msg);
            		} else {
            			onSuccessful(onConnectionListener, connType, msg);
            		}
            	} else {
            		if (recvMsg == null || recvMsg.getCode() != BaseMessage.SUCCESS) {
                		throw new LoginException(msg);
            		} else {
            			onSuccessful(onConnectionListener, connType, msg);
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
	 * Called on a non-200 stream reply. stop runs logout on another thread, so the stream thread
	 * does not wait for it.
	 */
	private void errorResponse(String msg) {
		Log.e(TAG, msg);
		stop();
	}
	
	public void setOnConnectionListener(ConnectionListener onNotificationListener) {
		this.onConnectionListener = onNotificationListener;
	}
	
	public int sendAck() {
		return 0;
	}
	
	/**
	 * Does nothing unless a stream is running. The request itself goes out on a separate thread.
	 */
	public void heartbeat() {
		if (!stoped) {
			doHeartbeat();
		}
	}
	
	private void doHeartbeat() {
		// Only one heartbeat request goes out at a time; while one is outstanding, further calls
		// just log.
		if (heartbeat) {
			Log.i(TAG, deviceToken + " send heartbeat ......");
			return;
		}
		Thread t = new Thread(new Runnable() {
	
			@Override
			public void run() {
				heartbeat = true;
				Log.i(TAG, deviceToken + " send heartbeat listen notification.");
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", deviceToken);
				params.put("action", "heartbeat");
				HttpGet httpRequest;
				try {
					httpRequest = new HttpGet(changeToGetUrl(url, params));
					// The reply body is consumed so that the pooled connection is released. The
					// server's acknowledgement comes on the push stream as Hello.
					EntityUtils.consume(httpClient.execute(httpRequest).getEntity());
					Log.v(TAG, "send heartbeat success");
				} catch (Exception e) {
					onError(onConnectionListener, new HeartbeatException(e.getMessage()), "heartbeat error");
				}
				// Cleared whether the request succeeded or failed.
				heartbeat = false;
			}
		});
		// Queued before start so that the read loop can find it when Hello arrives.
		mHeartbeatList.add(t);
		t.start();
	}
	
	/**
	 * Asynchronous: it returns at once, and stoped becomes true only after the logout request
	 * succeeds.
	 */
	public void stop() {
		logout();
	}
	
	public boolean isStoped() {
		return stoped;
	}
	
	private void logout() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "device " + deviceToken + " logout");
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", deviceToken);
				params.put("action", "logout");
				HttpGet httpRequest;
				try {
					httpRequest = new HttpGet(changeToGetUrl(url, params));
					httpClient.execute(httpRequest);
					// Releases this client's connections. A later start or register builds a new
					// client through initHttpClient.
					httpClient.getConnectionManager().shutdown();
					if (onConnectionListener != null) {
						onConnectionListener.onConnectionClosed();
					}
					stoped = true;
					Log.v(TAG, "logout success.");
				} catch (Exception e) {
					// On failure, stoped and the client are left as they were.
					onError(onConnectionListener, new LogoutException(e.getMessage()), "logout error.");
				}
			}
		}).start();
	}
	
	// url + "/" + deviceToken + "/" + verifyCode
	private String getPushServerURL(String url) {
		int i = url.lastIndexOf("/");
		String s = "";
		if (i < url.length()-1) {
			s = url + "/";
		} else {
			s = url;
		}
		return (s + deviceToken) + "/" + verifyCode;
	}
	
	private String changeToGetUrl(String url, Map<String, String> params) {
		if(StringUtil.isEmpty(url)) {
			return url;
		}
		if(params == null || params.size() <= 0) {
			params = new HashMap<String, String>();
		}
		
		// A millisecond timestamp makes every GET URL distinct. It is written into the caller's
		// map when one was given, and it keeps the builder from ever being empty before the
		// trailing & is removed.
		params.put("_current_time_", "" + new Date().getTime());
		
		int index = url.indexOf("?");
		StringBuilder sb = new StringBuilder(100);
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if(StringUtil.isEmpty(entry.getKey())) {
				continue;
			}
			
			String val = entry.getValue();
			// Values that StringUtil treats as empty are sent as "key=" with nothing after it.
			if(StringUtil.isEmpty(val)) {
				val = "";
			}
			try {
				sb.append(entry.getKey()).append("=").append(URLEncoder.encode(val, "UTF-8")).append("&");
			} catch (UnsupportedEncodingException e) {
				// ignore encoding exception
				e.printStackTrace();
			}
		}
		sb.deleteCharAt(sb.length()-1);
		if ( index == -1 ) {
			url += "?" + sb.toString();
		} else {
			url += "&" + sb.toString();
		}
		return url;
	}
}
