/*
 * Sends one request as an HTTP POST to baseUrl plus the action name. The body is form-style text
 * holding the app id, the fixed protocol fields, the encrypted parameters and their signature. A
 * 200 response body is returned as text; any other status or any exception gives an empty string.
 */
package com.cn21.clientccg.net;

import com.cn21.clientccg.util.AppHelper;
import com.cn21.clientccg.util.AppHelper.LogLevel;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * http request sender
 */
public class HttpApiClient extends BaseApiClient {
	
	protected HttpApiClient(String baseUrl, String appId, String appSecret){
		super(baseUrl,appId,appSecret);
	}
	
	private String buildQueryString(JSONObject json) {
		// The app secret also serves as the encryption session key, so encryption and signing both
		// depend on the same value.
		String paras = encodeParams(json, appSecret);
		String sign = buildSignature(APP_ID, clientType, format, VERSION, paras, appSecret);
		String queryStr = "appId=" + APP_ID 
				+ "&clientType=" + clientType
				+ "&format=" + format
				+ "&version=" + VERSION
				+ "&paras=" + paras
				+ "&sign=" + sign;
		return queryStr;
	}
	
	@Override
	public String sendRequest(String actionName, JSONObject json) {
		HttpURLConnection httpConn = null;
		try { 
			URL url = new URL(baseUrl + actionName);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Charset", "UTF-8");
			
			DataOutputStream dos = new DataOutputStream(httpConn.getOutputStream());
			// writeBytes keeps only the low byte of each char, so the body goes out as single-byte
			// text.
			dos.writeBytes(buildQueryString(json));
			dos.flush();
			dos.close();
			if(httpConn.getResponseCode() == 200){
        		return readStream(httpConn.getInputStream());
        	}else{
        		AppHelper.log(LogLevel.Error, "response http code >>> " + httpConn.getResponseCode());
        		return "";
        	}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			AppHelper.log(LogLevel.Error, "request IllegalArgumentException >>> " + e.getMessage(), e);
		} catch (IOException e) {
			e.printStackTrace();
			AppHelper.log(LogLevel.Error, "request IOException >>> " + e.getMessage(), e);
		} catch (Exception e) {
			e.printStackTrace();
			AppHelper.log(LogLevel.Error, "request other exception >>> " + e.getMessage(), e);
		} finally {
			if(httpConn != null){
				// The connection is dropped on every path, including after a successful read.
				httpConn.disconnect();
			}
		}
		
		return "";
	}


}
