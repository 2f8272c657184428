/*
 * Only its type differs from BaseException, so handlers can catch login refusals separately.
 */
package com.neusoft.saca.cloudpush.sdk.Exception;

/**
 * Thrown when login (register) was refused or failed.
 */
public class LoginException extends BaseException {

	private static final long serialVersionUID = 1L;

	public LoginException(String message) {
		super(message);
	}
}
