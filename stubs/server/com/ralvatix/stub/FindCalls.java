package com.ralvatix.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The finding screens of the backend stand-in (radar, shake, invite ranking), on member.aspx.
 * A found member is the member fetch's {member} (see MemberCalls) plus userid (= member_id),
 * shop_name, shop_addr, gifts_num (gifts received) and distance (metres from the point asked
 * about, else from the caller's own longitude/latitude).
 * - getnearmember: guid, longitude, latitude, type (member_type wanted; 0 = all), page, size:
 *   [{found member}], nearest first, the caller left out (LMLeidaActivity).
 * - getmemberbyid: memberdes, userid (a member_id, the minor of its iBeacon):
 *   {"success":true, "memberinfo":{found member}}.
 * - getrandcustom: guid, longitude, latitude, type (the caller's member_type): one member picked
 *   at random among the customers (type 1 or 3 asking) or the technicians (type 2 asking),
 *   unlocked, not the caller: {found member, "isfocus": whether the caller follows it};
 *   {"success":false,"msg":"没有找到用户"} when there is none.
 */
class FindCalls {
	private static final Random RANDOM = new Random();

	static void register(BackendServer server, final Store store) {
		server.on("/member.aspx", "getnearmember", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject me = store.caller(request);
				int type = request.getInt("type", 0);
				List<JsonObject> near = new ArrayList<JsonObject>();
				for (JsonObject member : store.table("members")) {
					if (member != me && (type <= 0 || Store.number(member, "member_type") == type)) {
						near.add(found(store, member, request, me));
					}
				}
				return nearest(near, request);
			}
		});

		server.on("/member.aspx", "getmemberbyid", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject me = store.caller(request);
				JsonObject member = store.memberById(request.getInt("userid", 0));
				if (member == null) {
					return Store.fail("用户不存在");
				}
				Map<String, Object> answer = Store.ok("");
				answer.put("memberinfo", found(store, member, request, me));
				return answer;
			}
		});

		server.on("/member.aspx", "getrandcustom", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject me = store.caller(request);
				int wanted = request.getInt("type", 2) == 2 ? 1 : 2;
				List<JsonObject> found = new ArrayList<JsonObject>();
				for (JsonObject member : store.table("members")) {
					if (member != me && Store.number(member, "member_type") == wanted && !member.get("is_lock").getAsBoolean()) {
						found.add(member);
					}
				}
				if (found.isEmpty()) {
					return Store.fail("没有找到用户");
				}
				JsonObject member = found.get(RANDOM.nextInt(found.size()));
				JsonObject answer = found(store, member, request, me);
				answer.addProperty("isfocus", FollowCalls.pair(store, "concerns", "member_id", Store.number(me, "member_id"),
						"friend_id", Store.number(member, "member_id")) != null);
				return answer;
			}
		});

	}

	/** A member as the finding screens read it, with its distance from the point asked about. */
	static JsonObject found(Store store, JsonObject member, BackendServer.Request request, JsonObject me) {
		JsonObject found = store.view(member);
		found.addProperty("userid", Store.number(member, "member_id"));
		found.addProperty("shop_name", Store.text(found, "sh_name"));
		found.addProperty("shop_addr", Store.text(found, "sh_addr"));
		found.addProperty("gifts_num", ChatCalls.gifts(store, member));
		double longitude = request.getDouble("longitude", me.get("longitude").getAsDouble());
		double latitude = request.getDouble("latitude", me.get("latitude").getAsDouble());
		found.addProperty("distance", Math.round(Store.distance(longitude, latitude,
				member.get("longitude").getAsDouble(), member.get("latitude").getAsDouble())));
		return found;
	}

	/** Rows with a "distance", nearest first, the page asked for (page, size; all by default). */
	static JsonArray nearest(List<JsonObject> rows, BackendServer.Request request) {
		Collections.sort(rows, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble());
			}
		});
		int page = Math.max(1, request.getInt("page", 1)), size = Math.max(1, request.getInt("size", Math.max(1, rows.size())));
		JsonArray answer = new JsonArray();
		for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
			answer.add(rows.get(i));
		}
		return answer;
	}
}
