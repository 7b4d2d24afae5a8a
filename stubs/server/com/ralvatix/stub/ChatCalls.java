package com.ralvatix.stub;

import java.util.Map;

import com.google.gson.JsonObject;

/**
 * The chat's calls on the backend stand-in: the partner's profile line, virtual gifts and the
 * coupons that system messages hand out.
 * - member.aspx getmemberforchat: memberdes, userguid: {"success":true, "isfocus": the caller
 *   follows it, "blacklist": the caller blacklisted it, "member":{member_id, member_name,
 *   member_type, image_path, video_path (a file-store id), signature, work_id, shop_id, shop_name,
 *   addr, tel, longitude, latitude (the last four of its shop, if any), gifts_num, fans_num,
 *   lastmi (minutes since it was last seen; missing when never)}}.
 * - gift.aspx sendv (query): memberdes, to (member_id), giftid (gift_v_id), seqid: the gift's
 *   v_money moves from the caller's V points to the receiver's (FinanceCalls.addV, kind "gift"); every
 *   data.json chat_rules.gift_prize_every-th send of a gift with prize_times > 0 by one member wins
 *   prize_times times its price back. {"success":true, "msg", "v_score": left, "result":{"v": V
 *   won, "rate": prize_times or 0}}; a seqid sent again answers the same without sending again;
 *   refused with too few V points ("V分不足，请先充值"). Table "gift_logs" (log_id, member_id,
 *   to_id, gift_v_id, gift_v_name, v_money, rate, v, seqid, create_time).
 * - coupon.aspx usecoupon: memberdes, pass: uses the caller's coupon with that pass code; table
 *   "award_coupons" (pass, member_id, coupon_name, end_time, is_used, use_time). {"success","msg"}.
 */
class ChatCalls {
	static void register(BackendServer server, final Store store) {
		server.on("/member.aspx", "getmemberforchat", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				int me = Store.number(store.caller(request), "member_id");
				JsonObject member = store.member(request.get("userguid"));
				if (member == null) {
					return Store.fail("用户不存在");
				}
				int id = Store.number(member, "member_id");
				JsonObject view = store.view(member), chat = new JsonObject();
				for (String field : new String[] {"member_id", "member_name", "member_type", "image_path", "video_path",
						"signature", "work_id", "shop_id", "fans_num"}) {
					chat.add(field, view.get(field));
				}
				JsonObject shop = store.find("shops", "shop_id", Store.number(member, "shop_id"));
				chat.addProperty("shop_name", shop == null ? "" : Store.text(shop, "shop_name"));
				chat.addProperty("addr", shop == null ? "" : Store.text(shop, "addr"));
				chat.addProperty("tel", shop == null ? "" : Store.text(shop, "tel"));
				chat.addProperty("longitude", shop == null ? 0 : shop.get("longitude").getAsDouble());
				chat.addProperty("latitude", shop == null ? 0 : shop.get("latitude").getAsDouble());
				chat.addProperty("gifts_num", gifts(store, member));
				if (member.has("_seen")) {
					chat.addProperty("lastmi", String.valueOf((System.currentTimeMillis() - member.get("_seen").getAsLong()) / 60000));
				}
				Map<String, Object> answer = Store.ok("");
				answer.put("isfocus", FollowCalls.pair(store, "concerns", "member_id", me, "friend_id", id) != null);
				answer.put("blacklist", FollowCalls.pair(store, "blacklists", "member_id", me, "black_id", id) != null);
				answer.put("member", chat);
				return answer;
			}
		});

		server.on("/gift.aspx", "sendv", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject me = store.caller(request);
				int id = Store.number(me, "member_id");
				JsonObject log = Store.given(request.get("seqid")) ? store.find("gift_logs", "seqid", request.get("seqid")) : null;
				if (log == null || Store.number(log, "member_id") != id) {
					JsonObject to = store.memberById(request.getInt("to", 0));
					JsonObject gift = store.find("virtual_gifts", "gift_v_id", request.getInt("giftid", 0));
					if (to == null) {
						return Store.fail("用户不存在");
					}
					if (gift == null) {
						return Store.fail("礼物不存在");
					}
					if (to == me) {
						return Store.fail("不能送礼物给自己");
					}
					int money = Store.number(gift, "v_money"), rate = Store.number(gift, "prize_times"), sent = 1;
					if (Store.number(me, "v_score") < money) {
						return Store.fail("V分不足，请先充值");
					}
					for (JsonObject row : store.table("gift_logs")) {
						sent += Store.number(row, "member_id") == id && Store.number(row, "gift_v_id") == Store.number(gift, "gift_v_id") ? 1 : 0;
					}
					rate = rate > 0 && sent % Store.number(store.data.getAsJsonObject("chat_rules"), "gift_prize_every") == 0 ? rate : 0;
					String name = Store.text(gift, "gift_v_name");
					FinanceCalls.addV(store, me, -money, "赠送礼物：" + name, "gift");
					if (rate > 0) {
						FinanceCalls.addV(store, me, rate * money, "礼物中奖：" + name, "gift");
					}
					FinanceCalls.addV(store, to, money, "收到礼物：" + name, "gift");
					log = new JsonObject();
					log.addProperty("log_id", store.nextId("gift_logs", "log_id"));
					log.addProperty("member_id", id);
					log.addProperty("to_id", Store.number(to, "member_id"));
					log.add("gift_v_id", gift.get("gift_v_id"));
					log.add("gift_v_name", gift.get("gift_v_name"));
					log.addProperty("v_money", money);
					log.addProperty("rate", rate);
					log.addProperty("v", rate * money);
					log.addProperty("seqid", MemberCalls.value(request, "seqid"));
					log.addProperty("create_time", Store.now());
					store.table("gift_logs").add(log);
				}
				Map<String, Object> answer = Store.ok("赠送成功");
				answer.put("v_score", Store.number(me, "v_score"));
				JsonObject result = new JsonObject();
				result.add("v", log.get("v"));
				result.add("rate", log.get("rate"));
				answer.put("result", result);
				return answer;
			}
		});

		server.on("/coupon.aspx", "usecoupon", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject me = store.caller(request);
				JsonObject coupon = store.find("award_coupons", "pass", MemberCalls.value(request, "pass"));
				if (coupon == null || Store.number(coupon, "member_id") != Store.number(me, "member_id")) {
					return Store.fail("优惠券不存在");
				}
				if (coupon.get("is_used").getAsBoolean()) {
					return Store.fail("该优惠券已经使用过了");
				}
				if (Store.text(coupon, "end_time").compareTo(Store.now()) < 0) {
					return Store.fail("该优惠券已过期");
				}
				coupon.addProperty("is_used", true);
				coupon.addProperty("use_time", Store.now());
				return Store.ok("优惠券“" + Store.text(coupon, "coupon_name") + "”使用成功");
			}
		});
	}

	/** How many gifts a member has received. */
	static int gifts(Store store, JsonObject member) {
		int gifts = 0;
		for (JsonObject log : store.table("gift_logs")) {
			gifts += Store.number(log, "to_id") == Store.number(member, "member_id") ? 1 : 0;
		}
		return gifts;
	}
}
