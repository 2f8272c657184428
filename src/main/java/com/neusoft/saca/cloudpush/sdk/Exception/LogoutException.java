/*
 * Only the type is added, which separates logout failures from other push errors.
 */
package com.neusoft.saca.cloudpush.sdk.Exception;

/**
 * Thrown when the logout request failed.
 */
public class LogoutException extends BaseException {

	private static final long serialVersionUID = 1L;

	public LogoutException(String message) {
		super(message);
	}
}
