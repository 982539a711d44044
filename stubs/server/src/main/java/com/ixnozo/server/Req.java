package com.ixnozo.server;

import static com.ixnozo.server.Db.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One request: query and body merged into one map (body wins), names case-insensitive, values trimmed; uploaded files;
 * the public base URL (from the Host header); and the caller, identified by username + password md5, else by a live
 * session key, else anonymous by deviceId.
 */
final class Req {
	final Db db;
	final String method;
	final String path;
	final Map<String, String> params = new LinkedHashMap<>();
	final List<Part> files = new ArrayList<>();
	final Map<String, String> headers = new LinkedHashMap<>();
	String base;
	JsonObject user;
	JsonObject session;

	static final class Part {
		final String name, fileName, type;
		final byte[] data;

		Part(String name, String fileName, String type, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.type = type;
			this.data = data;
		}
	}

	Req(Db db, String method, String path) {
		this.db = db;
		this.method = method;
		this.path = path;
	}

	static Req parse(Db db, HttpExchange ex, int port) throws IOException {
		Req r = new Req(db, ex.getRequestMethod().toUpperCase(Locale.ROOT), ex.getRequestURI().getRawPath());
		for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
			r.headers.put(h.getKey().toLowerCase(Locale.ROOT), String.join(";", h.getValue()));
		}
		r.form(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		if (body.length > 0) {
			r.body(body);
		}
		String configured = db.setting("publicBase");
		String host = r.header("host");
		r.base = !configured.isEmpty() ? configured : "http://" + (host.isEmpty() ? "127.0.0.1:" + port : host);
		return r;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	String header(String name) {
		String v = headers.get(name.toLowerCase(Locale.ROOT));
		return v == null ? "" : v.trim();
	}

	/** The body, by sniffing: a multipart boundary (header or first line), a JSON object, else a url-encoded form. */
	private void body(byte[] body) {
		String boundary = null;
		for (String piece : header("content-type").split(";")) {
			piece = piece.trim();
			if (piece.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
				boundary = piece.substring(9).replace("\"", "");
			}
		}
		String head = new String(body, 0, Math.min(body.length, 200), StandardCharsets.ISO_8859_1);
		if (boundary == null && head.startsWith("--")) {
			int eol = head.indexOf("\r\n");
			if (eol > 2) {
				boundary = head.substring(2, eol);
			}
		}
		if (boundary != null && head.contains("--" + boundary)) {
			multipart(body, boundary);
			return;
		}
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (text.startsWith("{")) {
			try {
				JsonObject json = JsonParser.parseString(text).getAsJsonObject();
				for (Map.Entry<String, JsonElement> e : json.entrySet()) {
					if (e.getValue().isJsonPrimitive()) {
						set(e.getKey(), e.getValue().getAsString());
					}
				}
				return;
			} catch (RuntimeException ignored) {
				// not JSON after all: read it as a form
			}
		}
		form(text);
	}

	private void form(String raw) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			set(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void set(String name, String value) {
		params.put(name.trim().toLowerCase(Locale.ROOT), value == null ? "" : value.trim());
	}

	private void multipart(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next) {
				pos = next;
				continue;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int dataEnd = next - 2; // CRLF before the next delimiter
			byte[] data = new byte[Math.max(0, dataEnd - (headEnd + 4))];
			System.arraycopy(body, headEnd + 4, data, 0, data.length);
			String disposition = "", type = "";
			for (String line : head.split("\r\n")) {
				String lower = line.toLowerCase(Locale.ROOT);
				if (lower.startsWith("content-type:")) {
					type = line.substring(13).trim();
				} else if (lower.startsWith("content-disposition:")) {
					disposition = line.substring(20);
				}
			}
			String name = attr(disposition, "name"), fileName = attr(disposition, "filename");
			if (fileName != null) {
				files.add(new Part(name == null ? "" : name.toLowerCase(Locale.ROOT), fileName, type, data));
			} else if (name != null) {
				set(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		for (String piece : head.split(";")) {
			piece = piece.trim();
			if (piece.toLowerCase(Locale.ROOT).startsWith(key + "=")) {
				String v = piece.substring(key.length() + 1).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int k = Math.max(0, from); k <= hay.length - needle.length; k++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[k + j] != needle[j]) {
					continue outer;
				}
			}
			return k;
		}
		return -1;
	}

	// ---- parameters ----

	String p(String name) {
		String v = params.get(name.toLowerCase(Locale.ROOT));
		return v == null ? "" : v;
	}

	/** The first non-empty of several names. */
	String p(String... names) {
		for (String n : names) {
			String v = p(n);
			if (!v.isEmpty()) {
				return v;
			}
		}
		return "";
	}

	/** An id filter: "", "0", "null" and absent all mean "none" (""). */
	String id(String... names) {
		String v = p(names);
		return v.equals("0") || v.equalsIgnoreCase("null") ? "" : v;
	}

	int n(String name, int def) {
		try {
			return Integer.parseInt(p(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	boolean flag(String name) {
		String v = p(name);
		return v.equalsIgnoreCase("true") || v.equals("1");
	}

	Part file(String name) {
		for (Part f : files) {
			if (f.name.equalsIgnoreCase(name) && f.data.length > 0) {
				return f;
			}
		}
		return null;
	}

	Part anyFile() {
		for (Part f : files) {
			if (f.data.length > 0) {
				return f;
			}
		}
		return null;
	}

	// ---- caller ----

	void identify() {
		String name = p("username"), password = p("password");
		if (!name.isEmpty()) {
			JsonObject u = db.userByName(name);
			if (u != null && s(u, "password").equalsIgnoreCase(password)) {
				user = u;
				return;
			}
		}
		String key = p("sessionKey");
		if (!key.isEmpty()) {
			JsonObject s = db.find("sessions", "sessionKey", key);
			if (s != null && b(s, "live")) {
				JsonObject u = db.user(s(s, "userId"));
				if (u != null) {
					session = s;
					user = u;
				}
			}
		}
	}

	String deviceId() {
		return p("deviceId");
	}

	String uid() {
		return user == null ? "" : s(user, "id");
	}

	int userType() {
		return user == null ? 0 : i(user, "userTypeId");
	}

	boolean isAdmin() {
		return (userType() & 4) != 0;
	}

	/** The caller's city: the cityId parameter, else the user's city, else the default city. */
	String cityId() {
		String c = id("cityId");
		if (!c.isEmpty() && db.city(c) != null) {
			return c;
		}
		String uc = user == null ? "" : s(user, "cityId");
		return db.city(uc) != null ? uc : db.setting("defaultCityId");
	}

	/** An absolute URL for a path the server serves ("" stays ""). */
	String url(String path) {
		if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
			return path == null ? "" : path;
		}
		return base + (path.startsWith("/") ? path : "/" + path);
	}
}
