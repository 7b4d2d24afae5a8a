package com.ralvatix.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Members of the backend stand-in (member.aspx and the member calls of system.aspx), in table
 * "members" of the {@link Store}, one row per member, found by its guid (mobile_guid). The rows of
 * data.json are the accounts there were before; each lacking field takes its value from
 * data.json's "new_member", as a registration does.
 *
 * Protocol (what the app's Common sends):
 * - Common.getNetString(app, url, {k1, v1, ...}[, des]) POSTs the pairs form-encoded (UTF-8); with
 *   des (the default) it adds memberdes = App.getDesString() and guid = this device's guid.
 * - memberdes (also sent as "token") = Common.encrypt(guid, "ENCRYPTION_KEY"): DES/ECB/PKCS5Padding
 *   under the key's first 8 UTF-8 bytes, as uppercase hex. A call that needs its member takes the
 *   one memberdes names, or, with no memberdes (missing, "" or "null"), the one of "guid"; an
 *   unreadable memberdes is refused with "认证串格式不正确" (NetPool keeps that one quiet), an
 *   unknown member with "用户不存在", both as {"success":false,"msg":...}.
 * - Times are "yyyy-MM-dd HH:mm:ss" (Common.getNetTime reads them); distances are metres.
 *
 * The member fetch, Common.getMemberString() / getMemberString(guid, x): POST
 * http://api.example/member.aspx action=getmember, guid (only this parameter names the member, so
 * a memberdes sent beside it changes nothing), optional appversion (the app's versionCode). Answer:
 * {"success":true, "status":member_type, "isfirst":bool, "msg":{member}}; status 0 ("success":false,
 * "msg":"用户不存在") when the guid has no member, so StartActivity shows the registration;
 * {"success":false, "type":"appver", ...} when appversion is below app_version.min_version;
 * {"success":false, "type":"lock", "msg":why} for a locked member (is_lock). isfirst is true on the
 * first fetch after the registration only. member_type = status: 1 technician (UserInfo.JISHI),
 * 2 customer, 3 shop manager.
 *
 * {member} fields (those of data/bean/MemberInfoBean): member_id, mobile_guid, member_name,
 * member_type, image_path, video_path, signature, tel, tel_verify, invite_code, link_man_id,
 * link_man_name, v_score (V points), v_totle, v_week, level_id, level_name, image_verify,
 * video_verify, shop_verify (0 none, 1 pending, 2 verified), is_jointest, is_lock, is_first,
 * current_state (1 hidden, 2 free, 3 busy: setcurrentstate, JishiInfo), is_worked, free_time (ms), work_id,
 * shop_id, sh_name, sh_addr, sh_tel, fans_num, focus_num, longitude, latitude, areaname,
 * detailaddr, osName, osVersion, modelNumber, AppVer, create_time.
 * NearServiceActivity.getUserInfo(answer) reads them: UserInfo(member_id, shop_id, status,
 * work_id, member_name, v_totle, v_score, v_week, image_path, sh_name), then sign = signature,
 * videoPath = video_path, phone = tel, invateCode = invite_code, linkMan = link_man_name,
 * levelID = level_id, shopAddress = sh_addr, joinTest = is_jointest, image/video/shopVerify,
 * state = current_state.
 *
 * getneartech answers a JSON array of {member} of technicians, nearest first, each with
 * "distance"; type (industry_id; 0 or none: all) keeps those whose shop is of that industry; NearServiceActivity.getJishiList(answer) (also for shop.aspx getalltech) makes the
 * full JishiInfo(member_id, shop_id, member_name, mobile_guid, work_id, is_worked, free_time,
 * image_path, video_path, tel, v_score, v_week, sh_name, sh_addr, sh_tel,
 * Common.getNetTime(create_time), (int) distance, signature, current_state) of each.
 *
 * Login by phone: sendyzm texts the code the app made (verifycode) to mobile: the server prints
 * the text and keeps the code ({@link BackendServer#smsCode} gives it to tests); getguid then
 * answers the guid of the member with that tel only once a code went to it, and uses the code up.
 */
class MemberCalls {
	static void register(BackendServer server, final Store store) {
		JsonObject fresh = store.data.getAsJsonObject("new_member");
		for (JsonObject member : store.table("members")) {
			for (Map.Entry<String, JsonElement> entry : fresh.entrySet()) {
				if (!member.has(entry.getKey())) {
					member.add(entry.getKey(), entry.getValue().deepCopy());
				}
			}
		}

		server.on("/member.aspx", "getmember", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				JsonObject member = store.member(request.get("guid"));
				Map<String, Object> answer = new LinkedHashMap<String, Object>();
				int version = request.getInt("appversion", -1);
				answer.put("success", false);
				answer.put("status", member == null ? 0 : Store.number(member, "member_type"));
				answer.put("isfirst", false);
				if (version >= 0 && version < Store.number(store.data.getAsJsonObject("app_version"), "min_version")) {
					answer.put("type", "appver");
					answer.put("msg", "当前版本过低，请更新后使用");
				} else if (member == null) {
					answer.put("msg", "用户不存在");
				} else if (member.get("is_lock").getAsBoolean()) {
					answer.put("type", "lock");
					answer.put("msg", Store.text(member, "_lock_msg"));
				} else {
					answer.put("success", true);
					answer.put("isfirst", member.get("is_first").getAsBoolean());
					answer.put("msg", store.view(member));
					member.addProperty("is_first", false);
				}
				return answer;
			}
		});

		server.on("/member.aspx", "register", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				String guid = request.get("guid");
				String name = Store.given(request.get("username")) ? request.get("username").trim() : "";
				if (!Store.given(guid)) {
					return Store.fail("缺少设备标识");
				}
				if (store.member(guid) != null) {
					return Store.fail("该设备已经注册过了");
				}
				if (name.length() < 2) {
					return Store.fail("昵称长度需要大于1！");
				}
				JsonObject member = store.data.getAsJsonObject("new_member").deepCopy();
				int id = store.nextId("members", "member_id");
				member.addProperty("member_id", id);
				member.addProperty("mobile_guid", guid);
				member.addProperty("member_name", name);
				member.addProperty("member_type", 2);
				member.addProperty("invite_code", String.valueOf(id));
				member.addProperty("is_first", true);
				member.addProperty("longitude", request.getDouble("longitude", 0));
				member.addProperty("latitude", request.getDouble("latitude", 0));
				member.addProperty("areaname", value(request, "position"));
				member.addProperty("detailaddr", value(request, "detailaddr"));
				member.addProperty("osName", value(request, "osname"));
				member.addProperty("osVersion", value(request, "osversion"));
				member.addProperty("modelNumber", value(request, "modelnumber"));
				member.addProperty("AppVer", value(request, "appversion"));
				member.addProperty("create_time", Store.now());
				member.addProperty("_temp_code", value(request, "temp_code"));
				identify(member, request);
				store.table("members").add(member);
				Map<String, Object> answer = Store.ok("注册成功");
				answer.put("memberid", id);
				answer.put("guid", guid);
				return answer;
			}
		});

		// the device's account (StartActivity when its guid has none): same udid, else same netid
		server.on("/member.aspx", "checkidentity", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				String udid = request.get("udid"), netid = request.get("netid");
				for (JsonObject member : store.table("members")) {
					if (Store.given(udid) ? udid.equals(Store.text(member, "_udid"))
							: Store.given(netid) && netid.equals(Store.text(member, "_netid"))) {
						Map<String, Object> answer = Store.ok("该设备已有账号");
						answer.put("guid", Store.text(member, "mobile_guid"));
						return answer;
					}
				}
				return Store.fail("该设备没有账号");
			}
		});

		server.on("/member.aspx", "updateidentity", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				identify(store.caller(request), request);
				return Store.ok("设备信息已更新");
			}
		});

		BackendServer.Call sendyzm = new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				String mobile = value(request, "mobile"), code = value(request, "verifycode");
				if (!mobile.matches("1\\d{10}")) {
					return Store.fail("请输入正确的手机号码！");
				}
				if (code.length() == 0) {
					return Store.fail("缺少验证码");
				}
				Store.outbox().put(mobile, code);
				System.out.println("backend stand-in: SMS to " + mobile + ": 您的验证码是" + code);
				return Store.ok("验证码已发送，请注意查收");
			}
		};
		server.on("/member.aspx", "sendyzm", sendyzm);
		server.on("/system.aspx", "sendyzm", sendyzm);

		server.on("/member.aspx", "getguid", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				String tel = value(request, "tel");
				if (Store.outbox().get(tel) == null) {
					return Store.fail("请先获取验证码");
				}
				JsonObject member = Store.given(tel) ? store.find("members", "tel", tel) : null;
				if (member == null) {
					return Store.fail("该手机号码还没有绑定账号");
				}
				Store.outbox().remove(tel);
				Map<String, Object> answer = Store.ok("登录成功");
				answer.put("guid", Store.text(member, "mobile_guid"));
				return answer;
			}
		});

		server.on("/system.aspx", "setlink", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				JsonObject link = store.find("members", "invite_code", value(request, "invitecode"));
				if (link == null) {
					return Store.fail("推荐码不存在");
				}
				if (link == member) {
					return Store.fail("不能填写自己的推荐码");
				}
				if (Store.number(member, "link_man_id") > 0) {
					return Store.fail("已经填写过推荐人");
				}
				member.addProperty("link_man_id", Store.number(link, "member_id"));
				Map<String, Object> answer = Store.ok("推荐人设置成功");
				answer.put("member_name", Store.text(link, "member_name"));
				return answer;
			}
		});

		server.on("/member.aspx", "getneartech", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				double longitude = request.getDouble("longitude", 0), latitude = request.getDouble("latitude", 0);
				int page = Math.max(1, request.getInt("page", 1)), size = Math.max(1, request.getInt("size", 20));
				int type = request.getInt("type", 0);
				List<JsonObject> near = new ArrayList<JsonObject>();
				for (JsonObject member : store.table("members")) {
					JsonObject shop = store.find("shops", "shop_id", Store.number(member, "shop_id"));
					if (Store.number(member, "member_type") == 1 && !Store.text(member, "mobile_guid").equals(request.get("guid"))
							&& (type <= 0 || shop != null && Store.number(shop, "industry_id") == type)) {
						JsonObject tech = store.view(member);
						tech.addProperty("distance", Math.round(Store.distance(longitude, latitude,
								member.get("longitude").getAsDouble(), member.get("latitude").getAsDouble())));
						near.add(tech);
					}
				}
				Collections.sort(near, new Comparator<JsonObject>() {
					@Override
					public int compare(JsonObject a, JsonObject b) {
						return Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble());
					}
				});
				JsonArray answer = new JsonArray();
				for (int i = (page - 1) * size; i < Math.min(near.size(), page * size); i++) {
					answer.add(near.get(i));
				}
				return answer;
			}
		});

		// the technicians the member follows (CareJishi), latest first
		server.on("/member.aspx", "concernlist", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				return concerns(store, Store.number(store.caller(request), "member_id"), false);
			}
		});

		// [{"key_name":..,"key_value":..}]: light_to_dark, dark_to_light (seconds), skill_value
		server.on("/member.aspx", "getconfig", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				return store.table("config");
			}
		});
	}

	/** The device's identity (cpuid = Build.SERIAL, netid = MAC, udid = IMEI), for checkidentity. */
	private static void identify(JsonObject member, BackendServer.Request request) {
		member.addProperty("_cpuid", value(request, "cpuid"));
		member.addProperty("_netid", value(request, "netid"));
		member.addProperty("_udid", value(request, "udid"));
	}

	/** A parameter as sent, "" when it is not. */
	static String value(BackendServer.Request request, String name) {
		return Store.given(request.get(name)) ? request.get(name) : "";
	}

	/** The member's follows (fans false) or fans (true) as concernlist's rows, latest first. */
	static JsonArray concerns(Store store, int id, boolean fans) {
		JsonArray answer = new JsonArray();
		List<JsonObject> concerns = store.table("concerns");
		for (int i = concerns.size() - 1; i >= 0; i--) {
			JsonObject concern = concerns.get(i);
			JsonObject friend = store.memberById(Store.number(concern, fans ? "member_id" : "friend_id"));
			if (Store.number(concern, fans ? "friend_id" : "member_id") == id && friend != null) {
				JsonObject care = new JsonObject();
				care.addProperty("concern_id", Store.number(concern, "concern_id"));
				care.addProperty("member_id", id);
				care.addProperty("friend_id", Store.number(friend, "member_id"));
				care.addProperty("friend_name", Store.text(friend, "member_name"));
				care.addProperty("friend_guid", Store.text(friend, "mobile_guid"));
				care.addProperty("friend_video", Store.text(friend, "video_path"));
				care.addProperty("friend_photo", Store.text(friend, "image_path"));
				care.addProperty("friend_shop", Store.text(store.view(friend), "sh_name"));
				care.addProperty("work_id", Store.text(friend, "work_id"));
				care.addProperty("friend_signature", Store.text(friend, "signature"));
				care.addProperty("create_time", Store.text(concern, "create_time"));
				care.addProperty("is_read", "true".equals(Store.text(concern, "is_read")));
				answer.add(care);
			}
		}
		return answer;
	}
}
