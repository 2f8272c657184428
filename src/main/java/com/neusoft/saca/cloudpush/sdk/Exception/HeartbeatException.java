/*
 * Adds only its type to BaseException, so handlers can single out heartbeat failures.
 */
package com.neusoft.saca.cloudpush.sdk.Exception;

/**
 * Thrown when a heartbeat request failed.
 */
public class HeartbeatException extends BaseException {

	private static final long serialVersionUID = 1L;

	public HeartbeatException(String message) {
		super(message);
	}
}
