package com.ralvatix.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;

/**
 * Gifts of the backend stand-in (gift.aspx).
 * - sendlog type ("week": the last 7 days, else all): the virtual gifts the caller received, from
 *   table "gift_logs" that sendv writes (member_id: sender, to_id: receiver, gift_v_id, v_money: V
 *   points the receiver got, create_time), one row per gift: [{gift_v_id, gift_v_name, image_path,
 *   totle_amount: how many, sum_real_get}].
 */
class GiftCalls {
	static void register(BackendServer server, final Store store) {
		// the virtual gifts and their prices in V points: {"success":true,"msg":[{gift_v_id,
		// gift_v_kind_id, gift_v_name, image_path, v_money, audio_file, prize_times}]}
		server.on("/gift.aspx", "getallgiftv", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				return Store.ok(store.table("virtual_gifts"));
			}
		});

		server.on("/gift.aspx", "sendlog", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				int id = Store.number(store.caller(request), "member_id");
				String since = "week".equals(request.get("type")) ? ExchangeCalls.later(-7) : "";
				Map<Integer, JsonObject> received = new LinkedHashMap<Integer, JsonObject>();
				for (JsonObject send : store.table("gift_logs")) {
					JsonObject gift = store.find("virtual_gifts", "gift_v_id", Store.number(send, "gift_v_id"));
					if (Store.number(send, "to_id") != id || gift == null || Store.text(send, "create_time").compareTo(since) < 0) {
						continue;
					}
					JsonObject row = received.get(Store.number(gift, "gift_v_id"));
					if (row == null) {
						row = new JsonObject();
						row.add("gift_v_id", gift.get("gift_v_id"));
						row.add("gift_v_name", gift.get("gift_v_name"));
						row.add("image_path", gift.get("image_path"));
						received.put(Store.number(gift, "gift_v_id"), row);
					}
					row.addProperty("totle_amount", Store.number(row, "totle_amount") + 1);
					row.addProperty("sum_real_get", Store.number(row, "sum_real_get") + Store.number(send, "v_money"));
				}
				return new ArrayList<JsonObject>(received.values());
			}
		});
	}
}
