package com.ixnozo.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Makes the seed's files at start: every server path named in the seed (images .png, audio .wav, video .mp4, the APK)
 * plus the fixed ones the app asks for (share logo, default photos, thumbnails, the old video path). Images are drawn
 * small PNGs, audio a short tone. Also the content type of stored files by extension.
 */
final class Media {
	private Media() {
	}

	static final String[] FIXED = {"/logo/share.png", "/img/default_male.png", "/img/default_female.png", "/img/thumb_audio.png",
			"/img/thumb_video.png", "/img/thumb_video_play.png", "/data/ugc/show/134.mp4"};

	static void generate(Db db) throws IOException {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		Set<String> paths = new LinkedHashSet<>();
		for (String p : FIXED) {
			paths.add(p);
		}
		collect(db.root, paths);
		for (String p : paths) {
			byte[] data = make(p, db);
			if (data != null) {
				db.putFile(p, type(p), data);
			}
		}
	}

	private static void collect(JsonElement e, Set<String> out) {
		if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> x : ((JsonObject) e).entrySet()) {
				collect(x.getValue(), out);
			}
		} else if (e.isJsonArray()) {
			for (JsonElement x : e.getAsJsonArray()) {
				collect(x, out);
			}
		} else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			String s = e.getAsString();
			if (s.startsWith("/") && s.indexOf('?') < 0 && s.matches("/[A-Za-z0-9_/.-]+\\.(png|wav|mp4|apk)")) {
				out.add(s);
			}
		}
	}

	private static byte[] make(String path, Db db) throws IOException {
		String lower = path.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".png")) {
			return png(lower);
		}
		if (lower.endsWith(".wav")) {
			return wav(440 + Math.abs(path.hashCode() % 400), 2);
		}
		if (lower.endsWith(".mp4")) {
			return mp4();
		}
		if (lower.endsWith(".apk")) {
			return apk(db);
		}
		return null;
	}

	/** Stores an uploaded file under /upload/<dir>/ with a fresh name keeping its extension; returns its path. */
	static String store(Db db, Req.Part part, String dir, String stem) {
		String ext = "";
		int dot = part.fileName.lastIndexOf('.');
		if (dot >= 0 && part.fileName.length() - dot <= 6) {
			ext = part.fileName.substring(dot).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.]", "");
		} else if (part.type.startsWith("image/")) {
			ext = ".jpg";
		} else if (part.type.startsWith("audio/")) {
			ext = ".amr";
		} else if (part.type.startsWith("video/")) {
			ext = ".mp4";
		}
		String path = "/upload/" + dir + "/" + stem + "_" + Db.randomHex(4) + ext;
		String type = type(path);
		db.putFile(path, type.equals("application/octet-stream") && !part.type.isEmpty() ? part.type : type, part.data);
		return path;
	}

	static String type(String path) {
		String p = path.toLowerCase(Locale.ROOT);
		if (p.endsWith(".png")) return "image/png";
		if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
		if (p.endsWith(".gif")) return "image/gif";
		if (p.endsWith(".webp")) return "image/webp";
		if (p.endsWith(".wav")) return "audio/wav";
		if (p.endsWith(".amr")) return "audio/amr";
		if (p.endsWith(".mp3")) return "audio/mpeg";
		if (p.endsWith(".m4a") || p.endsWith(".aac")) return "audio/mp4";
		if (p.endsWith(".mp4")) return "video/mp4";
		if (p.endsWith(".3gp")) return "video/3gpp";
		if (p.endsWith(".apk")) return "application/vnd.android.package-archive";
		return "application/octet-stream";
	}

	/** A drawn picture: a coloured card with a figure (photos), a play sign (video) or a note (audio). */
	static byte[] png(String path) throws IOException {
		int w = 200, h = 200;
		if (path.contains("_large")) {
			w = h = 480;
		} else if (path.contains("/ad/")) {
			w = 640;
			h = 240;
		} else if (path.contains("/subject/") || path.contains("/category/")) {
			w = h = 96;
		}
		int hash = path.hashCode();
		Color bg = Color.getHSBColor(((hash >>> 8) % 360) / 360f, 0.45f, 0.85f);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(255, 255, 255, 200));
		int m = Math.min(w, h);
		if (path.contains("teacher") || path.contains("default_")) {
			g.fillOval(w / 2 - m / 6, h / 5, m / 3, m / 3);
			g.fillOval(w / 2 - m / 3, h / 5 + m / 3 + m / 20, 2 * m / 3, m / 2);
		} else if (path.contains("video")) {
			int[] xs = {w / 2 - m / 6, w / 2 - m / 6, w / 2 + m / 5};
			int[] ys = {h / 2 - m / 5, h / 2 + m / 5, h / 2};
			if (path.contains("play")) {
				g.setStroke(new BasicStroke(Math.max(2, m / 40f)));
				g.drawOval(w / 2 - m / 3, h / 2 - m / 3, 2 * m / 3, 2 * m / 3);
			}
			g.fillPolygon(xs, ys, 3);
		} else if (path.contains("audio")) {
			g.fillOval(w / 2 - m / 5, h / 2, m / 4, m / 5);
			g.fillRect(w / 2 + m / 40, h / 2 - m / 4, m / 20, m / 3);
		} else if (path.contains("logo")) {
			g.fillRoundRect(w / 6, h / 6, 2 * w / 3, 2 * h / 3, m / 6, m / 6);
			g.setColor(bg);
			g.fillOval(w / 2 - m / 6, h / 2 - m / 6, m / 3, m / 3);
		} else {
			g.fillRoundRect(w / 8, h / 4, 3 * w / 4, h / 2, m / 10, m / 10);
			g.setColor(bg.darker());
			g.fillOval(w / 2 - m / 10, h / 2 - m / 10, m / 5, m / 5);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A mono 16-bit 8 kHz WAV tone with a fade in and out. */
	static byte[] wav(int hz, int seconds) {
		int rate = 8000, n = rate * seconds;
		ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
				.putInt(rate * 2).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
		for (int k = 0; k < n; k++) {
			double fade = Math.min(1, Math.min(k, n - k) / (rate * 0.1));
			b.putShort((short) (Math.sin(2 * Math.PI * hz * k / rate) * 8000 * fade));
		}
		return b.array();
	}

	/**
	 * The JDK has no video encoder: seed videos are an ISO media file holding only its "ftyp" box and a "free" box (a
	 * valid container without tracks). Uploaded videos are stored as sent.
	 */
	static byte[] mp4() {
		ByteBuffer b = ByteBuffer.allocate(32 + 16);
		b.putInt(32).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put("isom".getBytes(StandardCharsets.US_ASCII)).putInt(512)
				.put("isomiso2mp41".getBytes(StandardCharsets.US_ASCII)).put("avc1".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).put("free".getBytes(StandardCharsets.US_ASCII)).putLong(0);
		return b.array();
	}

	/** The update download: a zip archive (the APK container format) carrying the version row it belongs to. */
	static byte[] apk(Db db) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("META-INF/version.json"));
			zip.write(db.obj("version").toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("README.txt"));
			zip.write(("Update package served by the replacement server (stubs/server). It is not an installable build of the "
					+ "app; it carries the version row the server announced.\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}
}
