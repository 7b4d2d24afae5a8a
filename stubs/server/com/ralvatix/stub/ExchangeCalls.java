package com.ralvatix.stub;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Real gifts for V points and prize codes of the backend stand-in. Data: "real_gifts" (gift_id,
 * gift_kind_id, gift_name, image_path, v_money: its price in V points); "prize_codes" (couponcode,
 * prize_type: 1 a group-buy at a shop near the member, 3 V points, 4 phone credit, 5 a cash voucher;
 * prize_name, image_path, value: V points or yuan, deal_id: the voucher of type 5, limit_time,
 * used_by: member_id once taken); "groupon_deals" (deal_id, shop_id, kind: 1 group-buy, 5 cash
 * voucher, coupon_name, summary, price_sale, days valid); table "groupons" holds the codes given
 * out (coupon_id, groupon_pass, deal_id, member_id, create_time, limit_time, is_used, use_time),
 * seeded with those given before. Times compare as "yyyy-MM-dd HH:mm:ss" text.
 *
 * - gift.aspx getallgift: {"success":true,"msg":[real gift]}.
 * - gift.aspx exchange memberid, giftid: the gift's v_money taken (table "exchanges", a V log):
 *   {"success":true,"msg":...,"v_score":left}; too few V points refused.
 * - coupon.aspx checkactivecoupon couponcode: {"success":true,"li":{prize_type, prize_name,
 *   image_path}}; an unknown, used or expired code refused.
 * - coupon.aspx getcouponv, getcoupontel (tel), getcouponcash, getcouponmuzu (longitude, latitude)
 *   couponcode: the prize of a code of that type, once: the V points (a V log), a phone credit
 *   request (table "cashouts", gettype 0), a new code of the voucher or of the group-buy of the
 *   shop nearest that location: {"success":true,"group":{groupon}}.
 * - coupon.aspx getgrouponmuzu: [{groupon}], the caller's codes not used nor expired, latest first.
 *   {groupon} = {coupon_id, groupon_name, summary, groupon_pass, limit_time, shop_name, addr, tel}.
 */
class ExchangeCalls {
	private static final SecureRandom RANDOM = new SecureRandom();

