package com.ralvatix.stub;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonObject;

/**
 * The carrier's proxy gateway of the com.cn21.clientccg SDK on the backend stand-in, production
 * address http://gateway.example/ only. A request is a POST form of appId, clientType (1), format
 * (json), version (v1.0), paras and sign: paras is the hex of AES/ECB/PKCS5Padding("k=v&k=v...")
 * under the first 16 bytes of the partner's appSecret (zero padded), sign the hex of
 * HMAC-SHA1(appId + clientType + format + version + paras) keyed with appSecret ("" when the secret
 * is empty, as the SDK's CryptoUtil gives). Partners are data.json "gateway_apps" (appId,
 * appSecret: the app's own keys, which its native library answers "" in this repository); an
 * unknown partner, a bad sign or unreadable paras is refused. Answers are JSON {result, msg, ...},
 * result 0 on success (CCGStatus: -10001 参数错误, -99997 当前网络环境不需要使用代理).
 * - sdk/server/v1/7/getToken.do: clientId, appSign, imsi, mobile (one of both at least). A proxy
 *   is granted only to the carrier's subscribers, as AppHelper.isChinaMobileImsi tells them: an IMSI
 *   of 46003 or 46005 and 10 digits, the one sent or, with none, the one data.json
 *   "gateway_subscribers" holds for the mobile; else -99997. Answers mobile (the subscriber's),
 *   domain and port of the proxy and mins (data.json "gateway"), mobileType 0 (CDMA), extra "",
 *   token, timeStamp, msgFlag false. A new token ends the subscriber's earlier one.
 * - sdk/server/expireToken.do: clientId, mobile, token, appSign: ends the token.
 * - sdk/server/reportTracffic.do: clientId, mobile, token, appSign, flows (bytes since the last
 *   report): adds them to the token; answers times (seconds to the next report).
 * A token lives mins minutes (table "gateway_tokens"). The proxy is this server: a request sent
 * through it (absolute URI, on port 80) is answered as any other.
 */
class GatewayCalls {
	static void register(BackendServer server, final Store store) {
		final JsonObject gateway = store.data.getAsJsonObject("gateway");

		server.on("/sdk/server/v1/7/getToken.do", null, new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				Map<String, String> paras = open(store, request);
				if (paras == null || !given(paras, "imsi") && !given(paras, "mobile")) {
					return result(-10001, "参数错误");
				}
				JsonObject subscriber = given(paras, "imsi") ? store.find("gateway_subscribers", "imsi", paras.get("imsi"))
						: store.find("gateway_subscribers", "mobile", paras.get("mobile"));
				String imsi = given(paras, "imsi") ? paras.get("imsi") : subscriber == null ? "" : Store.text(subscriber, "imsi");
				if (!imsi.matches("4600[35]\\d{10}")) {
					return result(-99997, "当前网络环境不需要使用代理");
				}
				String mobile = subscriber != null ? Store.text(subscriber, "mobile") : given(paras, "mobile") ? paras.get("mobile") : "";
				byte[] random = new byte[16];
				new SecureRandom().nextBytes(random);
				JsonObject token = new JsonObject();
				token.addProperty("token", hex(random));
				token.addProperty("appId", request.get("appId"));
				token.addProperty("imsi", imsi);
				token.addProperty("mobile", mobile);
				token.addProperty("timeStamp", String.valueOf(new Date().getTime() / 1000));
				token.addProperty("flows", 0L);
				token.addProperty("_expires", new Date().getTime() + 60000L * Store.number(gateway, "mins"));
				for (Iterator<JsonObject> i = store.table("gateway_tokens").iterator(); i.hasNext();) {
					if (imsi.equals(Store.text(i.next(), "imsi"))) {
						i.remove();
					}
				}
				store.table("gateway_tokens").add(token);
				JsonObject answer = result(0, "成功");
				answer.addProperty("mobile", mobile);
				answer.addProperty("domain", Store.text(gateway, "domain"));
				answer.addProperty("port", Store.text(gateway, "port"));
				answer.addProperty("mins", Store.number(gateway, "mins"));
				answer.addProperty("mobileType", 0);
				answer.addProperty("extra", "");
				answer.addProperty("token", Store.text(token, "token"));
				answer.addProperty("timeStamp", Store.text(token, "timeStamp"));
				answer.addProperty("msgFlag", false);
				return answer;
			}
		});

		server.on("/sdk/server/expireToken.do", null, new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				JsonObject token = token(store, request);
				if (token == null) {
					return result(-10001, "token无效");
				}
				store.table("gateway_tokens").remove(token);
				return result(0, "注销成功");
			}
		});

		server.on("/sdk/server/reportTracffic.do", null, new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				JsonObject token = token(store, request);
				String flows = token == null ? null : open(store, request).get("flows");
				if (flows == null || !flows.matches("\\d+")) {
					return result(-10001, "token无效");
				}
				token.addProperty("flows", token.get("flows").getAsLong() + Long.parseLong(flows));
				JsonObject answer = result(0, "成功");
				answer.addProperty("times", Store.number(gateway, "report_interval"));
				return answer;
			}
		});
	}

	/** The live token the request names for its partner, or null. */
	private static JsonObject token(Store store, BackendServer.Request request) {
		Map<String, String> paras = open(store, request);
		JsonObject token = paras == null ? null : store.find("gateway_tokens", "token", paras.get("token"));
		return token != null && Store.text(token, "appId").equals(request.get("appId"))
				&& token.get("_expires").getAsLong() > new Date().getTime() ? token : null;
	}

	/** The request's paras, read with its partner's secret once its sign holds; else null. */
	private static Map<String, String> open(Store store, BackendServer.Request request) {
		JsonObject app = store.find("gateway_apps", "appId", MemberCalls.value(request, "appId"));
		String paras = MemberCalls.value(request, "paras");
		if (app == null || !paras.matches("([0-9a-f]{2})+")) {
			return null;
		}
		String secret = Store.text(app, "appSecret");
		String sign = "";
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
			sign = hex(mac.doFinal((request.get("appId") + request.get("clientType") + request.get("format")
					+ request.get("version") + paras).getBytes("UTF-8")));
		} catch (Exception e) {
			// an empty secret gives no signature, on both sides
		}
		if (!sign.equals(request.get("sign"))) {
			return null;
		}
		try {
			byte[] bytes = new byte[paras.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(paras.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(secret.getBytes("UTF-8"), 16), "AES"));
			Map<String, String> values = new HashMap<String, String>();
			for (String pair : new String(cipher.doFinal(bytes), "UTF-8").split("&")) {
				int eq = pair.indexOf('=');
				values.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
			return values;
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean given(Map<String, String> paras, String name) {
		return paras.get(name) != null && paras.get(name).length() > 0;
	}

	private static JsonObject result(int result, String msg) {
		JsonObject answer = new JsonObject();
		answer.addProperty("result", result);
		answer.addProperty("msg", msg);
		return answer;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
