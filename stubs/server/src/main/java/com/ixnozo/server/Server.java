package com.ixnozo.server;

import static com.ixnozo.server.Db.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The replacement backend of the tutoring app (stands for the product's web service): one plain-HTTP server on the JDK's
 * com.sun.net.httpserver, routing by path (case-insensitive) and command/subcommand, GET and POST alike, over in-memory
 * data loaded from the seed file at each start. Also serves its web pages and its files (seed media, uploads).
 */
public final class Server {
	interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** A raw reply (pages, files, errors). */
	static final class Resp {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new HashMap<>();

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Resp html(String html) {
			return new Resp(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}

	static final String JSON = "application/json; charset=utf-8";

	final Db db;
	private final HttpServer http;
	private final ExecutorService pool;
	private final Map<String, Handler> routes = new HashMap<>();

	private Server(InetSocketAddress address, Path seedFile) throws IOException {
		db = new Db(seedFile);
		Media.generate(db);
		CatalogApi.register(this);
		TeacherApi.register(this);
		StudentApi.register(this);
		AccountApi.register(this);
		MoneyApi.register(this);
		ShowApi.register(this);
		http = HttpServer.create(address, 0);
		pool = Executors.newFixedThreadPool(8, task -> {
			Thread t = new Thread(task, "tutor-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::exchange);
	}

	/** Starts a server on 127.0.0.1 (port 0 = any free port) with fresh state from the seed file. */
	public static Server start(int port, Path seedFile) throws IOException {
		return start(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), seedFile);
	}

	public static Server start(InetSocketAddress address, Path seedFile) throws IOException {
		Server s = new Server(address, seedFile);
		s.http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The latest SMS code sent to a mobile (there is no SMS gateway: tests read it here), or "". */
	public String smsCode(String mobile) {
		synchronized (db) {
			String code = "";
			for (JsonObject c : db.rows("smsCodes")) {
				if (s(c, "mobile").equals(mobile)) {
					code = s(c, "code");
				}
			}
			return code;
		}
	}

	/** A table of the running state as JSON text (e.g. "feedback", "appointments"), for tests to check what was stored. */
	public String data(String table) {
		synchronized (db) {
			return db.table(table).toString();
		}
	}

	/** Args: port [seed file [bind address]]; defaults 8080, stubs/server/seed.json, 127.0.0.1. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
		InetAddress bind = args.length > 2 ? InetAddress.getByName(args[2]) : InetAddress.getLoopbackAddress();
		Server s = start(new InetSocketAddress(bind, port), seed);
		System.out.println("tutor server on http://" + bind.getHostAddress() + ":" + s.getPort() + " (seed " + seed + ")");
	}

	// ---- routing ----

	/** Registers a handler for a path, optionally narrowed to a command and a subcommand ("" = any). */
	void on(String path, String command, String subcommand, Handler h) {
		routes.put(key(path, command, subcommand), h);
	}

	void on(String path, String command, Handler h) {
		on(path, command, "", h);
	}

	void on(String path, Handler h) {
		on(path, "", "", h);
	}

	private static String key(String path, String command, String subcommand) {
		return (path + "#" + command + "#" + subcommand).toLowerCase(Locale.ROOT);
	}

	private void exchange(HttpExchange ex) {
		try {
			Object out;
			try {
				Req r = Req.parse(db, ex, getPort());
				synchronized (db) {
					out = dispatch(r);
				}
			} catch (Exception e) {
				e.printStackTrace();
				out = new Resp(500, JSON, fail("4", "服务器内部错误").toString().getBytes(StandardCharsets.UTF_8));
			}
			send(ex, out);
		} catch (IOException e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	private Object dispatch(Req r) throws Exception {
		String path = r.path.toLowerCase(Locale.ROOT);
		while (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String command = r.p("command").toLowerCase(Locale.ROOT), sub = r.p("subcommand").toLowerCase(Locale.ROOT);
		Handler h = routes.get(key(path, command, sub));
		if (h == null) {
			h = routes.get(key(path, command, ""));
		}
		if (h == null) {
			h = routes.get(key(path, "", ""));
		}
		if (h != null) {
			r.identify();
			return h.handle(r);
		}
		Db.Blob f = db.file(path);
		if (f != null) {
			return range(r, f);
		}
		if (path.startsWith("/http/") || path.startsWith("/ajax/")) {
			return notFound(path);
		}
		r.identify();
		Object page = Pages.handle(r, path);
		return page != null ? page : notFound(path);
	}

	private static Resp notFound(String path) {
		return new Resp(404, JSON, fail("4", "请求的地址不存在：" + path).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A stored file, whole or the asked byte range (media players stream with Range). */
	private static Resp range(Req r, Db.Blob f) {
		String range = r.header("range");
		if (range.startsWith("bytes=") && f.data.length > 0) {
			try {
				String[] se = range.substring(6).split(",")[0].split("-", -1);
				long start = se[0].isEmpty() ? f.data.length - Long.parseLong(se[1]) : Long.parseLong(se[0]);
				long end = se[0].isEmpty() || se[1].isEmpty() ? f.data.length - 1 : Math.min(Long.parseLong(se[1]), f.data.length - 1);
				if (start >= 0 && start <= end) {
					byte[] part = new byte[(int) (end - start + 1)];
					System.arraycopy(f.data, (int) start, part, 0, part.length);
					Resp p = new Resp(206, f.type, part);
					p.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + f.data.length);
					return p;
				}
			} catch (NumberFormatException ignored) {
				// whole file below
			}
		}
		return new Resp(200, f.type, f.data);
	}

	private static void send(HttpExchange ex, Object out) throws IOException {
		Resp resp;
		if (out instanceof Resp) {
			resp = (Resp) out;
		} else if (out instanceof JsonElement) {
			resp = new Resp(200, JSON, out.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			String text = String.valueOf(out);
			resp = new Resp(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", resp.type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		for (Map.Entry<String, String> h : resp.headers.entrySet()) {
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(resp.body.length));
			ex.sendResponseHeaders(resp.status, -1);
			return;
		}
		ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(resp.body);
		}
	}
}
