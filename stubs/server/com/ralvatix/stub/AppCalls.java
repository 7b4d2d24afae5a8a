package com.ralvatix.stub;

import java.util.Map;

import com.google.gson.JsonObject;

/**
 * The app itself on the backend stand-in: its current version (data.json "app_version": version,
 * min_version, must, force_update, auto_update, content, url), as the update files on the file
 * host and as member.aspx getupver, and the error logs it uploads (table "applogs"; action=error
 * on /method/applog.aspx and /api/log/adderrlog).
 */
class AppCalls {
	static void register(BackendServer server, final Store store) {
		BackendServer.Call file = new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				return store.data.getAsJsonObject("app_version");
			}
		};
		server.on("/example-bucket/chat_update.txt", null, file);
		server.on("/app-bucket/chat_temp.txt", null, file);
		server.on("/appbucket/chat_temp.txt", null, file);

		server.on("/member.aspx", "getupver", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				Map<String, Object> answer = Store.ok("");
				answer.put("item", store.data.getAsJsonObject("app_version"));
				return answer;
			}
		});

		BackendServer.Call error = new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				JsonObject log = new JsonObject();
				for (String name : new String[] {"appname", "app", "appver", "osname", "osversion", "modelnumber", "error"}) {
					log.addProperty(name, MemberCalls.value(request, name));
				}
				log.addProperty("create_time", Store.now());
				store.table("applogs").add(log);
				System.out.println("backend stand-in: error log from " + log.get("modelnumber").getAsString()
						+ " (" + log.get("appname").getAsString() + " " + log.get("appver").getAsString() + "): "
						+ log.get("error").getAsString());
				return Store.ok("日志已收到");
			}
		};
		server.on("/method/applog.aspx", "error", error);
		server.on("/api/log/adderrlog", "error", error);
	}
}
