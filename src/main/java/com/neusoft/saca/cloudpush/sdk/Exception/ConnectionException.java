/*
 * Adds nothing to BaseException but its type, letting handlers tell stream failures apart.
 */
package com.neusoft.saca.cloudpush.sdk.Exception;

/**
 * Thrown when the access-node stream failed or was refused.
 */
public class ConnectionException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}
}
