package com.ralvatix.stub;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The backend stand-in's state, kept for the life of the process. {@link #data} is what an
 * operator would enter, read from stubs/server/data.json (or the file that -Dstub.data names).
 * Every array of that file becomes a {@link #table} at start (a copy of its rows); the calls then
 * add to and change the tables, so what they answer comes from that data and from what the app
 * sent before. An area keeps its own state in tables of its own name (members, shops, concerns,
 * config ... are taken); a row's fields whose names start with "_" are the server's own and are
 * never sent (see {@link #view}).
 */
public class Store {
	/** What protects memberdes: Common.encrypt(guid, KEY) on the app's side. */
	static final String KEY = "ENCRYPTION_KEY";

	public final JsonObject data;
	private final Map<String, List<JsonObject>> tables = new HashMap<String, List<JsonObject>>();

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
		for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
			if (entry.getValue().isJsonArray()) {
				for (JsonElement row : entry.getValue().getAsJsonArray()) {
					table(entry.getKey()).add(row.getAsJsonObject().deepCopy());
				}
			}
		}
	}

	/** The rows of a table, empty when nothing holds it yet. */
	public List<JsonObject> table(String name) {
		List<JsonObject> rows = tables.get(name);
		if (rows == null) {
			rows = new ArrayList<JsonObject>();
			tables.put(name, rows);
		}
		return rows;
	}

	/** The first row of a table whose field reads as value, or null. */
	public JsonObject find(String table, String field, Object value) {
		for (JsonObject row : table(table)) {
			if (String.valueOf(value).equals(text(row, field))) {
				return row;
			}
		}
		return null;
	}

	/** One more than the highest number in that field of the table. */
	public int nextId(String table, String field) {
		int max = 0;
		for (JsonObject row : table(table)) {
			max = Math.max(max, number(row, field));
		}
		return max + 1;
	}

	public JsonObject member(String guid) {
		return given(guid) ? find("members", "mobile_guid", guid) : null;
	}

	public JsonObject memberById(int id) {
		return id > 0 ? find("members", "member_id", id) : null;
	}

	/**
	 * The member a call comes from: the one memberdes (or token) names when it is given, else the
	 * one of the guid parameter. An unreadable memberdes and an unknown member are refused. Marks
	 * when the member was last seen ("_seen", ms).
	 */
	public JsonObject caller(BackendServer.Request request) throws Refusal {
		String des = given(request.get("memberdes")) ? request.get("memberdes") : request.get("token");
		JsonObject member = member(given(des) ? guidOf(des) : request.get("guid"));
		if (member == null) {
			throw new Refusal("用户不存在");
		}
		member.addProperty("_seen", System.currentTimeMillis());
		return member;
	}

	/** Reads memberdes: uppercase hex of DES/ECB/PKCS5Padding(guid) under the first 8 bytes of KEY. */
	public static String guidOf(String memberdes) throws Refusal {
		try {
			if (memberdes.length() % 2 != 0) {
				throw new IllegalArgumentException(memberdes);
			}
			byte[] bytes = new byte[memberdes.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(memberdes.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(KEY.getBytes("UTF-8"), 8), "DES"));
			return new String(cipher.doFinal(bytes), "UTF-8");
		} catch (Exception e) {
			throw new Refusal("认证串格式不正确");
		}
	}

	/**
	 * A member as the app reads it: its own fields but the server's ("_..."), and those worked out
	 * from other rows: its shop (sh_name, sh_addr, sh_tel), its referrer (link_man_name), how many
	 * follow it (fans_num) and how many it follows (focus_num).
	 */
	public JsonObject view(JsonObject member) {
		JsonObject view = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : member.entrySet()) {
			if (!entry.getKey().startsWith("_")) {
				view.add(entry.getKey(), entry.getValue().deepCopy());
			}
		}
		JsonObject shop = find("shops", "shop_id", number(member, "shop_id"));
		view.addProperty("sh_name", shop == null ? "" : text(shop, "shop_name"));
		view.addProperty("sh_addr", shop == null ? "" : text(shop, "addr"));
		view.addProperty("sh_tel", shop == null ? "" : text(shop, "tel"));
		JsonObject link = memberById(number(member, "link_man_id"));
		view.addProperty("link_man_name", link == null ? "" : text(link, "member_name"));
		int fans = 0, focus = 0;
		for (JsonObject concern : table("concerns")) {
			fans += number(concern, "friend_id") == number(member, "member_id") ? 1 : 0;
			focus += number(concern, "member_id") == number(member, "member_id") ? 1 : 0;
		}
		view.addProperty("fans_num", fans);
		view.addProperty("focus_num", focus);
		return view;
	}

	/** A field as text: "" when missing or null. */
	public static String text(JsonObject row, String field) {
		JsonElement value = row.get(field);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	/** A field as a whole number: 0 when missing or not a number. */
	public static int number(JsonObject row, String field) {
		try {
			return (int) Double.parseDouble(text(row, field));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Whether the app sent a value: not missing, blank or "null". */
	public static boolean given(String value) {
		return value != null && value.trim().length() > 0 && !"null".equals(value);
	}

	/** The time as the backend writes it (create_time ...). */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Metres between two points (longitude, latitude in degrees). */
	public static double distance(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/**
	 * The texts the backend would send by SMS, the last one per phone number. Kept in the system
	 * properties so that every class loader of the process (each Robolectric sandbox) sees the
	 * same box, whichever one holds the port.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, String> outbox() {
		synchronized (System.getProperties()) {
			Object box = System.getProperties().get("backend.stub.sms");
			if (box == null) {
				box = new ConcurrentHashMap<String, String>();
				System.getProperties().put("backend.stub.sms", box);
			}
			return (Map<String, String>) box;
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

	/** A call refused with the failure convention; a call throws it, the server answers it. */
	public static class Refusal extends Exception {
		public final Map<String, Object> answer;

		public Refusal(String msg) {
			super(msg);
			answer = fail(msg);
		}
	}
}
