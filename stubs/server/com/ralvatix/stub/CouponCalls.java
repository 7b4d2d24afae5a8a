package com.ralvatix.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

/**
 * Coupons (vouchers) members hold, of the backend stand-in; the member by token (memberdes), tid is
 * always 1. Data: "coupons" (coupon_id, coupon_name, totle_price, typeid, summary, shop_id: the shop
 * that takes it, 0 any, days valid) and "coupon_details", the coupons held (detail_id, coupon_id,
 * member_id, coupon_pass, get_time, limit_time, use_time, is_used, is_shared, regained).
 * {card} (MyCardBean): coupon_id, detail_id, totle_price, get_time, use_time, coupon_name,
 * coupon_pass, limit_time, typeid, summary, is_expired, is_enabled (neither used nor expired),
 * is_shared, distance (metres to its shop, 0 for any shop).
 * - coupon_v2.aspx getmycoupon longitude, latitude: {"success":true,"list":[card]}, usable ones
 *   first, then the nearest.
 * - coupon_v2.aspx use did, sid (the shop's QR code), longitude, latitude: {"success":true,"msg":...,
 *   "url":its share page}; refused when not the caller's, used, expired or not taken by that shop.
 * - coupon_v2.aspx getcoupon did: one more of a used coupon ("再来一张"), once; the app asks right
 *   after it shared the coupon, so the call marks it shared: {"success":true,"msg":...,"url":the
 *   share page of the new one}.
 * - share.example /api/share/scan.html action=use, token, did: the shop scanned the coupon's QR code:
 *   used as above (any shop), an HTML page tells it.
 * - share.example /api/share/share1.0.html action=share|send, token, did: the coupon's page for
 *   WeChat friends (HTML); share marks a used coupon shared.
 */
