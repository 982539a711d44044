package com.ixnozo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The replacement server's in-memory state: the seed file's tables (JSON arrays of rows) and settings, loaded fresh at
 * every start, plus the file store (seed media made at start and uploads), served back by path. Also the small JSON
 * helpers every handler uses.
 */
public final class Db {
	final JsonObject root;
	final Map<String, Blob> files = new HashMap<>();
	static final SecureRandom RANDOM = new SecureRandom();

	static final class Blob {
		final String type;
		final byte[] data;

		Blob(String type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	Db(Path seed) throws IOException {
		root = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	// ---- tables ----

	JsonArray table(String name) {
		JsonArray a = root.getAsJsonArray(name);
		if (a == null) {
			a = new JsonArray();
			root.add(name, a);
		}
		return a;
	}

	List<JsonObject> rows(String name) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : table(name)) {
			out.add(e.getAsJsonObject());
		}
		return out;
	}

	List<JsonObject> where(String name, Predicate<JsonObject> test) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject r : rows(name)) {
			if (test.test(r)) {
				out.add(r);
			}
		}
		return out;
	}

	JsonObject find(String name, String field, String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		for (JsonObject r : rows(name)) {
			if (value.equalsIgnoreCase(s(r, field))) {
				return r;
			}
		}
		return null;
	}

	JsonObject insert(String name, JsonObject row) {
		table(name).add(row);
		return row;
	}

	void delete(String name, JsonObject row) {
		JsonArray a = table(name);
		for (int i = 0; i < a.size(); i++) {
			if (a.get(i) == row) {
				a.remove(i);
				return;
			}
		}
	}

	int nextId(String name, String field) {
		int max = 0;
		for (JsonObject r : rows(name)) {
			max = Math.max(max, i(r, field));
		}
		return max + 1;
	}

	JsonObject obj(String name) {
		JsonObject o = root.getAsJsonObject(name);
		return o == null ? new JsonObject() : o;
	}

	JsonObject settings() {
		return obj("settings");
	}

	String setting(String key) {
		return s(settings(), key);
	}

	// ---- well-known lookups ----

	JsonObject user(String id) {
		JsonObject u = find("users", "id", id);
		return u == null || b(u, "closed") ? null : u;
	}

	JsonObject userByName(String username) {
		for (JsonObject u : rows("users")) {
			if (!b(u, "closed") && s(u, "username").equalsIgnoreCase(username)) {
				return u;
			}
		}
		return null;
	}

	JsonObject city(String id) {
		return find("cities", "cityId", id);
	}

	JsonObject teacher(String code) {
		return find("teachers", "teacherCode", code);
	}

	JsonObject teacherOf(JsonObject user) {
		return user == null ? null : find("teachers", "userId", s(user, "id"));
	}

	JsonObject order(String studentCode) {
		return find("studentOrders", "studentCode", studentCode);
	}

	String name(String table, String idField, String id, String nameField) {
		JsonObject r = find(table, idField, id);
		return r == null ? "" : s(r, nameField);
	}

	String subjectNames(JsonObject teacher) {
		return names(teacher.getAsJsonArray("subjectIds"), "subjects", "subjectId", "subjectName");
	}

	String names(JsonArray ids, String table, String idField, String nameField) {
		StringBuilder sb = new StringBuilder();
		if (ids != null) {
			for (JsonElement e : ids) {
				String n = name(table, idField, e.getAsString(), nameField);
				if (!n.isEmpty()) {
					sb.append(sb.length() == 0 ? "" : "、").append(n);
				}
			}
		}
		return sb.toString();
	}

	JsonObject site(String cityId) {
		JsonObject c = city(cityId);
		if (c == null) {
			c = city(setting("defaultCityId"));
		}
		return c == null || !c.has("site") ? new JsonObject() : c.getAsJsonObject("site");
	}

	// ---- files ----

	void putFile(String path, String type, byte[] data) {
		files.put(path.toLowerCase(Locale.ROOT), new Blob(type, data));
	}

	Blob file(String path) {
		return files.get(path.toLowerCase(Locale.ROOT));
	}

	// ---- JSON helpers ----

	static String s(JsonObject o, String k) {
		if (o == null) {
			return "";
		}
		JsonElement e = o.get(k);
		if (e == null || e.isJsonNull()) {
			return "";
		}
		if (e.isJsonPrimitive()) {
			return e.getAsString();
		}
		return e.toString();
	}

	static int i(JsonObject o, String k) {
		try {
			return new BigDecimal(s(o, k).trim()).intValue();
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double d(JsonObject o, String k) {
		try {
			return Double.parseDouble(s(o, k).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static BigDecimal money(JsonObject o, String k) {
		try {
			return new BigDecimal(s(o, k).trim()).setScale(2, RoundingMode.HALF_UP);
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO.setScale(2);
		}
	}

	static boolean b(JsonObject o, String k) {
		String v = s(o, k);
		return v.equalsIgnoreCase("true") || v.equals("1");
	}

	static boolean has(JsonArray a, String v) {
		if (a != null) {
			for (JsonElement e : a) {
				if (!e.isJsonNull() && e.getAsString().equalsIgnoreCase(v)) {
					return true;
				}
			}
		}
		return false;
	}

	static JsonElement el(Object v) {
		if (v == null) {
			return new JsonPrimitive("");
		}
		if (v instanceof JsonElement) {
			return (JsonElement) v;
		}
		if (v instanceof String) {
			return new JsonPrimitive((String) v);
		}
		if (v instanceof Number) {
			return new JsonPrimitive((Number) v);
		}
		if (v instanceof Boolean) {
			return new JsonPrimitive((Boolean) v);
		}
		if (v instanceof Collection) {
			JsonArray a = new JsonArray();
			for (Object x : (Collection<?>) v) {
				a.add(el(x));
			}
			return a;
		}
		return new JsonPrimitive(String.valueOf(v));
	}

	/** A JSON object from name/value pairs; null values become "" (the app reads strings with getString). */
	static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		for (int n = 0; n + 1 < kv.length; n += 2) {
			o.add((String) kv[n], el(kv[n + 1]));
		}
		return o;
	}

	static JsonObject put(JsonObject o, Object... kv) {
		for (int n = 0; n + 1 < kv.length; n += 2) {
			o.add((String) kv[n], el(kv[n + 1]));
		}
		return o;
	}

	static JsonArray arr(Collection<?> items) {
		return (JsonArray) el(items);
	}

	/** Success envelope: resultId "0" with the given fields. */
	static JsonObject ok(Object... kv) {
		return put(o("resultId", "0", "resultDesc", ""), kv);
	}

	/** Failure envelope: the code, the text the app shows, and the fields its caller reads before testing resultId. */
	static JsonObject fail(String code, String desc, Object... always) {
		return put(o("resultId", code, "resultDesc", desc), always);
	}

	static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.max(0, (Math.max(page, 1) - 1) * size);
		if (from >= all.size()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
	}

	// ---- misc ----

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
	}

	static String md5(String text) {
		return md5(text.getBytes(StandardCharsets.UTF_8));
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	static String randomDigits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < n; k++) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}

	static boolean isMobile(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	static String maskMobile(String m) {
		return m.length() == 11 ? m.substring(0, 3) + "****" + m.substring(7) : m;
	}

	/** Great-circle distance in km. */
	static double km(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371.0, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
