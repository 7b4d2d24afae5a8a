package com.easemob.chat;

import java.io.File;

/**
 * Stand-in for the IM SDK's image body: a local file on the sender's side; sending uploads it to
 * the file store stand-in, and the peer's copy holds the file id there.
 */
public class ImageMessageBody extends MessageBody {
	File file;
	String fileId;

	public ImageMessageBody(File file) {
		this.file = file;
	}
}
