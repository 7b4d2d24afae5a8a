/*
 * Holds a message's fields and turns them into JSON and back. fromJson reads a missing type as
 * TXT, turns numeric attributes into ints and all others into strings. getIntAttribute accepts an
 * int or a parsable string and throws EaseMobException for anything else.
 */
package com.easemob.chat;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.easemob.exceptions.EaseMobException;

/**
 * Stand-in for the IM SDK's message: type, body, sender, receiver, id, time and attributes
 * (strings and ints). It travels to the backend stand-in and is kept on the device as the JSON of
 * {@link #toJson()}: {"id","from","to","time","type":"TXT"|"IMAGE"|"CMD","text" | "file","path" |
 * "action","params":{..}, "attrs":{..}}.
 */
public class EMMessage {
	public enum Type {
		TXT, IMAGE, CMD
	}

	public boolean isAcked;
	public boolean isDelivered;

	Type type;
	MessageBody body;
	String from;
	String to;
	String msgId = UUID.randomUUID().toString();
	long msgTime = System.currentTimeMillis();
	boolean unread;
	final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	private EMMessage(Type type) {
		this.type = type;
	}

	/** A message from the signed-in account. */
	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.from = EMChatManager.getInstance().getCurrentUser();
		return message;
	}

	public static EMMessage createReceiveMessage(Type type) {
		return new EMMessage(type);
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public Type getType() {
		return type;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/** Sets the receiver. */
	public void setReceipt(String to) {
		this.to = to;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public void setAttribute(String name, int value) {
		attributes.put(name, value);
	}

	public String getStringAttribute(String name) throws EaseMobException {
		Object value = attributes.get(name);
		if (value == null) {
			throw new EaseMobException("no attribute " + name);
		}
		return String.valueOf(value);
	}

	public int getIntAttribute(String name) throws EaseMobException {
		Object value = attributes.get(name);
		if (value instanceof Integer) {
			return (Integer) value;
		}
		try {
			return Integer.parseInt(String.valueOf(value));
		} catch (NumberFormatException e) {
			throw new EaseMobException("no int attribute " + name);
		}
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", msgId);
		json.put("from", from);
		json.put("to", to);
		json.put("time", msgTime);
		json.put("type", type.name());
		if (body instanceof TextMessageBody) {
			json.put("text", ((TextMessageBody) body).getMessage());
		} else if (body instanceof ImageMessageBody) {
			ImageMessageBody image = (ImageMessageBody) body;
			json.put("file", image.fileId);
			json.put("path", image.file == null ? null : image.file.getPath());
		} else if (body instanceof CmdMessageBody) {
			CmdMessageBody cmd = (CmdMessageBody) body;
			json.put("action", cmd.action);
			json.put("params", new JSONObject(cmd.params));
		}
		json.put("attrs", new JSONObject(attributes));
		return json;
	}

	static EMMessage fromJson(JSONObject json) throws JSONException {
		EMMessage message = new EMMessage(Type.valueOf(json.optString("type", "TXT")));
		message.msgId = json.getString("id");
		message.from = json.optString("from", null);
		message.to = json.optString("to", null);
		message.msgTime = json.optLong("time", message.msgTime);
		if (message.type == Type.TXT) {
			message.body = new TextMessageBody(json.optString("text", ""));
		} else if (message.type == Type.IMAGE) {
			ImageMessageBody image = new ImageMessageBody(json.isNull("path") ? null : new File(json.getString("path")));
			image.fileId = json.optString("file", null);
			message.body = image;
		} else {
			CmdMessageBody cmd = new CmdMessageBody(json.optString("action", null));
			JSONObject params = json.optJSONObject("params");
			for (Iterator<String> it = params == null ? null : params.keys(); it != null && it.hasNext();) {
				String key = it.next();
				cmd.params.put(key, params.getString(key));
			}
			message.body = cmd;
		}
		JSONObject attrs = json.optJSONObject("attrs");
		for (Iterator<String> it = attrs == null ? null : attrs.keys(); it != null && it.hasNext();) {
			String key = it.next();
			Object value = attrs.get(key);
			message.attributes.put(key, value instanceof Number ? (Object) ((Number) value).intValue() : String.valueOf(value));
		}
		return message;
	}
}
