package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's error of a dialog that could not be shown.
 */
public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}
