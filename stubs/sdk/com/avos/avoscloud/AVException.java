package com.avos.avoscloud;

/** Stand-in for the file store SDK's failure: a code (as below) and a message. */
public class AVException extends Exception {
	/** The store could not be reached or did not answer. */
	public static final int CONNECTION_FAILED = 100;
	/** The store holds no file under that id. */
	public static final int OBJECT_NOT_FOUND = 101;

	private final int code;

	public AVException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
