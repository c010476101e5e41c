package com.ixdelio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for the ixdelio API servers: one JDK HttpServer on 127.0.0.1, at the port the example
 * manifest names, keeping installs, accounts and used orders in memory.
 */
public class GbombServer {

	public static final int PORT = 18931;
	private static final String GAME_SECRET = "example-game-secret";
	public static final List<Map<String, String>> installs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private static final Map<String, Integer> accounts = new HashMap<String, Integer>();
	private static final Set<String> usedOrders = Collections.synchronizedSet(new HashSet<String>());
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/v1/tracking_installed.php", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				installs.add(query(exchange));
				reply(exchange, 200, "{}");
			}
		});
		server.createContext("/v1/profile.php", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = query(exchange);
				String token = query.get("access_token");
				String uid = "", id = "";
				if (token != null && !token.isEmpty() && !token.equals("null")) {
					int account = account(query.get("provider_id") + ":" + token);
					uid = String.valueOf(100000 + account);
					id = String.valueOf(account);
				}
				reply(exchange, 200, "{\"uid\":\"" + uid + "\",\"id\":\"" + id + "\"}");
			}
		});
		server.createContext("/v1/purchase.php", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String error = null;
				try {
					JSONObject order = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
					String orderId = order.getString("order_id");
					if (!sign(orderId, order.getString("timestamp")).equals(order.getString("hmac"))) {
						error = "Invalid order signature";
					} else if (!usedOrders.add(orderId)) {
						error = "Order already used";
					}
				} catch (Exception ex) {
					error = "Bad request: " + ex.getMessage();
				}
				if (error == null) {
					reply(exchange, 200, "{\"status\":\"success\"}");
				} else {
					reply(exchange, 400, new JSONObject(Collections.singletonMap("error", Collections.singletonMap("message", error))).toString());
				}
			}
		});
		server.start();
	}

	/**
	 * An access token as a sign-in would issue it.
	 */
	public static String issueToken() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The hmac the payment page gives an order: HMAC-SHA256 of order_id + timestamp under the
	 * game's secret, in hex.
	 */
	public static String sign(String orderId, String timestamp) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(GAME_SECRET.getBytes("UTF-8"), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal((orderId + timestamp).getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static synchronized int account(String key) {
		if (!accounts.containsKey(key)) {
			accounts.put(key, accounts.size() + 1);
		}
		return accounts.get(key);
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return query;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
