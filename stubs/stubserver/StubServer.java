// Stand-in for the push server and the app's own server (neither can be had): one small HTTP
// server on 127.0.0.1:8082 that does their work for the app.
//   Push server, under /CloudPush/ (the app's assets/config point here):
//     POST register   RegInfo JSON -> {"COD":2000,"DT":token,"VC":code,"ANE":access node URL};
//                     a new token when the client sends none (or "null"), a new code each time.
//     POST unregister RegInfo JSON -> {"COD":2000}; the token is forgotten and its stream ends.
//     GET  node/<token>/<code>  the access-node stream: chunked and kept open; first chunk
//                     {"COD":2000}, then each pushed message, written and flushed as it comes
//                     (each kept under 4 KB); messages that waited for the device (while it was
//                     away) go out together in one flush, in chunks of up to 4 KB;
//                     an unknown token or a wrong code gets a non-200 answer with a body.
//     GET  node?username=<token>&action=heartbeat  counted, 200.
//     GET  node?username=<token>&action=logout     ends that stream with a "logout" chunk, 200.
//     POST push?token=<token>   body = message JSON (COD, TP, TI, CNTT, AK): queued for the device
//                     and streamed when it is connected; also pushMessage(token, json) from Java.
//   App server, under /agiledroid/ (R.string.serverUrl):
//     POST z/c/registToken.html   form token, appid: kept (appTokens()); {"success":"true",...}
//     POST a/d/wmad_search.html   form lx, ly, rx, ry, orgtype: WmadSearch.search(form)
//     GET  files/<name>           the file stubs/files/<name> (working directory = project root)
// main() runs it alone and waits; tests and the start command call start() (idempotent).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer {
	public static final int PORT = 8082;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	public static final String PUSH = BASE + "/CloudPush/";
	private static final int MAX_CHUNK = 4000;
	private static StubServer instance;

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Gson gson = new Gson();
	/** token -> verification code of its last register */
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	/** token -> messages waiting to be streamed */
	private final Map<String, BlockingDeque<String>> queues = new ConcurrentHashMap<String, BlockingDeque<String>>();
	/** token -> its open stream */
	private final Map<String, Stream> streams = new ConcurrentHashMap<String, Stream>();
	private final Map<String, AtomicInteger> heartbeats = new ConcurrentHashMap<String, AtomicInteger>();
	private final Map<String, AtomicInteger> registrations = new ConcurrentHashMap<String, AtomicInteger>();
	/** device token -> app id, as the app posted them to registToken.html */
	private final Map<String, String> appTokens = new ConcurrentHashMap<String, String>();

	/** One open access-node stream; ended by logout, unregister, a newer stream or reset. */
	private static final class Stream {
		volatile boolean ended;
		volatile boolean logout;
		final CountDownLatch done = new CountDownLatch(1);
	}

	private StubServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/CloudPush/", this::push);
		server.createContext("/agiledroid/", this::app);
		server.start();
	}

	/** Starts the server once (per class loader); later calls return the running one. */
	public static synchronized StubServer start() {
		// another run may hold the port for a while: wait up to a minute for it
		for (long end = System.currentTimeMillis() + 60000; instance == null;) {
			try {
				instance = new StubServer();
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("cannot listen on 127.0.0.1:" + PORT, e);
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					throw new IllegalStateException(ie);
				}
			}
		}
		return instance;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stub server listening on " + BASE + " (push: " + PUSH + ")");
		Thread.currentThread().join();
	}

	/** Queues a message (CloudPushMessage JSON) for a registered token; false for an unknown one. */
	public boolean pushMessage(String token, String json) {
		BlockingDeque<String> q = token == null ? null : queues.get(token);
		if (q == null || json.getBytes(StandardCharsets.UTF_8).length > MAX_CHUNK) {
			return false;
		}
		return q.offer(json);
	}

	/** The device tokens (with their app ids) that the app posted to registToken.html. */
	public Map<String, String> appTokens() {
		return new LinkedHashMap<String, String>(appTokens);
	}

	public int heartbeats(String token) {
		AtomicInteger n = heartbeats.get(token);
		return n == null ? 0 : n.get();
	}

	/** How many times the device with this token logged in (register). */
	public int registrations(String token) {
		AtomicInteger n = registrations.get(token);
		return n == null ? 0 : n.get();
	}

	public boolean isRegistered(String token) {
		return token != null && codes.containsKey(token);
	}

	public boolean isStreaming(String token) {
		return token != null && streams.containsKey(token);
	}

	/** Forgets every device and ends every stream (between test runs). */
	public void reset() {
		for (Stream s : streams.values()) {
			s.ended = true;
		}
		streams.clear();
		codes.clear();
		queues.clear();
		heartbeats.clear();
		registrations.clear();
		appTokens.clear();
	}

	// ---- push server ----

	private void push(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/CloudPush/".length());
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			if (path.equals("register") && isPost(ex)) {
				register(ex);
			} else if (path.equals("unregister") && isPost(ex)) {
				unregister(ex);
			} else if (path.equals("push") && isPost(ex)) {
				boolean queued = pushMessage(query.get("token"), new String(body(ex), StandardCharsets.UTF_8));
				answer(ex, queued ? 200 : 404, queued ? "{\"COD\":2000}" : "{\"COD\":4004,\"MSG\":\"unknown token or message too long\"}");
			} else if (path.equals("node") && query.containsKey("action")) {
				nodeAction(ex, query.get("username"), query.get("action"));
			} else if (path.startsWith("node/")) {
				String[] parts = path.substring("node/".length()).split("/");
				stream(ex, parts[0], parts.length > 1 ? parts[1] : "");
			} else {
				answer(ex, 404, "{\"COD\":4040,\"MSG\":\"no such path\"}");
			}
		} finally {
			ex.close();
		}
	}

	private void register(HttpExchange ex) throws IOException {
		Map<String, String> reg = json(body(ex));
		if (reg == null || isBlank(reg.get("appKey"))) {
			answer(ex, 400, "{\"COD\":4001,\"MSG\":\"appKey missing\"}");
			return;
		}
		String token = reg.get("deviceToken");
		if (isBlank(token) || "null".equals(token)) {
			token = hex(16);
		}
		String code = hex(4);
		codes.put(token, code);
		registrations.computeIfAbsent(token, t -> new AtomicInteger()).incrementAndGet();
		queues.putIfAbsent(token, new LinkedBlockingDeque<String>());
		Map<String, Object> ack = new LinkedHashMap<String, Object>();
		ack.put("COD", 2000);
		ack.put("DT", token);
		ack.put("VC", code);
		ack.put("ANE", PUSH + "node");
		ack.put("TS", System.currentTimeMillis());
		answer(ex, 200, gson.toJson(ack));
	}

	private void unregister(HttpExchange ex) throws IOException {
		Map<String, String> reg = json(body(ex));
		String token = reg == null ? null : reg.get("deviceToken");
		if (token == null || codes.remove(token) == null) {
			answer(ex, 404, "{\"COD\":4004,\"MSG\":\"unknown device token\"}");
			return;
		}
		queues.remove(token);
		endStream(token, true);
		answer(ex, 200, "{\"COD\":2000}");
	}

	private void nodeAction(HttpExchange ex, String token, String action) throws IOException {
		if (!isRegistered(token)) {
			answer(ex, 404, "{\"COD\":4004,\"MSG\":\"unknown device token\"}");
		} else if ("heartbeat".equals(action)) {
			heartbeats.computeIfAbsent(token, t -> new AtomicInteger()).incrementAndGet();
			answer(ex, 200, "{\"COD\":2000}");
		} else if ("logout".equals(action)) {
			endStream(token, true);
			answer(ex, 200, "{\"COD\":2000}");
		} else {
			answer(ex, 400, "{\"COD\":4000,\"MSG\":\"unknown action\"}");
		}
	}

	/** Ends the token's stream and waits (a little) until its last chunk is out. */
	private void endStream(String token, boolean logout) {
		Stream s = streams.remove(token);
		if (s != null) {
			s.logout = logout;
			s.ended = true;
			try {
				s.done.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The access-node stream of one device: runs on its own server thread until ended. */
	private void stream(HttpExchange ex, String token, String code) throws IOException {
		String expected = codes.get(token);
		if (expected == null) {
			answer(ex, 404, "{\"COD\":4004,\"MSG\":\"unknown device token\"}");
			return;
		}
		if (!expected.equals(code)) {
			answer(ex, 403, "{\"COD\":4003,\"MSG\":\"wrong verification code\"}");
			return;
		}
		Stream me = new Stream();
		Stream old = streams.put(token, me);
		if (old != null) {
			old.ended = true;
		}
		BlockingDeque<String> queue = queues.get(token);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		try {
			chunk(out, "{\"COD\":2000}");
			while (!me.ended && queue != null) {
				String msg = queue.poll(50, TimeUnit.MILLISECONDS);
				if (msg != null && me.ended) {
					queue.offerFirst(msg);
				} else if (msg != null) {
					for (String more; (more = queue.poll()) != null;) {
						msg += more; // waited with it: sent in the same flush
					}
					chunk(out, msg);
				}
			}
			if (me.logout) {
				chunk(out, "logout");
			}
		} catch (IOException | InterruptedException e) {
			// the device went away
		} finally {
			streams.remove(token, me);
			try {
				out.close(); // the closing chunk
			} catch (IOException e) {
				// the device went away
			} finally {
				me.done.countDown();
			}
		}
	}

	private static void chunk(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	// ---- app server ----

	private void app(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/agiledroid/".length());
			if (path.equals("z/c/registToken.html") && isPost(ex)) {
				Map<String, String> f = form(new String(body(ex), StandardCharsets.UTF_8));
				String token = f.get("token");
				if (isBlank(token)) {
					answer(ex, 200, "{\"success\":\"false\",\"msg\":\"token missing\"}");
				} else {
					appTokens.put(token, f.get("appid") == null ? "" : f.get("appid"));
					answer(ex, 200, "{\"success\":\"true\",\"token\":" + gson.toJson(token) + "}");
				}
			} else if (path.equals("a/d/wmad_search.html") && isPost(ex)) {
				answer(ex, 200, WmadSearch.search(form(new String(body(ex), StandardCharsets.UTF_8))));
			} else if (path.startsWith("files/")) {
				String name = path.substring("files/".length());
				File file = new File("stubs/files", name);
				if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
					answer(ex, 404, "{\"success\":\"false\",\"msg\":\"no such file\"}");
				} else {
					byte[] data = Files.readAllBytes(file.toPath());
					ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
					ex.sendResponseHeaders(200, data.length);
					ex.getResponseBody().write(data);
				}
			} else {
				answer(ex, 404, "{\"success\":\"false\",\"msg\":\"no such path\"}");
			}
		} finally {
			ex.close();
		}
	}

	// ---- helpers ----

	private static boolean isPost(HttpExchange ex) {
		return "POST".equalsIgnoreCase(ex.getRequestMethod());
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	private Map<String, String> json(byte[] body) {
		try {
			return gson.fromJson(new String(body, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	/** A form body or query string (URL-encoded, UTF-8) as a map. */
	private static Map<String, String> form(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return map;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void answer(HttpExchange ex, int status, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, data.length);
		ex.getResponseBody().write(data);
	}
}
