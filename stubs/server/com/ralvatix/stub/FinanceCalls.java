package com.ralvatix.stub;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * V points and money of the backend stand-in. V points live on the member row (v_score: what it
 * holds; v_totle, v_week: what it earned); every change is a row of table "vlogs" (log_id,
 * member_id, v_score: the change, summary, kind, create_time), made by {@link #addV}. Data:
 * "topups" (list_id, list_money: yuan, list_v: the V points it buys), "cashout" (v_per_yuan,
 * mobile_values: the phone credits there are, min_money), "pay" (the merchant ids).
 *
 * - member.aspx getvlogs page, size: {"success":true,"logs":[{summary, v_score, create_time}]}, the
 *   caller's, latest first.
 * - member.aspx getlinksort: {"success":true,"my":rank or "未上榜","list":[{Name, Amount, v}]}, members
 *   by how many name them as referrer (link_man_id), then by the V points of their "invite" logs.
 * - finance.aspx moneylist (type, tag): [{list_id, list_money, list_v}].
 * - finance.aspx coinpay type (1 Alipay, 2 WeChat Pay), money, orderid (new), seqid: an unpaid order
 *   (table "payorders", v_score: list_v of a top-up of that money, else 0) and what the payment SDK
 *   takes: type 1 {"success":true,"item":order string,"tag":SHA1withRSA sign}, type 2 {"success":true,
 *   "item":{appid, nonce_str},"tag":"<xml><partnerId/><prepayId/><timeStamp/><sign/></xml>"}; signed
 *   with keys made at start. No payment service calls back, so no order gets paid here.
 * - finance.aspx getmoney gettype (1 Alipay, 2 WeChat, 3 bank), account, money (yuan), realname
 *   (bank), seqid; mobilepay cardnum (yuan), phoneno, orderid, seqid: a cash-out request (table
 *   "cashouts"), money * v_per_yuan V points taken: {"success":true,"msg":...}. Refused unless the
 *   caller is a technician (member_type 1) with a bound phone (tel_verify) and a verified shop
 *   (shop_verify 2), the amount is one there is (mobile_values; at least min_money) and the V
 *   points reach it. A seqid sent before gets the answer it got then, nothing taken twice.
 * - finance.aspx mobilepaycheck phoneno, pervalue: success when that phone can get that credit.
 */
class FinanceCalls {
	private static KeyPair aliKey;
	private static final String WX_KEY = UUID.randomUUID().toString().replace("-", "");

	static void register(BackendServer server, final Store store) {
		server.on("/member.aspx", "getvlogs", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				int id = Store.number(store.caller(request), "member_id");
				int size = Math.max(1, request.getInt("size", 20)), skip = (Math.max(1, request.getInt("page", 1)) - 1) * size;
				JsonArray logs = new JsonArray();
				List<JsonObject> rows = store.table("vlogs");
				for (int i = rows.size() - 1; i >= 0 && logs.size() < size; i--) {
					if (Store.number(rows.get(i), "member_id") == id && skip-- <= 0) {
						logs.add(rows.get(i));
					}
				}
				Map<String, Object> answer = Store.ok("");
				answer.put("logs", logs);
				return answer;
			}
		});

		server.on("/member.aspx", "getlinksort", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject me = store.caller(request);
				final Map<JsonObject, int[]> rank = new HashMap<JsonObject, int[]>();
				for (JsonObject member : store.table("members")) {
					JsonObject link = store.memberById(Store.number(member, "link_man_id"));
					if (link != null) {
						counts(rank, link)[0]++;
					}
				}
				for (JsonObject log : store.table("vlogs")) {
					JsonObject member = store.memberById(Store.number(log, "member_id"));
					if ("invite".equals(Store.text(log, "kind")) && member != null) {
						counts(rank, member)[1] += Store.number(log, "v_score");
					}
				}
				List<JsonObject> ranked = new ArrayList<JsonObject>(rank.keySet());
				Collections.sort(ranked, new Comparator<JsonObject>() {
					@Override
					public int compare(JsonObject a, JsonObject b) {
						int[] x = rank.get(a), y = rank.get(b);
						return x[0] != y[0] ? y[0] - x[0] : y[1] - x[1];
					}
				});
				JsonArray list = new JsonArray();
				for (JsonObject member : ranked) {
					JsonObject row = new JsonObject();
					row.addProperty("Name", Store.text(member, "member_name"));
					row.addProperty("Amount", rank.get(member)[0]);
					row.addProperty("v", rank.get(member)[1]);
					list.add(row);
				}
				Map<String, Object> answer = Store.ok("");
				answer.put("my", ranked.contains(me) ? String.valueOf(ranked.indexOf(me) + 1) : "未上榜");
				answer.put("list", list);
				return answer;
			}
		});

		server.on("/finance.aspx", "moneylist", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				return store.table("topups");
			}
		});

		server.on("/finance.aspx", "coinpay", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				double money = request.getDouble("money", 0);
				int type = request.getInt("type", 0);
				String orderid = MemberCalls.value(request, "orderid");
				if (money <= 0) {
					return Store.fail("支付金额不正确");
				}
				if (type != 1 && type != 2) {
					return Store.fail("不支持的支付方式");
				}
				if (orderid.length() == 0 || store.find("payorders", "orderid", orderid) != null) {
					return Store.fail("订单号重复，请重新下单");
				}
				int v = 0;
				for (JsonObject topup : store.table("topups")) {
					v = Math.abs(topup.get("list_money").getAsDouble() - money) < 0.005 ? Store.number(topup, "list_v") : v;
				}
				JsonObject order = new JsonObject();
				order.addProperty("orderid", orderid);
				order.addProperty("member_id", Store.number(member, "member_id"));
				order.addProperty("type", type);
				order.addProperty("money", money);
				order.addProperty("v_score", v);
				order.addProperty("state", "unpaid");
				order.addProperty("seqid", MemberCalls.value(request, "seqid"));
				order.addProperty("create_time", Store.now());
				store.table("payorders").add(order);
				JsonObject pay = store.data.getAsJsonObject("pay");
				String subject = v > 0 ? "充值" + v + "V分" : "订单" + orderid;
				Map<String, Object> answer = Store.ok("");
				if (type == 1) {
					String item = "partner=\"" + Store.text(pay, "ali_partner") + "\"&seller_id=\"" + Store.text(pay, "ali_seller")
							+ "\"&out_trade_no=\"" + orderid + "\"&subject=\"" + subject + "\"&body=\"" + subject
							+ "\"&total_fee=\"" + String.format("%.2f", money)
							+ "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
					synchronized (FinanceCalls.class) {
						if (aliKey == null) {
							KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
							generator.initialize(1024);
							aliKey = generator.generateKeyPair();
						}
					}
					Signature sign = Signature.getInstance("SHA1withRSA");
					sign.initSign(aliKey.getPrivate());
					sign.update(item.getBytes("UTF-8"));
					answer.put("item", item);
					answer.put("tag", Base64.getEncoder().encodeToString(sign.sign()));
				} else {
					// The prepay id is made from the order id here. With WeChat Pay, a prepay id
					// is issued by its unified order call, not made by the merchant.
					String appid = Store.text(pay, "wx_appid"), partner = Store.text(pay, "wx_partner"), prepay = "wx" + orderid;
					String nonce = UUID.randomUUID().toString().replace("-", ""), time = String.valueOf(System.currentTimeMillis() / 1000);
					String signed = "appid=" + appid + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partner
							+ "&prepayid=" + prepay + "&timestamp=" + time + "&key=" + WX_KEY;
					String sign = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8"))));
					JsonObject item = new JsonObject();
					item.addProperty("appid", appid);
					item.addProperty("nonce_str", nonce);
					answer.put("item", item);
					answer.put("tag", "<xml><partnerId>" + partner + "</partnerId><prepayId>" + prepay + "</prepayId><timeStamp>"
							+ time + "</timeStamp><sign>" + sign + "</sign></xml>");
				}
				return answer;
			}
		});

		server.on("/finance.aspx", "mobilepaycheck", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				return phoneCredit(store, request, "pervalue") ? Store.ok("可以充值") : Store.fail("你选的充值面额不支持");
			}
		});

		server.on("/finance.aspx", "mobilepay", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = cashier(store, request);
				if (!phoneCredit(store, request, "cardnum")) {
					return Store.fail("你选的充值面额不支持");
				}
				return cashOut(store, request, member, 0, MemberCalls.value(request, "phoneno"), request.getInt("cardnum", 0),
						"话费充值已提交，请留意到账短信");
			}
		});

		server.on("/finance.aspx", "getmoney", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = cashier(store, request);
				int type = request.getInt("gettype", 0), money = request.getInt("money", 0);
				if (type < 1 || type > 3 || MemberCalls.value(request, "account").length() == 0 || type == 3 && MemberCalls.value(request, "realname").length() == 0) {
					return Store.fail("请填写正确的收款账号");
				}
				if (money < Store.number(store.data.getAsJsonObject("cashout"), "min_money")) {
					return Store.fail("提现金额不正确");
				}
				return cashOut(store, request, member, type, MemberCalls.value(request, "account"), money, "提现申请已提交，将在3个工作日内到账");
			}
		});
	}

	/** Adds change (negative: takes) to the member's V points and logs it. */
	static void addV(Store store, JsonObject member, int change, String summary, String kind) {
		member.addProperty("v_score", Store.number(member, "v_score") + change);
		if (change > 0) {
			member.addProperty("v_totle", Store.number(member, "v_totle") + change);
			member.addProperty("v_week", Store.number(member, "v_week") + change);
		}
		JsonObject log = new JsonObject();
		log.addProperty("log_id", store.nextId("vlogs", "log_id"));
		log.addProperty("member_id", Store.number(member, "member_id"));
		log.addProperty("v_score", change);
		log.addProperty("summary", summary);
		log.addProperty("kind", kind);
		log.addProperty("create_time", Store.now());
		store.table("vlogs").add(log);
	}

	private static int[] counts(Map<JsonObject, int[]> rank, JsonObject member) {
		if (!rank.containsKey(member)) {
			rank.put(member, new int[2]);
		}
		return rank.get(member);
	}

	private static boolean phoneCredit(Store store, BackendServer.Request request, String value) {
		for (JsonElement credit : store.data.getAsJsonObject("cashout").getAsJsonArray("mobile_values")) {
			if (MemberCalls.value(request, "phoneno").matches("1\\d{10}") && credit.getAsInt() == request.getInt(value, 0)) {
				return true;
			}
		}
		return false;
	}

	/** The caller, when it may cash out V points. */
	private static JsonObject cashier(Store store, BackendServer.Request request) throws Store.Refusal {
		JsonObject member = store.caller(request);
		if (Store.number(member, "member_type") != 1) {
			throw new Store.Refusal("认证技师才能兑换，请先完成手艺认证");
		}
		if (!member.get("tel_verify").getAsBoolean()) {
			throw new Store.Refusal("请先绑定手机号码，保护你的账号");
		}
		if (Store.number(member, "shop_verify") != 2) {
			throw new Store.Refusal("门店认证通过后才能兑换");
		}
		return member;
	}

	private static Object cashOut(Store store, BackendServer.Request request, JsonObject member, int type, String account, int money, String msg) {
		String seqid = MemberCalls.value(request, "seqid");
		JsonObject before = seqid.length() > 0 ? store.find("cashouts", "seqid", seqid) : null;
		if (before != null) {
			return Store.ok(Store.text(before, "_msg"));
		}
		int need = money * Store.number(store.data.getAsJsonObject("cashout"), "v_per_yuan");
		if (Store.number(member, "v_score") < need) {
			return Store.fail("你的V分不足，还差" + (need - Store.number(member, "v_score")) + "V分");
		}
		JsonObject row = new JsonObject();
		row.addProperty("cashout_id", store.nextId("cashouts", "cashout_id"));
		row.addProperty("member_id", Store.number(member, "member_id"));
		row.addProperty("gettype", type);
		row.addProperty("account", account);
		row.addProperty("realname", MemberCalls.value(request, "realname"));
		row.addProperty("money", money);
		row.addProperty("v_score", need);
		row.addProperty("state", "待处理");
		row.addProperty("seqid", seqid);
		row.addProperty("orderid", MemberCalls.value(request, "orderid"));
		row.addProperty("create_time", Store.now());
		row.addProperty("_msg", msg);
		store.table("cashouts").add(row);
		addV(store, member, -need, (type == 0 ? "兑换话费" : "提现") + money + "元", "cashout");
		return Store.ok(msg);
	}
}
