/*
 * Shared base for request senders: it keeps the gateway URL, the app credentials and the fixed
 * protocol fields, and supplies helpers that a subclass chains for each request. encodeParams
 * turns a JSON object into an encrypted key=value string, buildSignature signs the fixed fields
 * together with that string, and readStream turns the response body into text.
 */
package com.cn21.clientccg.net;

import android.text.TextUtils;

import com.cn21.clientccg.util.AppHelper;
import com.cn21.clientccg.util.AppHelper.LogLevel;
import com.cn21.clientccg.util.CipherHelper;
import com.cn21.clientccg.util.CryptoUtil;
import com.cn21.clientccg.util.KeyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * implement the basic function used to build query parameters
 */
public abstract class BaseApiClient implements RequestSender{

	protected String baseUrl = "http://gateway.example/";
	protected final String format = "json";
	protected final String VERSION = "v1.0";
	protected final String clientType = "1";
	protected String APP_ID = "";
	protected String appSecret  = "";
	
	/**
	 * An empty or null baseUrl keeps the default; appId and appSecret are taken only as a pair, so
	 * a null in either leaves both as empty strings.
	 */
	protected BaseApiClient(String baseUrl, String appId, String appSecret){
		
		if(!TextUtils.isEmpty(baseUrl)){
			this.baseUrl = baseUrl;
		}
		
		if(null != appId && null != appSecret){
			this.APP_ID = appId;
			this.appSecret = appSecret;
		}
	}
	

	
	/**
	 * Read InputStream and convert to String object
	 */
	protected String readStream(InputStream inStream) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		
		try {  
			reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"), 8 * 1024);  
			String line = null;  
			while ((line = reader.readLine()) != null) {     
				// Every line, the last one included, gets a trailing newline, so a body "ok" comes
				// back as "ok\n".
				sb.append(line + "\n");  
			}  
		} catch (IOException e) {  
			e.printStackTrace();
			// A read failure returns an empty string, never partial text.
			sb.delete(0, sb.length());
			AppHelper.log(LogLevel.Error, "response inputstream convert to string exception >>> "+e.getMessage(), e);
		} finally {  
			try {  
				if(inStream != null){
					inStream.close();
				}
				
				if(reader != null){
					reader.close();
				}
			} catch (IOException e) {  
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Json object to encrypted request parameter string
	 */
	protected String encodeParams(JSONObject jsonParams, String sessionKey){
		if(jsonParams != null){
			StringBuffer sb = new StringBuffer();
			Iterator<?> iter = jsonParams.keys();
			while(iter.hasNext()){
				String key = iter.next().toString();
				String value = jsonParams.optString(key);
				sb.append(key + "=" + value + "&");
			}
			
			// Pairs follow JSONObject.keys() order; {a:1,b:"x"} becomes "a=1&b=x" once the
			// trailing & is removed.
			if(sb.length() > 0){
				sb = sb.deleteCharAt(sb.length()-1);
			}
			
			String parameters = null;
			try {
				CipherHelper cipherHelper = new CipherHelper();
				// Any exception here, a null sessionKey included, is logged and leaves parameters
				// null, the same result as a null jsonParams.
				parameters = cipherHelper.encrypt(sb.toString(), "UTF-8", KeyUtil.buildKey(sessionKey.getBytes())); 
			} catch (Exception e) {
				e.printStackTrace();
				AppHelper.log(LogLevel.Error, "json to request parameter Exception >>> " + jsonParams.toString(), e);
			} 
			
			return parameters;
		}
		
		return null;
	}
	
	/**
	 * Build signature string used to verify legitimacy.
	 */
	protected String buildSignature(String appId, String clientType, String format, String version, String params, String appSecret){
		// The five values are joined with no separator, in this order, before being signed with
		// appSecret.
		String connStr = appId + clientType + format + version + params;
		return CryptoUtil.encode(CryptoUtil.sign(connStr, appSecret));
	}
}
