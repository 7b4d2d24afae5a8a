package com.ralvatix.stub;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A member's settings and a technician's background on the backend stand-in (member.aspx, sent
 * through Common.getNetString with memberdes and guid, see MemberCalls), the help page and the
 * invitation page.
 * - jointest: type "true"/"false": joins or leaves the beta test (is_jointest; getupver then answers
 *   data.json "beta_version"); msg 已加入内测计划 / 已退出内测计划, which NetPool shows.
 * - setcurrentstate: state 1 hidden, 2 free, 3 busy: current_state, is_worked (busy) and free_time
 *   (ms when it became free); msg "" (the callers show their own words).
 * - heartbeat (chat.service.HeartService, every "interval" seconds while the app runs): answers
 *   {"success":true,"msg":"","state":current_state,"interval":seconds} (data.json "heartbeat"). A
 *   member whose beats stop for heartbeat.timeout seconds goes offline: hidden (current_state 1)
 *   until its next beat makes it free (2); one that hid itself stays hidden.
 * - mobile.service.example/help.html and mobile.score-service.example/help.html (memberdes
 *   optional): the help page of data.json "help", with one link of each form WebHelpActivity
 *   handles: chbd://back, chbd://pay/{"id":..,"price":..} (the page's APPpayback(success, msg)
 *   shows the outcome), chbd://shared/title/description/pageUrl/imageUrl (the member's invitation),
 *   chbd://chat/guid (the service account), chbd://start/class (about us), chbd://load/url (the
 *   other host's help page).
 * - d.invite.example/?id= (ShareActivity's QR code and WeChat link) and d.example/?id=
 *   (MyCardDetailActivity's QR code): the invitation of member id: its name, its invite code
 *   (推荐码) and the download of the current version.
 */
class SettingCalls {
	static void register(BackendServer server, final Store store) {
		final JsonObject heartbeat = store.data.getAsJsonObject("heartbeat");
		final JsonObject help = store.data.getAsJsonObject("help");

		server.on("/member.aspx", "jointest", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				boolean join = "true".equals(request.get("type"));
				store.caller(request).addProperty("is_jointest", join);
				return Store.ok(join ? "已加入内测计划" : "已退出内测计划");
			}
		});

		server.on("/member.aspx", "setcurrentstate", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				int state = request.getInt("state", 0);
				if (state < 1 || state > 3) {
					return Store.fail("状态不正确");
				}
				member.addProperty("current_state", state);
				member.addProperty("is_worked", state == 3);
				if (state == 2) {
					member.addProperty("free_time", new Date().getTime());
				}
				member.remove("_lapsed");
				Map<String, Object> answer = Store.ok("");
				answer.put("state", state);
				return answer;
			}
		});

		server.on("/member.aspx", "heartbeat", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				member.addProperty("_heartbeat", new Date().getTime());
				if (member.remove("_lapsed") != null) {
					member.addProperty("current_state", 2);
					member.addProperty("free_time", new Date().getTime());
				}
				Map<String, Object> answer = Store.ok("");
				answer.put("state", Store.number(member, "current_state"));
				answer.put("interval", Store.number(heartbeat, "interval"));
				return answer;
			}
		});
		Timer sweeper = new Timer("heartbeat sweeper", true);
		sweeper.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (store) {
					long before = new Date().getTime() - 1000L * Store.number(heartbeat, "timeout");
					for (JsonObject member : store.table("members")) {
						if (member.has("_heartbeat") && member.get("_heartbeat").getAsLong() < before
								&& !member.has("_lapsed") && Store.number(member, "current_state") != 1) {
							member.addProperty("current_state", 1);
							member.addProperty("_lapsed", true);
						}
					}
				}
			}
		}, 5000, 5000);

		BackendServer.Call helpPage = new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				String des = MemberCalls.value(request, "memberdes");
				JsonObject member = null;
				try {
					member = store.caller(request);
				} catch (Store.Refusal e) {
					// the page is for anyone; a member's name and invitation come with a good memberdes
				}
				String other = request.host.startsWith("mobile.service.example") ? "mobile.score-service.example"
						: "mobile.service.example";
				JsonObject pay = help.getAsJsonObject("pay");
				StringBuilder page = head(Store.text(help, "title"), "<script>function APPpayback(success, msg) {"
						+ " document.getElementById('paid').innerHTML = success ? '支付成功'"
						+ " : '支付未完成' + (msg && msg != 'null' ? '：' + msg : ''); }</script>");
				if (member != null) {
					page.append("<p>").append(esc(Store.text(member, "member_name"))).append("，您好！</p>");
				}
				for (JsonElement item : help.getAsJsonArray("questions")) {
					page.append("<h3>").append(esc(Store.text(item.getAsJsonObject(), "q"))).append("</h3><p>")
							.append(esc(Store.text(item.getAsJsonObject(), "a"))).append("</p>");
				}
				JsonObject order = new JsonObject();
				order.addProperty("id", Store.number(pay, "id"));
				order.addProperty("price", pay.get("price").getAsDouble());
				page.append(link("chbd://pay/" + enc(order.toString()), Store.text(pay, "name"))).append("<p id='paid'></p>");
				if (member != null) {
					page.append(link("chbd://shared/" + enc("邀请好友") + "/" + enc(invitation(store, member))
							+ "/http://d.invite.example/?id=" + Store.number(member, "member_id") + "/"
							+ Store.text(help, "share_image"), "邀请好友"));
				}
				page.append(link("chbd://chat/" + Store.text(help, "service_guid"), "联系客服"))
						.append(link("chbd://start/" + Store.text(help, "start"), "关于我们"))
						.append(link("chbd://load/http://" + other + "/help.html?memberdes=" + enc(des), "更多帮助"))
						.append(link("chbd://back", "返回")).append("</body></html>");
				return page.toString();
			}
		};
		server.on("mobile.service.example/help.html", null, helpPage);
		server.on("mobile.score-service.example/help.html", null, helpPage);

		BackendServer.Call invitePage = new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				JsonObject member = store.memberById(request.getInt("id", 0));
				StringBuilder page = head("邀请", "");
				if (member != null) {
					page.append("<p>您的好友").append(esc(Store.text(member, "member_name"))).append("邀请您使用本应用：")
							.append(esc(invitation(store, member))).append("</p>");
				}
				page.append(link(Store.text(store.data.getAsJsonObject("app_version"), "url"), "下载应用"));
				return page.append("</body></html>").toString();
			}
		};
		server.on("d.invite.example/", null, invitePage);
		server.on("d.example/", null, invitePage);
	}

	/** The invitation's words, as ShareActivity writes them: the invite code and the shop (or name). */
	private static String invitation(Store store, JsonObject member) {
		String shop = Store.text(store.view(member), "sh_name");
		return "看视频，挑技师。填写推荐码：" + Store.text(member, "invite_code") + "有惊喜【"
				+ (shop.length() > 0 ? shop : Store.text(member, "member_name")) + "】";
	}

	/** An HTML page up to its heading. */
	private static StringBuilder head(String title, String script) {
		return new StringBuilder("<html><head><meta charset='utf-8'><title>").append(esc(title)).append("</title>")
				.append(script).append("</head><body><h1>").append(esc(title)).append("</h1>");
	}

	private static String link(String href, String text) {
		return "<p><a href='" + href + "'>" + esc(text) + "</a></p>";
	}

	private static String enc(String text) throws Exception {
		return URLEncoder.encode(text, "UTF-8");
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}
}
