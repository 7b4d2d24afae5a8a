package com.ralvatix.stub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.google.gson.JsonObject;

/**
 * Bookings of the backend stand-in (order.aspx), table "orders" (order_id, order_num, tech_id,
 * customer_id, shop_id, state: 1 booked, 2 in effect, 0 cancelled, create_time, then verify_time,
 * longitude, latitude, ssid, detailaddr, position or cancel_time).
 * - order: techid, customerid (sent without memberdes, when the technician accepts a booking):
 *   {"success":true, "msg", "order_num"}; the open booking of the two when there is one already.
 * - cancel: memberdes (the customer or the technician), ordernum: {"success","msg"}; an order in
 *   effect or cancelled is refused.
 * - verify: memberdes (the customer), ordernum, longitude, latitude, offset (metres of the fix),
 *   ssid, detailaddr, position: the order takes effect when the customer is within data.json
 *   chat_rules.verify_range plus offset metres of the technician's shop (of the technician when it
 *   has none): {"success":true, "check":bool, "distance":metres, "msg"}.
 */
class OrderCalls {
	static void register(BackendServer server, final Store store) {
		server.on("/order.aspx", "order", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				JsonObject tech = store.memberById(request.getInt("techid", 0));
				JsonObject customer = store.memberById(request.getInt("customerid", 0));
				if (tech == null || customer == null) {
					return Store.fail("用户不存在");
				}
				if (Store.number(tech, "member_type") != 1) {
					return Store.fail("只有技师才能接受预约");
				}
				JsonObject order = null;
				for (JsonObject row : store.table("orders")) {
					if (Store.number(row, "tech_id") == Store.number(tech, "member_id")
							&& Store.number(row, "customer_id") == Store.number(customer, "member_id") && Store.number(row, "state") == 1) {
						order = row;
					}
				}
				if (order == null) {
					order = new JsonObject();
					int id = store.nextId("orders", "order_id");
					order.addProperty("order_id", id);
					order.addProperty("order_num", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", id));
					order.add("tech_id", tech.get("member_id"));
					order.add("customer_id", customer.get("member_id"));
					order.add("shop_id", tech.get("shop_id"));
					order.addProperty("state", 1);
					order.addProperty("create_time", Store.now());
					store.table("orders").add(order);
				}
				Map<String, Object> answer = Store.ok("预约成功");
				answer.put("order_num", Store.text(order, "order_num"));
				return answer;
			}
		});

		server.on("/order.aspx", "cancel", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject order = order(store, request, "tech_id");
				if (Store.number(order, "state") == 2) {
					return Store.fail("订单已生效，不能取消");
				}
				order.addProperty("state", 0);
				order.addProperty("cancel_time", Store.now());
				return Store.ok("取消预约成功");
			}
		});

		server.on("/order.aspx", "verify", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject order = order(store, request, "customer_id");
				if (Store.number(order, "state") == 2) {
					return Store.fail("订单已经生效");
				}
				JsonObject place = store.find("shops", "shop_id", Store.number(order, "shop_id"));
				if (place == null) {
					place = store.memberById(Store.number(order, "tech_id"));
				}
				double longitude = request.getDouble("longitude", 0), latitude = request.getDouble("latitude", 0);
				long distance = Math.round(Store.distance(longitude, latitude,
						place.get("longitude").getAsDouble(), place.get("latitude").getAsDouble()));
				boolean check = distance <= Store.number(store.data.getAsJsonObject("chat_rules"), "verify_range")
						+ request.getDouble("offset", 0);
				if (check) {
					order.addProperty("state", 2);
					order.addProperty("verify_time", Store.now());
					order.addProperty("longitude", longitude);
					order.addProperty("latitude", latitude);
					for (String field : new String[] {"ssid", "detailaddr", "position"}) {
						order.addProperty(field, MemberCalls.value(request, field));
					}
				}
				Map<String, Object> answer = Store.ok(check ? "交易已生效" : "你不在技师所在的店内，交易未生效");
				answer.put("check", check);
				answer.put("distance", distance);
				return answer;
			}
		});
	}

	/**
	 * The open order of that number whose customer is the caller (or, with party "tech_id", whose
	 * customer or technician is); anything else is refused.
	 */
	private static JsonObject order(Store store, BackendServer.Request request, String party) throws Store.Refusal {
		int me = Store.number(store.caller(request), "member_id");
		JsonObject order = store.find("orders", "order_num", MemberCalls.value(request, "ordernum"));
		if (order == null || Store.number(order, "customer_id") != me && Store.number(order, party) != me) {
			throw new Store.Refusal("订单不存在");
		}
		if (Store.number(order, "state") == 0) {
			throw new Store.Refusal("订单已取消");
		}
		return order;
	}
}
