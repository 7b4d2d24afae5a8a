package com.ralvatix.stub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the app's backend, which can't be had: all the hosts the app names (stubs/hosts
 * points them at this machine) are this one server, on 127.0.0.1:80 and, for the few https://
 * URLs, on 443 with the self-signed certificate that the build makes (target/stub.jks).
 * A call is its path plus its "action" parameter, from the query or the form body; each area of
 * the backend registers its calls in {@link #register()}. State lives in {@link Store} for the
 * life of the process; what an operator would enter comes from stubs/server/data.json.
 */
public class BackendServer {
	/**
	 * Answers one call: a String (sent as is, as HTML when it starts with "<"), a byte[] (a file),
	 * or an object sent as JSON.
	 */
	public interface Call {
		Object answer(Request request) throws Exception;
	}

	/** One request: path, host, parameters of the query and the form body, the raw body. */
	public static class Request {
		public String path;
		public String host;
		public byte[] body;
		public String contentType;
		public final Map<String, String> params = new LinkedHashMap<String, String>();

		public String get(String name) {
			return params.get(name);
		}

		public int getInt(String name, int fallback) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (Exception e) {
				return fallback;
			}
		}

		public double getDouble(String name, double fallback) {
			try {
				return Double.parseDouble(params.get(name).trim());
			} catch (Exception e) {
				return fallback;
			}
		}
	}

	private static BackendServer instance;
	private static final Gson GSON = new Gson();

	public final Store store;
	private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();

	private BackendServer(Store store) {
		this.store = store;
		register();
	}

	/** Every area of the backend adds its calls here. */
	private void register() {
		MemberCalls.register(this, store);
		ShopCalls.register(this, store);
		GiftCalls.register(this, store);
		AppCalls.register(this, store);
		ImCalls.register(this, store);
		FileCalls.register(this, store);
		FollowCalls.register(this, store);
		ChatCalls.register(this, store);
		OrderCalls.register(this, store);
		PhotoCalls.register(this, store);
		NeedCalls.register(this, store);
		FindCalls.register(this, store);
		CertCalls.register(this, store);
		PhotoWallCalls.register(this, store);
		VerifyCalls.register(this, store);
		ExchangeCalls.register(this, store);
		FinanceCalls.register(this, store);
		CouponCalls.register(this, store);
		IncomeCalls.register(this, store);
		SettingCalls.register(this, store);
		GatewayCalls.register(this, store);
	}

	/**
	 * Registers a call; action null matches a call with no action parameter. A path "/folder/*"
	 * answers every path under /folder/ that has no call of its own. A path that starts
	 * with a host ("d.example/") answers that host only, before the calls of any host.
	 */
	public void on(String path, String action, Call call) {
		calls.put(path + " " + action, call);
	}

	/**
	 * Starts the server once per process (tests call this; port 80 is held once per JVM) and
	 * returns it. A second class loader (another Robolectric sandbox) finds the ports taken and
	 * gets its own store, unused.
	 */
	public static synchronized BackendServer start() {
		if (instance == null) {
			instance = new BackendServer(new Store());
			try {
				instance.listen();
			} catch (BindException e) {
				System.err.println("backend stand-in: ports already held in this process");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	/**
	 * For tests only: the last verification code texted to that phone number (no SMS can be
	 * sent; the server prints each text on its log), or null.
	 */
	public static String smsCode(String mobile) {
		return Store.outbox().get(mobile);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("backend stand-in listening on 127.0.0.1:80 and :443");
		Thread.currentThread().join();
	}

	private void listen() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		};
		HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 50);
		http.createContext("/", handler);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		String keyStore = System.getProperty("javax.net.ssl.trustStore", "target/stub.jks");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(keyStore);
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", handler);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
	}

	private void serve(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.path = exchange.getRequestURI().getPath();
		request.host = exchange.getRequestHeaders().getFirst("Host");
		request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		parse(exchange.getRequestURI().getRawQuery(), request.params);
		request.body = readAll(exchange.getRequestBody());
		if (request.contentType == null || request.contentType.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(request.body, "UTF-8"), request.params);
		} else if (request.contentType.startsWith("multipart/form-data")) {
			parseParts(request.body, request.contentType.replaceFirst(".*boundary=([^;]*).*", "$1"), request.params);
		}
		String host = request.host == null ? "" : request.host.replaceFirst(":\\d+$", "");
		Call call = calls.get(host + request.path + " " + request.get("action"));
		call = call != null ? call : calls.get(request.path + " " + request.get("action"));
		if (call == null) {
			call = calls.get(request.path.substring(0, request.path.indexOf('/', 1) + 1) + "* " + request.get("action"));
		}
		int status = 200;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			if (call == null) {
				System.err.println("backend stand-in: no call " + request.path + " action=" + request.get("action"));
				status = 404;
				out = GSON.toJson(Store.fail("unknown call")).getBytes("UTF-8");
			} else {
				Object answer;
				synchronized (store) {
					answer = call.answer(request);
				}
				if (answer instanceof byte[]) {
					out = (byte[]) answer;
					type = "application/octet-stream";
				} else if (answer instanceof String) {
					out = ((String) answer).getBytes("UTF-8");
					type = ((String) answer).startsWith("<") ? "text/html; charset=utf-8" : type;
				} else {
					out = GSON.toJson(answer).getBytes("UTF-8");
				}
			}
		} catch (Store.Refusal e) {
			out = GSON.toJson(e.answer).getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = GSON.toJson(Store.fail(String.valueOf(e))).getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	/** The text parts of a multipart/form-data body (HttpAPIRequester.execute posts its parameters so). */
	static void parseParts(byte[] body, String boundary, Map<String, String> into) throws IOException {
		for (String part : new String(body, "UTF-8").split("--" + boundary)) {
			int name = part.indexOf("name=\""), value = part.indexOf("\r\n\r\n");
			if (name >= 0 && value > name) {
				into.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(value + 4, part.length() - 2));
			}
		}
	}

	static void parse(String query, Map<String, String> into) throws IOException {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
