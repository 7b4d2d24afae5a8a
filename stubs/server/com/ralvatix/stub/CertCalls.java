package com.ralvatix.stub;

import java.util.Map;

import com.google.gson.JsonObject;

/**
 * Technician certification and phone binding of the backend stand-in (member.aspx).
 * - addtech shopid, workid, optional username, longitude, latitude, position, detailaddr: the
 *   caller becomes a technician (member_type 1) of that shop with that work number, waiting for the
 *   shop's check (shop_verify 1; a row of table "tech_requests"): {"success":true,"msg":...}. An
 *   unknown shop, no work number, or one another technician of the shop has, refused.
 * - activephone tel, once a code was texted to it (sendyzm): binds it to the caller (tel,
 *   tel_verify): {"success":true,"msg":...,"guid":caller's guid}; when another member has that
 *   phone, nothing changes and guid is that member's (the app offers to switch to it).
 * - mobile.service.example/techLevel.html: the star levels (data "tech_levels": level_id,
 *   level_name, rule) as an HTML page.
 */
class CertCalls {
	static void register(BackendServer server, final Store store) {
		server.on("/member.aspx", "addtech", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				JsonObject shop = store.find("shops", "shop_id", request.getInt("shopid", 0));
				String work = MemberCalls.value(request, "workid").trim();
				if (shop == null) {
					return Store.fail("请选择你所在的店铺");
				}
				if (work.length() == 0) {
					return Store.fail("请输入工号！");
				}
				for (JsonObject other : store.table("members")) {
					if (other != member && Store.number(other, "member_type") == 1 && Store.number(other, "shop_id") == Store.number(shop, "shop_id")
							&& work.equals(Store.text(other, "work_id"))) {
						return Store.fail(Store.text(shop, "shop_name") + "的" + work + "号已有技师认证");
					}
				}
				member.addProperty("member_type", 1);
				member.addProperty("shop_id", Store.number(shop, "shop_id"));
				member.addProperty("work_id", work);
				member.addProperty("shop_verify", 1);
				if (MemberCalls.value(request, "username").length() > 0) {
					member.addProperty("member_name", request.get("username"));
				}
				if (request.getDouble("longitude", 0) != 0) {
					member.addProperty("longitude", request.getDouble("longitude", 0));
					member.addProperty("latitude", request.getDouble("latitude", 0));
					member.addProperty("areaname", MemberCalls.value(request, "position"));
					member.addProperty("detailaddr", MemberCalls.value(request, "detailaddr"));
				}
				JsonObject ask = new JsonObject();
				ask.addProperty("request_id", store.nextId("tech_requests", "request_id"));
				ask.addProperty("member_id", Store.number(member, "member_id"));
				ask.addProperty("shop_id", Store.number(shop, "shop_id"));
				ask.addProperty("work_id", work);
				ask.addProperty("state", 1);
				ask.addProperty("create_time", Store.now());
				store.table("tech_requests").add(ask);
				return Store.ok("已提交认证，等待门店审核");
			}
		});

		server.on("/member.aspx", "activephone", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				String tel = MemberCalls.value(request, "tel");
				if (!tel.matches("1\\d{10}")) {
					return Store.fail("请输入正确的手机号码！");
				}
				if (Store.outbox().remove(tel) == null) {
					return Store.fail("请先获取验证码");
				}
				JsonObject owner = store.find("members", "tel", tel);
				if (owner == null) {
					member.addProperty("tel", tel);
					member.addProperty("tel_verify", true);
					owner = member;
				}
				Map<String, Object> answer = Store.ok(owner == member ? "手机号码绑定成功" : "该手机号码已关联一个账号");
				answer.put("guid", Store.text(owner, "mobile_guid"));
				return answer;
			}
		});

		server.on("/techLevel.html", null, new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				StringBuilder body = new StringBuilder("<h3>技师星级</h3>");
				for (JsonObject level : store.table("tech_levels")) {
					body.append("<p>").append(Store.text(level, "level_name")).append("：").append(Store.text(level, "rule")).append("</p>");
				}
				return CouponCalls.page("技师星级", body.toString());
			}
		});
	}
}
