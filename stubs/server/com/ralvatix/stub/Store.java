package com.ralvatix.stub;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The backend stand-in's state, kept for the life of the process. {@link #data} is what an
 * operator would enter, read from stubs/server/data.json (or the file that -Dstub.data names);
 * everything else is what the app sent before.
 */
public class Store {
	public final JsonObject data;

	public Store() {
		String file = System.getProperty("stub.data", "stubs/server/data.json");
		try {
			Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			try {
				data = JsonParser.parseReader(reader).getAsJsonObject();
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("backend stand-in: can't read " + file, e);
		}
	}

	/** The app's success convention: {"success":true,"msg":...}. */
	public static Map<String, Object> ok(Object msg) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("success", true);
		answer.put("msg", msg);
		return answer;
	}

	/** The app's failure convention: {"success":false,"msg":"..."}. */
	public static Map<String, Object> fail(String msg) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("success", false);
		answer.put("msg", msg);
		return answer;
	}
}
