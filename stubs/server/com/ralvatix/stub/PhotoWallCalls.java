package com.ralvatix.stub;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import com.google.gson.JsonObject;

/**
 * A member's photo wall (photo.aspx) in table "photos", one row per photo with the fields the app
 * reads: photo_id, member_id, image_path, image_path_thumbnail, video_image_path, good_num,
 * bad_num, report_num, check_type (1 photo, 2 video), check_state (0 waiting, 1 checked),
 * is_main_photo (the head picture), is_sys_check (checked by the system only: may be asked for as
 * head), is_enable_photo (may be the head), create_time. The files under stubs/server/media are
 * served at their path there (any host), as the uploaded photos are.
 * - savephoto: POST photo.aspx?action=savephoto&memberdes=... with the PNG or JPEG itself as the
 *   body (application/octet-stream, as HttpAPIRequester.uploadFile sends it): a photo waiting for
 *   the check (image_verify 1 when it was 0), served at its image_path:
 *   {"success":true,"msg":...,"photo_id":..,"image_path":..}.
 * - sethead photoid: a checked photo that may be the head becomes it (the member's image_path):
 *   {"success":true,"msg":...}; one checked by the system only is asked for as head:
 *   {"success":false,"msg":"已提交头像申请..."}; others refused.
 * - del photoid: the caller's photo removed (the head picture with it): {"success":true,"msg":...}.
 */
class PhotoWallCalls {
	static void register(final BackendServer server, final Store store) {
		serveFiles(server, new File("stubs/server/media"), "");

		server.on("/photo.aspx", "savephoto", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				final byte[] image = request.body;
				boolean png = image.length > 8 && (image[0] & 0xff) == 0x89 && image[1] == 'P';
				if (!png && !(image.length > 3 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8)) {
					return Store.fail("请上传PNG或JPG格式的照片");
				}
				int id = store.nextId("photos", "photo_id");
				final String path = "/upload/photo/" + id + (png ? ".png" : ".jpg");
				final JsonObject photo = new JsonObject();
				photo.addProperty("photo_id", id);
				photo.addProperty("member_id", Store.number(member, "member_id"));
				photo.addProperty("image_path", "http://media.example" + path);
				photo.addProperty("image_path_thumbnail", "http://media.example" + path);
				photo.addProperty("video_image_path", "");
				for (String field : new String[] {"good_num", "bad_num", "report_num", "check_state"}) {
					photo.addProperty(field, 0);
				}
				photo.addProperty("check_type", 1);
				for (String field : new String[] {"is_main_photo", "is_sys_check", "is_enable_photo"}) {
					photo.addProperty(field, false);
				}
				photo.addProperty("create_time", Store.now());
				store.table("photos").add(photo);
				member.addProperty("image_verify", Math.max(1, Store.number(member, "image_verify")));
				server.on(path, null, new BackendServer.Call() {
					@Override
					public Object answer(BackendServer.Request request) throws Exception {
						if (!store.table("photos").contains(photo)) {
							throw new Store.Refusal("照片不存在");
						}
						return image;
					}
				});
				Map<String, Object> answer = Store.ok("上传成功，等待审核");
				answer.put("photo_id", id);
				answer.put("image_path", "http://media.example" + path);
				return answer;
			}
		});

		server.on("/photo.aspx", "sethead", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request), photo = own(store, request);
				if (Store.number(photo, "check_state") != 1) {
					return Store.fail("照片未通过审核，无法设置!");
				}
				if (photo.get("is_main_photo").getAsBoolean()) {
					return Store.fail("这张照片已经是你的头像了");
				}
				if (photo.get("is_sys_check").getAsBoolean()) {
					photo.addProperty("_head_apply", true);
					return Store.fail("已提交头像申请，请等待审核");
				}
				if (!photo.get("is_enable_photo").getAsBoolean()) {
					return Store.fail("这张照片不能做为头像");
				}
				for (JsonObject other : store.table("photos")) {
					if (Store.number(other, "member_id") == Store.number(member, "member_id")) {
						other.addProperty("is_main_photo", other == photo);
					}
				}
				member.add("image_path", photo.get("image_path"));
				return Store.ok("头像设置成功");
			}
		});

		server.on("/photo.aspx", "del", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request), photo = own(store, request);
				store.table("photos").remove(photo);
				if (photo.get("is_main_photo").getAsBoolean()) {
					member.addProperty("image_path", "");
				}
				return Store.ok("删除成功");
			}
		});
	}

	/** The caller's photo that photoid names. */
	private static JsonObject own(Store store, BackendServer.Request request) throws Store.Refusal {
		JsonObject member = store.caller(request);
		JsonObject photo = store.find("photos", "photo_id", request.getInt("photoid", 0));
		if (photo == null || Store.number(photo, "member_id") != Store.number(member, "member_id")) {
			throw new Store.Refusal("照片不存在");
		}
		return photo;
	}

	private static void serveFiles(BackendServer server, File dir, String path) {
		File[] files = dir.listFiles();
		for (final File file : files == null ? new File[0] : files) {
			if (file.isDirectory()) {
				serveFiles(server, file, path + "/" + file.getName());
			} else {
				server.on(path + "/" + file.getName(), null, new BackendServer.Call() {
					@Override
					public Object answer(BackendServer.Request request) throws Exception {
						return Files.readAllBytes(file.toPath());
					}
				});
			}
		}
	}
}
