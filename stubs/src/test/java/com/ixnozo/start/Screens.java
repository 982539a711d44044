package com.ixnozo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.server.Server;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the start and the tests share: the replacement server, waiting for replies, and looking at a screen. */
public final class Screens {
	private Screens() {
	}

	/** The phone's contacts store of this run (installed by startServer). */
	public static ContactsStore contacts;

	/**
	 * Sets the host up for a run: installs the phone's contacts store, starts the replacement server on 127.0.0.1 with its
	 * seed data and points the app at it (the one setting).
	 */
	public static Server startServer() throws Exception {
		contacts = ContactsStore.install();
		Server server = Server.start(0, Paths.get("stubs/server/seed.json"));
		System.setProperty("tutor.server", "http://127.0.0.1:" + server.getPort());
		return server;
	}

	/** A server on 127.0.0.1 that answers every request with this body, the app pointed at it; the caller stops it. */
	public static HttpServer answering(String body) throws Exception {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		System.setProperty("tutor.server", "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	/** Logs in as a person does: the login screen, mobile and password, the agreement ticked, the login button. */
	public static LoginActivity login(String mobile, String password) {
		return login(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), mobile, password);
	}

	/** The same on the login screen the app asked for with this intent; returns it, finished with its result. */
	public static LoginActivity login(Intent intent, String mobile, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(mobile);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((CheckBox) login.findViewById(R.id.checkboxAgree)).setChecked(true);
		login.findViewById(R.id.loginbutton).performClick();
		for (int i = 0; i < 10 && !login.isFinishing(); i++) {
			settle(300);
		}
		if (!login.isFinishing()) {
			throw new AssertionError("login failed for " + mobile + ": " + ShadowToast.getTextOfLatestToast());
		}
		return login;
	}

	/** Runs the main looper (its clock moving on) while replies from the server arrive, for about the given time. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** The texts a person sees on the view tree, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			if (t != null && t.toString().trim().length() > 0) {
				out.add(t.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Prints the screen's texts and writes a PNG of it under target/screens. */
	public static void show(String name, Activity activity) throws Exception {
		show(name, activity.getWindow().getDecorView());
	}

	public static void show(String name, View view) throws Exception {
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 480, 800);
		}
		System.out.println("== " + name + " ==");
		for (String t : texts(view)) {
			System.out.println("  " + t);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
