package com.ralvatix.stub;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Photo walls and pictures of the backend stand-in. Table "photos" (photo_id, member_id,
 * image_path: a picture's path, or for a video (check_type 2) its file-store id,
 * image_path_thumbnail, video_image_path (a video's still), check_type: 1 picture, 2 video,
 * good_num, bad_num, report_num, create_time); table "photo_votes" (photo_id, member_id, result).
 * - photo.aspx getall: userguid: {"success":true, "msg":"", "item":[{photo_id, image_path,
 *   image_path_thumbnail, video_image_path, good_num, bad_num, report_num, check_type}]} of that
 *   member's wall, newest first.
 * - photo.aspx comment (query): memberdes, photoid, result (1 like, 2 dislike, 3 report): counts
 *   it once per member and kind: {"success","msg"}.
 * - /upload/... (GET, any host): the picture at that path, for every path a row of the data's
 *   tables names (as itself or at the end of a URL): stubs/server/media/placeholder.png, one
 *   plain picture standing in for each.
 */
class PhotoCalls {
	private static final String[] COUNTS = {null, "good_num", "bad_num", "report_num"};
	private static final String[] DONE = {null, "你已经赞过了", "你已经踩过了", "你已经举报过了"};
	private static final String[] THANKS = {null, "点赞成功", "已踩", "举报成功，我们会尽快处理"};

	static void register(BackendServer server, final Store store) {
		server.on("/photo.aspx", "getall", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				JsonObject member = store.member(request.get("userguid"));
				if (member == null) {
					return Store.fail("用户不存在");
				}
				JsonArray item = new JsonArray();
				List<JsonObject> photos = store.table("photos");
				for (int i = photos.size() - 1; i >= 0; i--) {
					if (Store.number(photos.get(i), "member_id") == Store.number(member, "member_id")) {
						item.add(photos.get(i));
					}
				}
				Map<String, Object> answer = Store.ok("");
				answer.put("item", item);
				return answer;
			}
		});

		server.on("/photo.aspx", "comment", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				int me = Store.number(store.caller(request), "member_id"), result = request.getInt("result", 0);
				JsonObject photo = store.find("photos", "photo_id", request.getInt("photoid", 0));
				if (photo == null) {
					return Store.fail("照片不存在");
				}
				if (result < 1 || result > 3) {
					return Store.fail("评论结果不正确");
				}
				for (JsonObject vote : store.table("photo_votes")) {
					if (Store.number(vote, "photo_id") == Store.number(photo, "photo_id") && Store.number(vote, "member_id") == me
							&& Store.number(vote, "result") == result) {
						return Store.fail(DONE[result]);
					}
				}
				JsonObject vote = new JsonObject();
				vote.add("photo_id", photo.get("photo_id"));
				vote.addProperty("member_id", me);
				vote.addProperty("result", result);
				store.table("photo_votes").add(vote);
				photo.addProperty(COUNTS[result], Store.number(photo, COUNTS[result]) + 1);
				return Store.ok(THANKS[result]);
			}
		});

		server.on("/upload/*", null, new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				for (Map.Entry<String, JsonElement> table : store.data.entrySet()) {
					if (table.getValue().isJsonArray() && names(store.table(table.getKey()), request.path)) {
						return Files.readAllBytes(new File("stubs/server/media/placeholder.png").toPath());
					}
				}
				throw new Store.Refusal("文件不存在");
			}
		});
	}

	/** Whether a field of these rows names that path. */
	private static boolean names(List<JsonObject> rows, String path) {
		for (JsonObject row : rows) {
			for (Map.Entry<String, JsonElement> field : row.entrySet()) {
				if (field.getValue().isJsonPrimitive() && field.getValue().getAsString().endsWith(path)) {
					return true;
				}
			}
		}
		return false;
	}
}
