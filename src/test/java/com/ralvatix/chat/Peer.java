package com.ralvatix.chat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/** The other side of a chat: an account on the backend's IM end (/im.aspx) that sends and fetches messages. */
public class Peer {
	public final String user;
	private final int session;

	/** Signs the account in (the app's own sign-in of that account ends); what other tests left for it goes. */
	public Peer(String user) throws Exception {
		this.user = user;
		// The session number comes back in "msg", and every poll must send it.
		session = call("login", "user", user, "password", "").getInt("msg");
		// Fetches without waiting, which discards messages earlier tests left for this account.
		poll(0);
	}

	/** Sends MESSAGE (JSON: text, attrs, type, action, params) to the account to. */
	public void send(String to, String message) throws Exception {
		call("send", "from", user, "to", to, "msg", message);
	}

	/** The messages held for this account (waits up to seconds for one). */
	public JSONArray poll(int seconds) throws Exception {
		return call("poll", "user", user, "session", String.valueOf(session), "wait", String.valueOf(seconds)).getJSONArray("msg");
	}

	/** The next message held for this account that came from the account from (waits up to 20 s). */
	public JSONObject next(String from) throws Exception {
		// 10 polls of up to 2 s each make about 20 s. Messages from other senders in the same
		// batch are not returned.
		for (int i = 0; i < 10; i++) {
			JSONArray list = poll(2);
			for (int j = 0; j < list.length(); j++) {
				if (from.equals(list.getJSONObject(j).getString("from"))) {
					return list.getJSONObject(j);
				}
			}
		}
		throw new AssertionError("nothing from " + from);
	}

	static JSONObject call(String... params) throws Exception {
		// params[0] is the action, and the rest are name/value pairs. A trailing name without a
		// value is ignored.
		StringBuilder form = new StringBuilder("action=" + params[0]);
		for (int i = 1; i + 1 < params.length; i += 2) {
			// Only the values are URL-encoded, so names must already be form-safe.
			form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("http://service.example/im.aspx").openConnection();
		// With output enabled, HttpURLConnection sends the form as a POST.
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getInputStream();
		try {
			// The "\A" delimiter reads the whole response as one token.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			in.close();
		}
	}
}