class CouponCalls {
	static void register(BackendServer server, final Store store) {
		server.on("/coupon_v2.aspx", "getmycoupon", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				int id = Store.number(store.caller(request), "member_id");
				List<JsonObject> list = new ArrayList<JsonObject>();
				for (JsonObject detail : store.table("coupon_details")) {
					if (Store.number(detail, "member_id") == id) {
						JsonObject card = card(store, detail);
						JsonObject shop = store.find("shops", "shop_id", Store.number(card, "shop_id"));
						card.addProperty("distance", shop == null ? 0 : Math.round(Store.distance(request.getDouble("longitude", 0),
								request.getDouble("latitude", 0), shop.get("longitude").getAsDouble(), shop.get("latitude").getAsDouble())));
						list.add(card);
					}
				}
				Collections.sort(list, new Comparator<JsonObject>() {
					@Override
					public int compare(JsonObject a, JsonObject b) {
						boolean x = a.get("is_enabled").getAsBoolean(), y = b.get("is_enabled").getAsBoolean();
						return x != y ? (x ? -1 : 1) : Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble());
					}
				});
				Map<String, Object> answer = Store.ok("");
				answer.put("list", list);
				return answer;
			}
		});

		server.on("/coupon_v2.aspx", "use", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject detail = usable(store, request);
				JsonObject coupon = store.find("coupons", "coupon_id", Store.number(detail, "coupon_id"));
				int sid = request.getInt("sid", 0);
				if (store.find("shops", "shop_id", sid) == null) {
					return Store.fail("商铺不存在，请扫描商铺的二维码");
				}
				if (Store.number(coupon, "shop_id") != 0 && Store.number(coupon, "shop_id") != sid) {
					return Store.fail("该券不能在本店使用");
				}
				use(detail, sid);
				Map<String, Object> answer = Store.ok("使用成功");
				answer.put("url", shareUrl(request, detail));
				return answer;
			}
		});

		server.on("/coupon_v2.aspx", "getcoupon", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject detail = held(store, request);
				JsonObject coupon = store.find("coupons", "coupon_id", Store.number(detail, "coupon_id"));
				if (!detail.get("is_used").getAsBoolean()) {
					return Store.fail("使用并分享后才能再领一张");
				}
				if (detail.get("regained").getAsBoolean()) {
					return Store.fail("这张券已经再领过一张了");
				}
				JsonObject more = new JsonObject();
				more.addProperty("detail_id", store.nextId("coupon_details", "detail_id"));
				more.addProperty("coupon_id", Store.number(coupon, "coupon_id"));
				more.addProperty("member_id", Store.number(detail, "member_id"));
				more.addProperty("coupon_pass", ExchangeCalls.pass(store, "coupon_details", "coupon_pass"));
				more.addProperty("get_time", Store.now());
				more.addProperty("limit_time", ExchangeCalls.later(Store.number(coupon, "days")));
				more.addProperty("use_time", "");
				more.addProperty("is_used", false);
				more.addProperty("is_shared", false);
				more.addProperty("regained", false);
				store.table("coupon_details").add(more);
				detail.addProperty("regained", true);
				detail.addProperty("is_shared", true);
				Map<String, Object> answer = Store.ok("领取成功");
				answer.put("url", shareUrl(request, more));
				return answer;
			}
		});

		server.on("/api/share/scan.html", "use", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				String text;
				try {
					JsonObject detail = usable(store, request);
					use(detail, 0);
					text = Store.text(card(store, detail), "coupon_name") + " 使用成功";
				} catch (Store.Refusal e) {
					text = e.getMessage();
				}
				return page("券验证", "<p>" + text + "</p>");
			}
		});

		BackendServer.Call share = new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				JsonObject detail = store.find("coupon_details", "detail_id", request.getInt("did", 0));
				if (detail == null || Store.number(detail, "member_id") != Store.number(member, "member_id")) {
					return page("红包", "<p>券不存在</p>");
				}
				boolean send = "send".equals(request.get("action"));
				if (!send && detail.get("is_used").getAsBoolean()) {
					detail.addProperty("is_shared", true);
				}
				JsonObject card = card(store, detail);
				return page("红包", "<p>" + Store.text(member, "member_name") + (send ? " 送你一张券" : " 请你来抢红包") + "</p><h3>"
						+ Store.text(card, "coupon_name") + "</h3><p>￥ " + Store.text(card, "totle_price") + "</p><p>"
						+ Store.text(card, "summary") + "</p><p>截止时间：" + Store.text(card, "limit_time") + "</p>");
			}
		};
		server.on("/api/share/share1.0.html", "share", share);
		server.on("/api/share/share1.0.html", "send", share);
	}

	/** MyCardBean of a coupon held. */
	private static JsonObject card(Store store, JsonObject detail) {
		JsonObject card = store.find("coupons", "coupon_id", Store.number(detail, "coupon_id")).deepCopy();
		for (String field : new String[] {"detail_id", "coupon_pass", "get_time", "limit_time", "use_time", "is_shared"}) {
			card.add(field, detail.get(field));
		}
		boolean used = detail.get("is_used").getAsBoolean();
		card.addProperty("is_expired", !used && ExchangeCalls.expired(detail));
		card.addProperty("is_enabled", !used && !ExchangeCalls.expired(detail));
		return card;
	}

	/** The caller's coupon that did names. */
	private static JsonObject held(Store store, BackendServer.Request request) throws Store.Refusal {
		JsonObject member = store.caller(request);
		JsonObject detail = store.find("coupon_details", "detail_id", request.getInt("did", 0));
		if (detail == null || Store.number(detail, "member_id") != Store.number(member, "member_id")) {
			throw new Store.Refusal("券不存在");
		}
		return detail;
	}

	/** The caller's coupon that did names, when it can still be used. */
	private static JsonObject usable(Store store, BackendServer.Request request) throws Store.Refusal {
		JsonObject detail = held(store, request);
		if (detail.get("is_used").getAsBoolean()) {
			throw new Store.Refusal("该券已使用");
		}
		if (ExchangeCalls.expired(detail)) {
			throw new Store.Refusal("该券已过期");
		}
		return detail;
	}

	private static void use(JsonObject detail, int shop) {
		detail.addProperty("is_used", true);
		detail.addProperty("use_time", Store.now());
		detail.addProperty("_shop_id", shop);
	}

	private static String shareUrl(BackendServer.Request request, JsonObject detail) {
		return "http://share.example/api/share/share1.0.html?action=share&token=" + MemberCalls.value(request, "token") + "&tid=1&did="
				+ Store.number(detail, "detail_id");
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
	}
}
