package com.ralvatix.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The IM service's end of the backend stand-in (the app reaches it through the stand-in
 * com.easemob.chat.EMChatManager). It holds each account's messages until that account's
 * signed-in device fetches them, for the life of the process. Path /im.aspx on any host (the
 * stand-in uses http://service.example), form or query parameters:
 * <ul>
 * <li>action=login&amp;user=U&amp;password=P: any account signs in; answers
 * {"success":true,"msg":SESSION}, a number. A newer sign-in of the same account ends the older
 * session (its next poll answers "conflict").</li>
 * <li>action=logout&amp;user=U&amp;session=S: ends that session.</li>
 * <li>action=poll&amp;user=U&amp;session=S&amp;wait=SECONDS: hands over (and forgets) the
 * messages held for U, waiting up to SECONDS for one when none is held; answers
 * {"success":true,"msg":[MESSAGE, ...]}, or {"success":false,"msg":"conflict"} when S is no
 * longer U's session, "not signed in" when U has none.</li>
 * <li>action=send&amp;from=F&amp;to=T&amp;msg=MESSAGE: holds the message for T (whether signed in
 * or not); answers {"success":true,"msg":ID}.</li>
 * </ul>
 * MESSAGE is a JSON object: {"id","from","to","time" (ms), "type":"TXT" (default) | "IMAGE" |
 * "CMD", "text" (TXT), "file" (IMAGE: id in the file store, see FileCalls), "action" and
 * "params":{NAME:VALUE, ...} (CMD; the app reads the names, in order), "attrs":{NAME: string or
 * int, ...}}. send fills in id and time when missing and from and to from its parameters. A test
 * makes a peer write to the signed-in account by calling send itself, for example
 * from=peer&amp;to=ACCOUNT&amp;msg={"text":"你好","attrs":{"chat_name":"张三"}}.
 */
class ImCalls {
	private static final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private static final Map<String, List<JsonObject>> held = new HashMap<String, List<JsonObject>>();
	private static int lastSession;

	static void register(BackendServer server, final Store store) {
		server.on("/im.aspx", "login", new BackendServer.Call() {
			public Object answer(BackendServer.Request request) {
				sessions.put(request.get("user"), ++lastSession);
				store.notifyAll();
				return Store.ok(lastSession);
			}
		});
		server.on("/im.aspx", "logout", new BackendServer.Call() {
			public Object answer(BackendServer.Request request) {
				Integer session = sessions.get(request.get("user"));
				if (session != null && session == request.getInt("session", 0)) {
					sessions.remove(request.get("user"));
					store.notifyAll();
				}
				return Store.ok("");
			}
		});
		server.on("/im.aspx", "send", new BackendServer.Call() {
			public Object answer(BackendServer.Request request) {
				String msg = request.get("msg");
				JsonObject message = msg == null ? new JsonObject() : JsonParser.parseString(msg).getAsJsonObject();
				if (!message.has("id")) {
					message.addProperty("id", UUID.randomUUID().toString());
				}
				if (!message.has("time")) {
					message.addProperty("time", System.currentTimeMillis());
				}
				message.addProperty("from", request.get("from"));
				message.addProperty("to", request.get("to"));
				List<JsonObject> list = held.get(request.get("to"));
				if (list == null) {
					list = new ArrayList<JsonObject>();
					held.put(request.get("to"), list);
				}
				list.add(message);
				store.notifyAll();
				return Store.ok(message.get("id").getAsString());
			}
		});
		server.on("/im.aspx", "poll", new BackendServer.Call() {
			public Object answer(BackendServer.Request request) throws InterruptedException {
				String user = request.get("user");
				long until = System.currentTimeMillis() + 1000L * request.getInt("wait", 0);
				while (true) {
					Integer session = sessions.get(user);
					if (session == null) {
						return Store.fail("not signed in");
					}
					if (session != request.getInt("session", 0)) {
						return Store.fail("conflict");
					}
					List<JsonObject> list = held.remove(user);
					long left = until - System.currentTimeMillis();
					if (list != null || left <= 0) {
						JsonArray messages = new JsonArray();
						for (JsonObject message : list == null ? new ArrayList<JsonObject>() : list) {
							messages.add(message);
						}
						return Store.ok(messages);
					}
					store.wait(left);
				}
			}
		});
	}
}