	static void register(BackendServer server, final Store store) {
		server.on("/gift.aspx", "getallgift", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				return Store.ok(store.table("real_gifts"));
			}
		});

		server.on("/gift.aspx", "exchange", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				JsonObject gift = store.find("real_gifts", "gift_id", request.getInt("giftid", 0));
				int have = Store.number(member, "v_score");
				if (request.getInt("memberid", 0) != Store.number(member, "member_id")) {
					return Store.fail("用户信息不符");
				}
				if (gift == null) {
					return Store.fail("该礼品已下架");
				}
				if (have < Store.number(gift, "v_money")) {
					return Store.fail("你的V分不足，兑换" + Store.text(gift, "gift_name") + "还差" + (Store.number(gift, "v_money") - have) + "V分");
				}
				JsonObject exchange = new JsonObject();
				exchange.addProperty("exchange_id", store.nextId("exchanges", "exchange_id"));
				exchange.addProperty("member_id", Store.number(member, "member_id"));
				exchange.addProperty("gift_id", Store.number(gift, "gift_id"));
				exchange.addProperty("v_money", Store.number(gift, "v_money"));
				exchange.addProperty("state", "待发货");
				exchange.addProperty("create_time", Store.now());
				store.table("exchanges").add(exchange);
				FinanceCalls.addV(store, member, -Store.number(gift, "v_money"), "兑换礼品：" + Store.text(gift, "gift_name"), "exchange");
				Map<String, Object> answer = Store.ok("兑换成功，礼品将尽快寄出");
				answer.put("v_score", Store.number(member, "v_score"));
				return answer;
			}
		});

		server.on("/coupon.aspx", "checkactivecoupon", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject code = prize(store, request, 0);
				JsonObject li = new JsonObject();
				for (String field : new String[] {"prize_type", "prize_name", "image_path"}) {
					li.add(field, code.get(field));
				}
				Map<String, Object> answer = Store.ok("");
				answer.put("li", li);
				return answer;
			}
		});

		server.on("/coupon.aspx", "getcouponv", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject code = prize(store, request, 3);
				FinanceCalls.addV(store, take(store, request, code), Store.number(code, "value"), "奖券兑换：" + Store.text(code, "prize_name"), "prize");
				return Store.ok("奖励领取成功");
			}
		});

		server.on("/coupon.aspx", "getcoupontel", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject code = prize(store, request, 4);
				String tel = MemberCalls.value(request, "tel");
				if (!tel.matches("1\\d{10}")) {
					return Store.fail("请输入11位的手机号码");
				}
				JsonObject row = new JsonObject();
				row.addProperty("cashout_id", store.nextId("cashouts", "cashout_id"));
				row.addProperty("member_id", Store.number(take(store, request, code), "member_id"));
				row.addProperty("gettype", 0);
				row.addProperty("account", tel);
				row.addProperty("money", Store.number(code, "value"));
				row.addProperty("v_score", 0);
				row.addProperty("couponcode", Store.text(code, "couponcode"));
				row.addProperty("state", "待处理");
				row.addProperty("create_time", Store.now());
				store.table("cashouts").add(row);
				return Store.ok("话费将在24小时内充值到" + tel);
			}
		});

		server.on("/coupon.aspx", "getcouponcash", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject code = prize(store, request, 5);
				return group(store, take(store, request, code), store.find("groupon_deals", "deal_id", Store.number(code, "deal_id")));
			}
		});

		server.on("/coupon.aspx", "getcouponmuzu", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject code = prize(store, request, 1), nearest = null;
				double best = Double.MAX_VALUE;
				for (JsonObject deal : store.table("groupon_deals")) {
					JsonObject shop = store.find("shops", "shop_id", Store.number(deal, "shop_id"));
					double distance = shop == null ? best : Store.distance(request.getDouble("longitude", 0), request.getDouble("latitude", 0),
							shop.get("longitude").getAsDouble(), shop.get("latitude").getAsDouble());
					if (Store.number(deal, "kind") == 1 && distance < best) {
						best = distance;
						nearest = deal;
					}
				}
				if (nearest == null) {
					return Store.fail("附近暂无可兑换的团购");
				}
				return group(store, take(store, request, code), nearest);
			}
		});

		server.on("/coupon.aspx", "getgrouponmuzu", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				int id = Store.number(store.caller(request), "member_id");
				JsonArray answer = new JsonArray();
				List<JsonObject> codes = store.table("groupons");
				for (int i = codes.size() - 1; i >= 0; i--) {
					JsonObject code = codes.get(i);
					if (Store.number(code, "member_id") == id && !code.get("is_used").getAsBoolean() && !expired(code)) {
						answer.add(view(store, code));
					}
				}
				return answer;
			}
		});
	}

	/** The prize code sent, when it can be taken and is of that type (0: any). */
	private static JsonObject prize(Store store, BackendServer.Request request, int type) throws Store.Refusal {
		store.caller(request);
		JsonObject code = store.find("prize_codes", "couponcode", MemberCalls.value(request, "couponcode").trim());
		if (code == null) {
			throw new Store.Refusal("奖券不存在，请核对后再输入");
		}
		if (Store.number(code, "used_by") > 0) {
			throw new Store.Refusal("该奖券已被使用");
		}
		if (expired(code)) {
			throw new Store.Refusal("该奖券已过期");
		}
		if (type > 0 && Store.number(code, "prize_type") != type) {
			throw new Store.Refusal("奖券类型不符");
		}
		return code;
	}

	/** Marks the prize code taken by the caller, who is returned. */
	private static JsonObject take(Store store, BackendServer.Request request, JsonObject code) throws Store.Refusal {
		JsonObject member = store.caller(request);
		code.addProperty("used_by", Store.number(member, "member_id"));
		code.addProperty("use_time", Store.now());
		return member;
	}

	/** Gives the member a new code of the deal: {"success":true,"group":{groupon}}. */
	private static Object group(Store store, JsonObject member, JsonObject deal) {
		JsonObject code = new JsonObject();
		code.addProperty("coupon_id", store.nextId("groupons", "coupon_id"));
		code.addProperty("groupon_pass", pass(store, "groupons", "groupon_pass"));
		code.addProperty("deal_id", Store.number(deal, "deal_id"));
		code.addProperty("member_id", Store.number(member, "member_id"));
		code.addProperty("create_time", Store.now());
		code.addProperty("limit_time", later(Store.number(deal, "days")));
		code.addProperty("is_used", false);
		code.addProperty("use_time", "");
		store.table("groupons").add(code);
		Map<String, Object> answer = Store.ok("领取成功");
		answer.put("group", view(store, code));
		return answer;
	}

	private static JsonObject view(Store store, JsonObject code) {
		JsonObject deal = store.find("groupon_deals", "deal_id", Store.number(code, "deal_id"));
		JsonObject shop = store.find("shops", "shop_id", Store.number(deal, "shop_id"));
		JsonObject view = new JsonObject();
		view.addProperty("coupon_id", Store.number(code, "coupon_id"));
		view.addProperty("groupon_name", Store.text(deal, "coupon_name"));
		view.addProperty("summary", Store.text(deal, "summary"));
		view.addProperty("groupon_pass", Store.text(code, "groupon_pass"));
		view.addProperty("limit_time", Store.text(code, "limit_time"));
		view.addProperty("shop_name", Store.text(shop, "shop_name"));
		view.addProperty("addr", Store.text(shop, "addr"));
		view.addProperty("tel", Store.text(shop, "tel"));
		return view;
	}

	/** A new 8 digit code, none in that field of the table. */
	static String pass(Store store, String table, String field) {
		String pass;
		do {
			pass = String.valueOf(10000000 + RANDOM.nextInt(90000000));
		} while (store.find(table, field, pass) != null);
		return pass;
	}

	/** Whether the row's limit_time has passed. */
	static boolean expired(JsonObject row) {
		return Store.text(row, "limit_time").compareTo(Store.now()) < 0;
	}

	/** The time that many days from now. */
	static String later(int days) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}
}
