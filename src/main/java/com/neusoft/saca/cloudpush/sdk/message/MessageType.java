/*
 * The TP field carries these names, so the spelling of the constants must not change.
 */
package com.neusoft.saca.cloudpush.sdk.message;

/**
 * Kinds of pushed message, named by the TP field: NOTIFICATION goes to the status bar, COMMAND
 * and USERDEF are handed to the app.
 */
public enum MessageType {
	NOTIFICATION, COMMAND, USERDEF
}
