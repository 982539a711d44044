/*
 * Helpers for the old-screen tests. open builds an activity from an Intent whose extras are passed
 * as name-value pairs. The other helpers read shown texts through Screens.texts, find and tap
 * views by exact text, tap list rows by a text inside them, and answer the latest dialog. Every
 * helper that clicks settles afterwards, so loads started by the click finish before the caller
 * asserts.
 */
package com.ixnozo.old;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import com.ixnozo.Activity.*;
import com.ixnozo.start.Screens;

import java.util.List;

import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

/** Starting an old screen with its caller's extras, and looking at it. */
public final class Old {
	private Old() {
	}

	/**
	 * Extras alternate name and value. An odd count throws at k + 1, and a non-String name throws
	 * ClassCastException. Values other than Integer or Boolean are cast to String, so
	 * open(X.class, "id", "2") puts a String extra while open(X.class, "fromHome", false) puts a
	 * boolean.
	 */
	public static <T extends Activity> T open(Class<T> type, Object... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), type);
		for (int k = 0; k < extras.length; k += 2) {
			Object v = extras[k + 1];
			if (v instanceof Integer) {
				i.putExtra((String) extras[k], (Integer) v);
			} else if (v instanceof Boolean) {
				i.putExtra((String) extras[k], (Boolean) v);
			} else {
				i.putExtra((String) extras[k], (String) v);
			}
		}
		// setup runs the activity through create, start and resume; the settle then lets its
		// server calls finish.
		T a = Robolectric.buildActivity(type, i).setup().get();
		Screens.settle(1500);
		return a;
	}

	public static List<String> texts(Activity a) {
		return Screens.texts(a.getWindow().getDecorView());
	}

	/**
	 * Each wanted text is matched as a substring of the whole list's toString, so it may be part
	 * of a longer shown text.
	 */
	public static void shows(Activity a, String... wanted) {
		List<String> t = texts(a);
		for (String w : wanted) {
			assertTrue(w + " not in " + t, t.toString().contains(w));
		}
	}

	/** Taps the first shown view whose text is the given one. */
	public static void tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertTrue(text + " not in " + texts(a), v != null);
		v.performClick();
		Screens.settle(1000);
	}

	/**
	 * Searches depth-first in child order and skips any view that is not VISIBLE, along with its
	 * subtree. It matches only a TextView whose trimmed text equals the given text exactly;
	 * buttons match too, being TextViews.
	 */
	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Taps the row of a list that shows the given text. */
	public static void tapRow(Activity a, String text) {
		if (!tapRow(a.getWindow().getDecorView(), text)) {
			throw new AssertionError(text + " not in " + texts(a));
		}
		Screens.settle(1000);
	}

	/**
	 * Walks the visible tree to a ListView, then checks only its laid-out children for the text.
	 * The adapter position adds the first visible position: child 2 with first visible position 5
	 * clicks position 7 with that item's id. A ListView without a match returns false, and the
	 * walk goes on to later siblings.
	 */
	private static boolean tapRow(View v, String text) {
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (find(list.getChildAt(i), text) != null) {
					int pos = list.getFirstVisiblePosition() + i;
					list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
					return true;
				}
			}
		} else if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (tapRow(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The latest dialog's texts. */
	public static List<String> dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return Screens.texts(d.getWindow().getDecorView());
	}

	/** Taps OK on the latest tip/alert dialog (CustomDialog). */
	public static void ok() {
		// Clicks the positive button by its CustomDialog id and settles for the work it starts.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
		Screens.settle(1500);
	}

	/** Types into the latest edit dialog (CustomEditDialog) and taps OK. */
	public static void edit(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.custom_edit_dialog_input)).setText(text);
		d.findViewById(R.id.custom_dialog_positive).performClick();
		Screens.settle(1500);
	}
}
