package com.ralvatix.stub;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonObject;

/**
 * The app itself on the backend stand-in: its current version (data.json "app_version": version,
 * min_version, must, force_update, auto_update, content, url), as the update files on the file
 * host and as member.aspx getupver, and the error logs it uploads (table "applogs"; action=error
 * on /method/applog.aspx and /api/log/adderrlog).
 * getupver answers {"success":true,"msg":"","item":version}: "app_version", or "beta_version" (a
 * later one, forced: must and force_update) for a member in the beta test (jointest); the app
 * compares item.version with its versionCode. The url of each version (static.example/app/...)
 * serves its update package: a zip of 16 KB (Downloader keeps a download above 10000 bytes).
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
				JsonObject member;
				try {
					member = store.caller(request);
				} catch (Store.Refusal e) {
					member = null;
				}
				boolean beta = member != null && member.get("is_jointest").getAsBoolean();
				Map<String, Object> answer = Store.ok("");
				answer.put("item", store.data.getAsJsonObject(beta ? "beta_version" : "app_version"));
				return answer;
			}
		});

		for (String name : new String[] {"app_version", "beta_version"}) {
			final JsonObject version = store.data.getAsJsonObject(name);
			server.on(Store.text(version, "url").replaceFirst("^https?://", ""), null, new BackendServer.Call() {
				@Override
				public Object answer(BackendServer.Request request) throws Exception {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					ZipOutputStream zip = new ZipOutputStream(bytes);
					zip.setLevel(0);
					zip.putNextEntry(new ZipEntry("assets/version.txt"));
					StringBuilder text = new StringBuilder();
					while (text.length() < 16384) {
						text.append("versionCode ").append(Store.text(version, "version")).append('\n');
					}
					zip.write(text.toString().getBytes("UTF-8"));
					zip.close();
					return bytes.toByteArray();
				}
			});
		}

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
