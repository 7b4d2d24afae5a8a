package com.easemob.chat;

import java.io.File;

/**
 * Stand-in for the IM SDK's image body: a local file on the sender's side; sending uploads it to
 * the file store stand-in, and the peer's copy holds only the file id there.
 */
public class ImageMessageBody extends MessageBody {
	File file;
	String fileId;

	public ImageMessageBody(File file) {
		this.file = file;
	}

	/** The picture's file on this device: the sender's own; null for a received picture. */
	public String getLocalUrl() {
		return file == null ? null : file.getPath();
	}

	/** Where the file store serves the picture once it is sent; null before. */
	public String getRemoteUrl() {
		return fileId == null ? null : EMChatManager.FILE_URL + "?action=get&id=" + fileId;
	}
}
