package com.avos.avoscloud;

/** Stand-in for the file store SDK's callback with a file's bytes, called on the main looper. */
public abstract class GetDataCallback {
	public abstract void done(byte[] data, AVException e);
}
