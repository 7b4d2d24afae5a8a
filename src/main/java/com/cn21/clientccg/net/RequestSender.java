package com.cn21.clientccg.net;

import org.json.JSONObject;

/**
 * Interface: provides an approach to send http request 
 */
public interface RequestSender {
	
	/**
	 *  Approach to send request,then get the original response string
	 *  actionName: path relative to the base url
	 *  json: request parameters in json format
	 */
	public String sendRequest(String actionName, JSONObject json);
}
