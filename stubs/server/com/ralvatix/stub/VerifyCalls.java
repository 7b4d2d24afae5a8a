package com.ralvatix.stub;

import java.util.Map;

import com.google.gson.JsonObject;

/**
 * Group-buy codes redeemed at the shop (minister.aspx), by its manager (member_type 3, shop_id):
 * the codes of table "groupons" (see {@link ExchangeCalls}).
 * - verify pass: {"success":true,"coupon":{coupon_id, coupon_name, price_sale, create_time, limit_time}}.
 * - use pass: the code redeemed (is_used, use_time, used_by): {"success":true,"msg":...}.
 * Refused: a caller who is no shop manager, an unknown code, one of another shop, used or expired.
 */
class VerifyCalls {
	static void register(BackendServer server, final Store store) {
		server.on("/minister.aspx", "verify", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject code = groupon(store, request);
				JsonObject deal = store.find("groupon_deals", "deal_id", Store.number(code, "deal_id"));
				JsonObject coupon = new JsonObject();
				coupon.add("coupon_id", code.get("coupon_id"));
				coupon.add("coupon_name", deal.get("coupon_name"));
				coupon.add("price_sale", deal.get("price_sale"));
				coupon.add("create_time", code.get("create_time"));
				coupon.add("limit_time", code.get("limit_time"));
				Map<String, Object> answer = Store.ok("");
				answer.put("coupon", coupon);
				return answer;
			}
		});

		server.on("/minister.aspx", "use", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject code = groupon(store, request);
				code.addProperty("is_used", true);
				code.addProperty("use_time", Store.now());
				code.addProperty("used_by", Store.number(store.caller(request), "member_id"));
				return Store.ok("团购券抵现成功");
			}
		});
	}

	private static JsonObject groupon(Store store, BackendServer.Request request) throws Store.Refusal {
		JsonObject manager = store.caller(request);
		JsonObject code = store.find("groupons", "groupon_pass", MemberCalls.value(request, "pass"));
		JsonObject deal = code == null ? null : store.find("groupon_deals", "deal_id", Store.number(code, "deal_id"));
		if (Store.number(manager, "member_type") != 3) {
			throw new Store.Refusal("只有店长才能验证团购券");
		}
		if (deal == null) {
			throw new Store.Refusal("团购券不存在，请核对后再输入");
		}
		if (Store.number(deal, "shop_id") != Store.number(manager, "shop_id")) {
			throw new Store.Refusal("该团购券不是本店的");
		}
		if (code.get("is_used").getAsBoolean()) {
			throw new Store.Refusal("该团购券已使用");
		}
		if (ExchangeCalls.expired(code)) {
			throw new Store.Refusal("该团购券已过期");
		}
		return code;
	}
}
