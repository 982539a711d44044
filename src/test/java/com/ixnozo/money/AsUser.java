package com.ixnozo.money;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.ixnozo.Activity.LoginActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ixnozo.Activity.R;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared by the money and shows tests: login through LoginActivity, and what the app shows. */
public final class AsUser {
	private AsUser() {
	}

	/** The texts of the latest dialog (tip, alert), or "" when none is showing. */
	public static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : String.join("|", Screens.texts(d.getWindow().getDecorView()));
	}

	/** The row (JSON text) of a server table whose field has the given value, or "null". */
	public static String row(Server server, String table, String field, String value) {
		for (JsonElement e : JsonParser.parseString(server.data(table)).getAsJsonArray()) {
			if (e.getAsJsonObject().get(field).getAsString().equals(value)) {
				return e.toString();
			}
		}
		return "null";
	}

	/** Taps OK on the latest tip or alert. */
	public static void ok() {
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
	}

	/** The next screen the app started, or null. */
	public static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}
}
