package com.ralvatix.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Shops of the backend stand-in (shop.aspx): table "shops" (shop_id, shop_name, addr, tel,
 * longitude, latitude, industry_id, image_path; "_checked": false on a shop a member added, until
 * an operator checks it).
 * - getnearshop longitude, latitude, page, size, optional type (industry_id, 0 any), checktype
 *   ("all": unchecked shops too), searchword (in name or address): [{shop, "distance": metres,
 *   "tech_num": its technicians}], nearest first.
 * - addshop name, tel, addr, longitude, latitude, position, detailaddr, optional type: a new
 *   unchecked shop: {"success":true,"msg":...,"shopid":..}; no name or address, or a shop of that
 *   name at that address, refused.
 */
class ShopCalls {
	static void register(BackendServer server, final Store store) {
		// [{"industry_id":..,"industry_name":..}] (StartActivity.getHangYeInfos)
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
					if ((type > 0 && Store.number(shop, "industry_id") != type) || "false".equals(Store.text(shop, "_checked")) && !"all".equals(request.get("checktype"))
							|| !(Store.text(shop, "shop_name").contains(word) || Store.text(shop, "addr").contains(word))) {
						continue;
					}
					JsonObject row = new JsonObject();
					for (Map.Entry<String, JsonElement> entry : shop.entrySet()) {
						if (!entry.getKey().startsWith("_")) {
							row.add(entry.getKey(), entry.getValue());
						}
					}
					row.addProperty("distance", Math.round(Store.distance(request.getDouble("longitude", 0), request.getDouble("latitude", 0),
							shop.get("longitude").getAsDouble(), shop.get("latitude").getAsDouble())));
					int techs = 0;
					for (JsonObject member : store.table("members")) {
						techs += Store.number(member, "member_type") == 1 && Store.number(member, "shop_id") == Store.number(shop, "shop_id") ? 1 : 0;
					}
					row.addProperty("tech_num", techs);
					near.add(row);
				}
				Collections.sort(near, new Comparator<JsonObject>() {
					@Override
					public int compare(JsonObject a, JsonObject b) {
						return Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble());
					}
				});
				int page = Math.max(1, request.getInt("page", 1)), size = Math.max(1, request.getInt("size", 20));
				JsonArray answer = new JsonArray();
				for (int i = (page - 1) * size; i < Math.min(near.size(), page * size); i++) {
					answer.add(near.get(i));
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
				shop.addProperty("_checked", false);
				shop.addProperty("_member_id", Store.number(member, "member_id"));
				store.table("shops").add(shop);
				Map<String, Object> answer = Store.ok("店铺添加成功");
				answer.put("shopid", id);
				return answer;
			}
		});
	}
}
