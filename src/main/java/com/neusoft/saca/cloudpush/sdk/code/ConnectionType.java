/*
 * Passed to ConnectionListener.onSuccessful to say which request the accompanying message answers.
 */
package com.neusoft.saca.cloudpush.sdk.code;

/**
 * What a successful request was: login (register), the access-node stream, its reconnection, or
 * unregister.
 */
public enum ConnectionType {
	LOGIN, CONNECTION, RECONNECTION, UNREGISTER
}
