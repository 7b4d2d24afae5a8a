package com.easemob.chat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the IM SDK's command body: an action and its parameters, in the order they were
 * sent (the app reads the parameter names in order).
 */
public class CmdMessageBody extends MessageBody {
	public String action;
	public Map<String, String> params = new LinkedHashMap<String, String>();

	public CmdMessageBody(String action) {
		this.action = action;
	}
}
