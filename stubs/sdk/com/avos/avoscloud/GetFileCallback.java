package com.avos.avoscloud;

/** Stand-in for the file store SDK's callback with a file found by id, called on the main looper. */
public abstract class GetFileCallback<T extends AVFile> {
	public abstract void done(T file, AVException e);
}
