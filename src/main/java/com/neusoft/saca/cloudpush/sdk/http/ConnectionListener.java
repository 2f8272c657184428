/*
 * Contract through which the connection reports messages, errors, closing and successes. The
 * callbacks arrive off the UI thread, so implementations must post any view work themselves.
 */
package com.neusoft.saca.cloudpush.sdk.http;

import com.neusoft.saca.cloudpush.sdk.Exception.BaseException;
import com.neusoft.saca.cloudpush.sdk.code.ConnectionType;

/**
 * Callbacks of HTTPPersistentConnection; they run on the connection's own threads.
 */
public interface ConnectionListener {

	/** A message read from the stream (a heartbeat arrives as "EXTRA_HEART_BEAT"). */
	void onMessage(String message);

	void onError(BaseException e);

	/** The stream ended or the connection logged out. */
	void onConnectionClosed();

	/** A request succeeded; message is the server's answer (may be empty). */
	void onSuccessful(ConnectionType type, String message);
}
