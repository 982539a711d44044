/*
 * Drives the old tab-hosting home screen against a local replacement server started on a free port
 * from a seed file. The server address reaches the app through the "tutor.server" system property,
 * which is set before the activity is built. One test raises the seed's version code so the home
 * offers an update. It follows the OK tap through the update screen to the download service, then
 * switches tabs both by radio buttons and by horizontal flings. The other test points the app at a
 * port with nothing listening and checks that the stored first-screen preference picks the
 * starting tab.
 */
package com.ixnozo.old;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TabHost;

import com.ixnozo.Activity.*;
import com.ixnozo.common.DownLoadAPKUtils;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import java.nio.file.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/**
 * The old tab host. (Robolectric's TabHost keeps each tab's Intent but starts no embedded activity: the tab
 * screens are started on their own in the other old-screen tests.)
 */
@RunWith(RobolectricTestRunner.class)
public class HomeOldTest {
	/**
	 * The application gives access to the services started by the screens and to their shared
	 * preferences.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sends a down, a move to the midpoint and an up at a fixed height of 300, 20 ms apart, then
	 * settles so the tab switch can run. For example, 400 to 50 passes through 225, a
	 * right-to-left stroke.
	 */
	private static void fling(HomeActivity h, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		h.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		h.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		h.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
		Screens.settle(300);
	}

	/**
	 * Looks the tab spec up by its tag in Robolectric's TabHost shadow and returns the Intent it
	 * was registered with. The returned Intent names the class the tab would show.
	 */
	private static Intent tab(TabHost tabs, String tag) {
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabs).getSpecByTag(tag));
		return spec.getContentAsIntent();
	}

	@Test
	public void tabsSwitchAndNewVersionDownloads() throws Exception {
		// The server offers a newer version than the app's (1).
		Path seed = Files.createTempFile("seed", ".json");
		// The pattern's " *" allows any spaces after the colon. replaceFirst changes only the
		// first "versionCode": 1 to 2 and copies the rest of the seed as it is.
		Files.writeString(seed, Files.readString(Paths.get("stubs/server/seed.json")).replaceFirst("\"versionCode\": *1", "\"versionCode\": 2"));
		// Port 0 lets the server take a free port, which getPort reads back for the property
		// below.
		Server server = Server.start(0, seed);
		System.setProperty("tutor.server", "http://127.0.0.1:" + server.getPort());
		try {
			HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
			// The settle gives the home time to ask the server for the version before the dialog
			// is read.
			Screens.settle(1500);
			TabHost tabs = h.getTabHost();
			assertEquals(MyActivity.class.getName(), tab(tabs, "tab_tag_my").getComponent().getClassName());
			assertEquals(StudentListActivity.class.getName(), tab(tabs, "tab_tag_student").getComponent().getClassName());
			assertEquals(OtherActivity.class.getName(), tab(tabs, "tab_tag_more").getComponent().getClassName());

			assertTrue(Old.dialog().toString(), Old.dialog().toString().contains("1.0.0"));
			Old.ok();
			// The OK tap starts UpdateActivity with the direct-download extra set. Building it
			// from that Intent then starts the download service, shows the start toast and
			// finishes.
			Intent update = shadowOf(h).getNextStartedActivity();
			assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
			assertTrue(update.getBooleanExtra("update_directDownLoad", false));
			UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
			Intent download = shadowOf(app).getNextStartedService();
			assertEquals(DownLoadAPKUtils.class.getName(), download.getComponent().getClassName());
			assertTrue(download.getStringExtra("path"), download.getStringExtra("path").endsWith("/download/tutor.apk"));
			assertEquals(app.getString(R.string.startdownload), ShadowToast.getTextOfLatestToast());
			assertTrue(u.isFinishing());

			h.findViewById(R.id.radio_button_more).performClick();
			assertEquals("tab_tag_more", tabs.getCurrentTabTag());
			h.findViewById(R.id.radio_button_student).performClick();
			assertEquals("tab_tag_student", tabs.getCurrentTabTag());
			fling(h, 400, 50); // right to left: the next tab
			assertEquals("tab_tag_more", tabs.getCurrentTabTag());
			fling(h, 50, 400); // left to right: the previous tab
			assertEquals("tab_tag_student", tabs.getCurrentTabTag());
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			server.stop();
		}
	}

	@Test
	public void noServerOpensRememberedFirstTab() {
		// No server answers: the home goes on to the tab remembered as the first screen (2 = students).
		System.setProperty("tutor.server", "http://127.0.0.1:9");
		// commit writes synchronously, so the value is stored before HomeActivity is built on the
		// next line.
		app.getSharedPreferences("SETTINGInfos", 0).edit().putInt("firstscreenid", 2).commit();
		HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Screens.settle(1500);
		assertEquals("tab_tag_student", h.getTabHost().getCurrentTabTag());
	}
}
