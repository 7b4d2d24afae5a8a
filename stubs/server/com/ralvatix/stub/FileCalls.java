package com.ralvatix.stub;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import com.google.gson.JsonElement;

/**
 * The file store's end of the backend stand-in (the app reaches it through the stand-ins
 * com.avos.avoscloud.AVFile and the IM stand-in's image upload). Files are held by id for the
 * life of the process. Path /file.aspx on any host (the stand-ins use http://service.example):
 * <ul>
 * <li>action=upload&amp;name=NAME (query), POST body = the file's bytes, Content-Type
 * application/octet-stream: stores it, answers {"success":true,"msg":"ID"}.</li>
 * <li>action=info&amp;id=ID: {"success":true,"msg":{"id":..,"name":..,"size":..}}, or
 * {"success":false,"msg":"no file"}.</li>
 * <li>action=get&amp;id=ID: the bytes (Content-Type application/octet-stream), or the JSON
 * failure above.</li>
 * </ul>
 * Other areas of the backend put files with {@link #put} and refer to them by the id it gives;
 * data.json may list files an operator uploaded: "files": {"ID": "path of the file, from the
 * repository root"}.
 */
class FileCalls {
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private static final Map<String, String> names = new HashMap<String, String>();

	static void register(BackendServer server, final Store store) {
		if (store.data.has("files")) {
			for (Entry<String, JsonElement> entry : store.data.getAsJsonObject("files").entrySet()) {
				File file = new File(entry.getValue().getAsString());
				try {
					put(entry.getKey(), file.getName(), Files.readAllBytes(file.toPath()));
				} catch (Exception e) {
					throw new IllegalStateException("backend stand-in: can't read " + file, e);
				}
			}
		}
		server.on("/file.aspx", "upload", new BackendServer.Call() {
			public Object answer(BackendServer.Request request) {
				return Store.ok(put(request.get("name"), request.body));
			}
		});
		server.on("/file.aspx", "info", new BackendServer.Call() {
			public Object answer(BackendServer.Request request) {
				String id = request.get("id");
				byte[] data = get(id);
				if (data == null) {
					return Store.fail("no file");
				}
				Map<String, Object> info = new HashMap<String, Object>();
				info.put("id", id);
				info.put("name", names.get(id));
				info.put("size", data.length);
				return Store.ok(info);
			}
		});
		server.on("/file.aspx", "get", new BackendServer.Call() {
			public Object answer(BackendServer.Request request) {
				byte[] data = get(request.get("id"));
				return data == null ? Store.fail("no file") : data;
			}
		});
	}

	/** Stores a file; answers its new id. */
	static String put(String name, byte[] data) {
		String id = UUID.randomUUID().toString().replace("-", "");
		put(id, name, data);
		return id;
	}

	static synchronized void put(String id, String name, byte[] data) {
		files.put(id, data);
		names.put(id, name);
	}

	static synchronized byte[] get(String id) {
		return id == null ? null : files.get(id);
	}
}
