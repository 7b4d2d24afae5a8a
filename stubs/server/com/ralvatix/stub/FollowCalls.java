package com.ralvatix.stub;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Follows, fans and the blacklist of the backend stand-in. Table "concerns" (concern_id,
 * member_id who follows, friend_id whom, create_time, is_read: the followed one saw it among
 * its fans), table "blacklists" (member_id, black_id, create_time).
 * - member.aspx concern: memberdes, friendid, isconcern ("false" unfollows, else follows):
 *   {"success","msg"}; refused for oneself, an unknown friend, a second follow, an unfollow of one
 *   not followed.
 * - member.aspx fans: memberdes: those who follow the caller, latest first, in concernlist's
 *   shape (friend_* is the fan: concern_id, member_id, friend_id, friend_name, friend_guid,
 *   friend_video, friend_photo, friend_signature, create_time) plus is_read.
 * - member.aspx concernread: memberdes: marks the caller's fans read; {"success":true,"msg":""}.
 * - member.aspx blacklist: memberdes, blackid, isconcern ("false" takes it back): {"success","msg"}.
 * - minister.aspx getshopfans: memberdes of a shop manager (member_type 3): {"success":true,
 *   "item":[{member_id, member_name, image_path, mobile_guid}]}, who follows a technician of its
 *   shop, each once.
 */
class FollowCalls {
	static void register(BackendServer server, final Store store) {
		server.on("/member.aspx", "concern", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				return toggle(store, request, "concerns", "friend_id", request.getInt("friendid", 0),
						"不能关注自己", "你已经关注过TA了", "关注成功", "你还没有关注TA", "已取消关注");
			}
		});

		server.on("/member.aspx", "blacklist", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				return toggle(store, request, "blacklists", "black_id", request.getInt("blackid", 0),
						"不能拉黑自己", "你已经拉黑过TA了", "已拉黑", "TA不在你的黑名单中", "已取消拉黑");
			}
		});

		server.on("/member.aspx", "fans", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				return MemberCalls.concerns(store, Store.number(store.caller(request), "member_id"), true);
			}
		});

		server.on("/member.aspx", "concernread", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				int id = Store.number(store.caller(request), "member_id");
				for (JsonObject concern : store.table("concerns")) {
					if (Store.number(concern, "friend_id") == id) {
						concern.addProperty("is_read", true);
					}
				}
				return Store.ok("");
			}
		});

		server.on("/minister.aspx", "getshopfans", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject me = store.caller(request);
				if (Store.number(me, "member_type") != 3 || Store.number(me, "shop_id") == 0) {
					return Store.fail("只有店长才能查看本店粉丝");
				}
				JsonArray item = new JsonArray();
				for (JsonObject concern : store.table("concerns")) {
					JsonObject tech = store.memberById(Store.number(concern, "friend_id"));
					JsonObject fan = store.memberById(Store.number(concern, "member_id"));
					if (tech != null && fan != null && Store.number(tech, "member_type") == 1
							&& Store.number(tech, "shop_id") == Store.number(me, "shop_id")) {
						JsonObject row = new JsonObject();
						for (String field : new String[] {"member_id", "member_name", "image_path", "mobile_guid"}) {
							row.add(field, fan.get(field));
						}
						if (!item.contains(row)) {
							item.add(row);
						}
					}
				}
				Map<String, Object> answer = Store.ok("");
				answer.put("item", item);
				return answer;
			}
		});
	}

	/** Adds (or, with isconcern "false", takes back) the caller's row naming another member. */
	private static Object toggle(Store store, BackendServer.Request request, String table, String field, int other,
			String self, String twice, String added, String missing, String removed) throws Store.Refusal {
		int id = Store.number(store.caller(request), "member_id");
		if (store.memberById(other) == null) {
			return Store.fail("用户不存在");
		}
		if (other == id) {
			return Store.fail(self);
		}
		JsonObject row = pair(store, table, "member_id", id, field, other);
		if ("false".equals(request.get("isconcern"))) {
			if (row == null) {
				return Store.fail(missing);
			}
			store.table(table).remove(row);
			return Store.ok(removed);
		}
		if (row != null) {
			return Store.fail(twice);
		}
		row = new JsonObject();
		if ("concerns".equals(table)) {
			row.addProperty("concern_id", store.nextId(table, "concern_id"));
		}
		row.addProperty("member_id", id);
		row.addProperty(field, other);
		row.addProperty("create_time", Store.now());
		store.table(table).add(row);
		return Store.ok(added);
	}

	/** The first row of a table whose two fields hold these numbers, or null. */
	static JsonObject pair(Store store, String table, String field1, int value1, String field2, int value2) {
		for (JsonObject row : store.table(table)) {
			if (Store.number(row, field1) == value1 && Store.number(row, field2) == value2) {
				return row;
			}
		}
		return null;
	}
}
