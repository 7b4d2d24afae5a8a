package com.ralvatix.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Shops of the backend stand-in (shop.aspx and the shop manager's minister.aspx): table "shops"
 * (shop_id, shop_name, addr, tel, longitude, latitude, industry_id, image_path; is_check false:
 * added by a user and not yet checked), "shop_photos" (photo_id, shop_id, image_path: a full
 * URL), "tech_calls" (shop_id, tech_id, member_id, create_time). A shop's technicians are the
 * members of member_type 1 with its shop_id; its manager the one of member_type 3.
 * - shop.aspx getindustrys: [{"industry_id":..,"industry_name":..}] (StartActivity.getHangYeInfos).
 * - shop.aspx getnearshop: longitude, latitude, page, size, type (industry_id; 0 or none: all),
 *   searchword (in the name or address), checktype ("all" lists unchecked shops too):
 *   [{shop row, "distance" (metres), "tech_num"}], nearest first.
 * - shop.aspx getalltech: memberdes, shopid: the shop's technicians as getneartech answers them,
 *   distance from the caller.
 * - shop.aspx getphotos: shopid: [{photo_id, shop_id, image_path}].
 * - minister.aspx removetech: memberdes of the manager, memberid of a technician of its shop: the
 *   technician leaves the shop (shop_id 0, work_id "", shop_verify 0). {"success","msg"}.
 * - minister.aspx call: memberdes, shopid, guid of a technician of that shop: asks the shop to
 *   call it, logged in "tech_calls". {"success","msg"}.
 * - shop.aspx addshop: name, tel, addr, longitude, latitude, position, detailaddr, optional type:
 *   a new unchecked shop: {"success":true,"msg":...,"shopid":..}; no name or address, or a shop of
 *   that name at that address, refused.
 */
class ShopCalls {
	static void register(BackendServer server, final Store store) {
		server.on("/shop.aspx", "getindustrys", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				return store.table("industrys");
			}
		});

		server.on("/shop.aspx", "getnearshop", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				int type = request.getInt("type", 0);
				String word = MemberCalls.value(request, "searchword");
				List<JsonObject> near = new ArrayList<JsonObject>();
				for (JsonObject shop : store.table("shops")) {
					if ((type <= 0 || Store.number(shop, "industry_id") == type)
							&& (Store.text(shop, "shop_name").contains(word) || Store.text(shop, "addr").contains(word))
							&& ("all".equals(request.get("checktype")) || !"false".equals(Store.text(shop, "is_check")))) {
						JsonObject row = shop.deepCopy();
						row.addProperty("distance", Math.round(Store.distance(request.getDouble("longitude", 0), request.getDouble("latitude", 0),
								shop.get("longitude").getAsDouble(), shop.get("latitude").getAsDouble())));
						row.addProperty("tech_num", techs(store, Store.number(shop, "shop_id")).size());
						near.add(row);
					}
				}
				return FindCalls.nearest(near, request);
			}
		});

		server.on("/shop.aspx", "getalltech", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject me = store.caller(request);
				List<JsonObject> techs = new ArrayList<JsonObject>();
				for (JsonObject tech : techs(store, request.getInt("shopid", -1))) {
					techs.add(FindCalls.found(store, tech, request, me));
				}
				return FindCalls.nearest(techs, request);
			}
		});

		server.on("/shop.aspx", "getphotos", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				JsonArray answer = new JsonArray();
				for (JsonObject photo : store.table("shop_photos")) {
					if (Store.number(photo, "shop_id") == request.getInt("shopid", -1)) {
						answer.add(photo);
					}
				}
				return answer;
			}
		});

		server.on("/shop.aspx", "addshop", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				String name = MemberCalls.value(request, "name").trim(), addr = MemberCalls.value(request, "addr").trim();
				if (name.length() == 0 || addr.length() <= 2) {
					return Store.fail("请填写店铺名称和地址");
				}
				for (JsonObject shop : store.table("shops")) {
					if (name.equals(Store.text(shop, "shop_name")) && addr.equals(Store.text(shop, "addr"))) {
						return Store.fail("该店铺已存在");
					}
				}
				JsonObject shop = new JsonObject();
				int id = store.nextId("shops", "shop_id");
				shop.addProperty("shop_id", id);
				shop.addProperty("shop_name", name);
				shop.addProperty("addr", addr);
				shop.addProperty("tel", MemberCalls.value(request, "tel"));
				shop.addProperty("longitude", request.getDouble("longitude", 0));
				shop.addProperty("latitude", request.getDouble("latitude", 0));
				shop.addProperty("industry_id", request.getInt("type", 0));
				shop.addProperty("image_path", "");
				shop.addProperty("is_check", false);
				shop.addProperty("_member_id", Store.number(member, "member_id"));
				store.table("shops").add(shop);
				Map<String, Object> answer = Store.ok("店铺添加成功");
				answer.put("shopid", id);
				return answer;
			}
		});

		server.on("/minister.aspx", "removetech", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject me = store.caller(request);
				JsonObject tech = store.memberById(request.getInt("memberid", 0));
				if (Store.number(me, "member_type") != 3) {
					return Store.fail("只有店长才能清除技师");
				}
				if (tech == null || !techs(store, Store.number(me, "shop_id")).contains(tech)) {
					return Store.fail("该技师不在本店");
				}
				tech.addProperty("shop_id", 0);
				tech.addProperty("work_id", "");
				tech.addProperty("shop_verify", 0);
				return Store.ok("已将技师‘" + Store.text(tech, "member_name") + "’清除出本店");
			}
		});

		server.on("/minister.aspx", "call", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject me = store.caller(request);
				JsonObject tech = store.member(request.get("guid"));
				if (tech == null || !techs(store, request.getInt("shopid", -1)).contains(tech)) {
					return Store.fail("该技师不在这家店");
				}
				JsonObject call = new JsonObject();
				call.add("shop_id", tech.get("shop_id"));
				call.add("tech_id", tech.get("member_id"));
				call.add("member_id", me.get("member_id"));
				call.addProperty("create_time", Store.now());
				store.table("tech_calls").add(call);
				return Store.ok("已通知店里呼叫" + Store.text(tech, "member_name"));
			}
		});
	}

	/** The technicians of a shop. */
	static List<JsonObject> techs(Store store, int shopId) {
		List<JsonObject> techs = new ArrayList<JsonObject>();
		for (JsonObject member : store.table("members")) {
			if (Store.number(member, "member_type") == 1 && Store.number(member, "shop_id") == shopId) {
				techs.add(member);
			}
		}
		return techs;
	}
}
