/*
 * Adds only its type, letting callers tell HTTP setup failures apart from request failures.
 */
package com.neusoft.saca.cloudpush.sdk.Exception;

/**
 * Thrown when the HTTP client could not be set up.
 */
public class InitHttpException extends BaseException {

	private static final long serialVersionUID = 1L;

	public InitHttpException(String message) {
		super(message);
	}
}
