/*
 * Common checked supertype, so callers can catch any push-client failure in one clause.
 */
package com.neusoft.saca.cloudpush.sdk.Exception;

/**
 * Base of the push client's errors; the message is what the listener's onError hands on.
 */
public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}
}
