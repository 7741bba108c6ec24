package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ad server at as01.adserver.example (an ad service that can't be had here). It
 * listens on a free loopback port; useAsProxy() points the JVM's HTTP proxy setting at it, so the
 * SDK's URLs stay as written. It answers each request from what the request holds: logins with a
 * new session, pings of the sessions it gave out, install reports it keeps, ads built from the
 * request's form and banners of the asked size.
 */
public class AdServer {
	/** The form of each install report, in the order they came. */
	public final List<Map<String, String>> installs = new CopyOnWriteArrayList<Map<String, String>>();
	/** The session ID of each ping, in the order they came. */
	public final List<String> pings = new CopyOnWriteArrayList<String>();
	/** How many logins were answered, refused ones included. */
	public final AtomicInteger logins = new AtomicInteger();
	/** How many ad requests were answered. */
	public final AtomicInteger adRequests = new AtomicInteger();
	/** Whether an ad comes wrapped in a one-element "data" array; when false it is the answer itself. */
	public volatile boolean wrapAds = true;

	private final HttpServer server;
	private final float sessionPingInterval;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	public AdServer(final float sessionPingInterval) throws IOException {
		this.sessionPingInterval = sessionPingInterval;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/v0.8/login", this::login);
		server.createContext("/v0.8/ping", this::ping);
		server.createContext("/v0.8/install", this::install);
		server.createContext("/v0.8/content", this::content);
		server.createContext("/v0.8/banner", this::banner);
		server.start();
	}

	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Forgets every session, as when they time out on the server. */
	public void endSessions() {
		sessions.clear();
	}

	public void stop() {
		server.stop(0);
	}

	private void login(final HttpExchange exchange) throws IOException {
		final Map<String, String> form = form(exchange);
		final JSONObject res = new JSONObject();
		try {
			final String key = form.get("key");
			if(key == null || key.isEmpty()) {
				res.put("errorCode", 1).put("errorMessage", "unknown game key");
			} else {
				final String sessionID = UUID.randomUUID().toString();
				sessions.add(sessionID);
				exchange.getResponseHeaders().add("Set-Cookie", "sessionID=" + sessionID + "; Path=/");
				res.put("errorCode", 0).put("data", new JSONObject()
						.put("sessionID", sessionID)
						.put("pingUrl", base(exchange) + "/ping")
						.put("contentRequestUrl", base(exchange) + "/content")
						.put("sessionPingInterval", sessionPingInterval));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		logins.incrementAndGet();
		reply(exchange, res.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void ping(final HttpExchange exchange) throws IOException {
		final String sessionID = form(exchange).get("sessionID");
		pings.add(String.valueOf(sessionID));
		reply(exchange, (sessions.contains(sessionID) ? "{\"errorCode\":0}" : "{\"errorCode\":1,\"errorMessage\":\"unknown session\"}")
				.getBytes(StandardCharsets.UTF_8));
	}

	private void install(final HttpExchange exchange) throws IOException {
		installs.add(form(exchange));
		reply(exchange, new byte[0]);
	}

	private void content(final HttpExchange exchange) throws IOException {
		final Map<String, String> form = form(exchange);
		final int instanceId = adRequests.incrementAndGet();
		JSONObject res = new JSONObject();
		try {
			if(!form.containsKey("width") || !form.containsKey("height")) {
				res.put("errorCode", 1).put("errorMessage", "width and height are required");
			} else {
				final String ads = base(exchange);
				final JSONObject ad = new JSONObject()
						.put("errorCode", 0)
						.put("errorMessage", "")
						.put("type", form.get("type"))
						.put("instanceId", instanceId)
						.put("text", "Ad " + instanceId + " in " + form.get("cat"))
						.put("bannerUrl", ads + "/banner?width=" + form.get("width") + "&height=" + form.get("height"))
						.put("clickUrl", ads + "/click?instanceId=" + instanceId)
						.put("impressionUrl", ads + "/impression?instanceId=" + instanceId);
				res = wrapAds ? res.put("errorCode", 0).put("errorMessage", "").put("data", new JSONArray().put(ad)) : ad;
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		reply(exchange, res.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A banner of the asked size: one solid rectangle as SVG. */
	private void banner(final HttpExchange exchange) throws IOException {
		final Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
		exchange.getResponseHeaders().add("Content-Type", "image/svg+xml");
		reply(exchange, ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + query.get("width") + "\" height=\""
				+ query.get("height") + "\"><rect width=\"100%\" height=\"100%\" fill=\"#3060c0\"/></svg>")
				.getBytes(StandardCharsets.UTF_8));
	}

	private static String base(final HttpExchange exchange) {
		return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/v0.8";
	}

	private static Map<String, String> form(final HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return decode(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> decode(final String query) {
		final Map<String, String> res = new HashMap<String, String>();
		if(query != null && !query.isEmpty()) {
			for(final String pair : query.split("&")) {
				final int eq = pair.indexOf('=');
				res.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return res;
	}

	private static void reply(final HttpExchange exchange, final byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
