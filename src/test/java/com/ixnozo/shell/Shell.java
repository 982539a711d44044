package com.ixnozo.shell;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.server.Server;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Scanner;


/** What the shell tests share: a server with another version row, a login through LoginActivity, and another client. */
final class Shell {
	private Shell() {
	}

	/** The replacement server started from a copy of the seed whose version row is changed. */
	static Server serverWithVersion(int code, String name, String summary) throws Exception {
		JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject v = seed.getAsJsonObject("version");
		v.addProperty("versionCode", code);
		v.addProperty("versionName", name);
		v.addProperty("versionSummary", summary);
		Path copy = Files.createTempFile("seed", ".json");
		Files.write(copy, seed.toString().getBytes(StandardCharsets.UTF_8));
		Server server = Server.start(0, copy);
		System.setProperty("tutor.server", "http://127.0.0.1:" + server.getPort());
		return server;
	}

	/** Another client (a browser or another phone) posting a form to the server as the given user. */
	static String post(Server server, String path, String mobile, String password, String form) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : md5) {
			hex.append(String.format("%02x", b & 0xff));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("username=" + mobile + "&password=" + hex + "&" + form).getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").hasNext() ? in.next() : "";
		}
	}
}
