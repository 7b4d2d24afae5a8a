package com.easemob.exceptions;

/** Stand-in for the IM SDK's checked exception (not signed in, send failed, no such attribute). */
public class EaseMobException extends Exception {
	public EaseMobException(String message) {
		super(message);
	}
}
