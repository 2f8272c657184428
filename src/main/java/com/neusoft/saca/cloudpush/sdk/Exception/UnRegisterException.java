/*
 * Type-only subclass of BaseException that lets handlers single out unregister failures.
 */
package com.neusoft.saca.cloudpush.sdk.Exception;

/**
 * Thrown when unregister was refused or failed.
 */
public class UnRegisterException extends BaseException {

	private static final long serialVersionUID = 1L;

	public UnRegisterException(String message) {
		super(message);
	}
}
