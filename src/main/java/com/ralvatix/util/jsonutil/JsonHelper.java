/*
 * Turns JSON text into strings, objects or lists through one shared Gson instance. The keyed calls
 * go through getElement, which parses the text and picks one member of the top-level object.
 */
package com.ralvatix.util.jsonutil;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 用 Gson 解析服务器返回的 JSON。带 key 的方法取最外层对象中 key 对应的部分，
 * 不带 key 的取整个 JSON。取不到或解析不了时返回 null。
 */
public class JsonHelper {

	private static Gson gson = new Gson();

	/**
	 * key 对应的值的文字形式，如 "success" 为 true 时得到 "true"
	 */
	public static String getString(String json, String key) {
		JsonElement element = getElement(json, key);
		if (element == null || element.isJsonNull()) {
			return null;
		}
		// A primitive gives its bare text, such as a number 68.0 giving "68.0". An object or array
		// comes back as its JSON text.
		return element.isJsonPrimitive() ? element.getAsString() : element.toString();
	}

	public static <T> T getData(String json, Class<T> clazz) {
		try {
			return gson.fromJson(json, clazz);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static <T> T getData(String json, Class<T> clazz, String key) {
		JsonElement element = getElement(json, key);
		try {
			// When the key is absent or the root cannot be parsed, this returns null without
			// calling Gson.
			return element == null ? null : gson.fromJson(element, clazz);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static <T> List<T> getList(String json, Type type) {
		try {
			return gson.fromJson(json, type);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static <T> List<T> getList(String json, Type type, String key) {
		JsonElement element = getElement(json, key);
		try {
			// The type should describe a List, for example new TypeToken<List<X>>(){}.getType();
			// the result is returned as List<T> without a check.
			return element == null ? null : gson.<List<T>>fromJson(element, type);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static JsonElement getElement(String json, String key) {
		try {
			JsonElement root = JsonParser.parseString(json);
			// A root that is an array or a primitive has no keys, so it yields null, and
			// JsonObject.get also returns null for an absent key.
			return root.isJsonObject() ? root.getAsJsonObject().get(key) : null;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}
}
