/*
 * Runs the update download service against a local test server and checks its three outcomes. In
 * the first, the saved file matches the served bytes and the APK goes to the installer. In the
 * second, a failed download is reported in the notification. In the third, a sticky restart
 * arrives with no intent. setUp starts a fresh server for each test and tearDown stops it.
 * download() starts the service with the server's file URL in the "path" extra, then waits.
 * notificationText() inflates the posted notification's remote view to read its title.
 */
package com.ixnozo.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixnozo.Activity.R;
import com.ixnozo.common.DownLoadAPKUtils;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;
import com.ixnozo.util.FileUtil;

import androidx.core.content.FileProvider;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update download service, as MainActivity starts it with the server's fileUrl. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private Server server;
	private Application app;
	private String fileUrl;

	@Before
	public void setUp() throws Exception {
		server = Screens.startServer();
		app = RuntimeEnvironment.getApplication();
		// The path the home shell's update dialog passes to this service. The first test reads it
		// again directly to compare bytes.
		fileUrl = "http://127.0.0.1:" + server.getPort() + "/download/tutor.apk";
		// FileProvider keeps its roots in a static cache, made from an earlier test's folders: a real process has one set.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// sCache is a private static field, so reflection must make it accessible before it can be
		// read and cleared.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private DownLoadAPKUtils download() {
		Intent intent = new Intent(app, DownLoadAPKUtils.class).putExtra("path", fileUrl);
		// create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
		// id 1, as a first start would.
		DownLoadAPKUtils service = Robolectric.buildService(DownLoadAPKUtils.class, intent).create().startCommand(0, 1).get();
		// Gives the download 1500 ms to finish, because the assertions read the file, notification
		// and started activity it leaves behind.
		Screens.settle(1500);
		return service;
	}

	private String notificationText() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the id it is posted under, which is the notification
		// layout's resource id.
		Notification n = shadowOf(nm).getNotification(R.layout.notification_item);
		FrameLayout parent = new FrameLayout(app);
		// Applying the RemoteViews into a throwaway parent inflates its layout, so the title
		// TextView can be read.
		return ((TextView) n.contentView.apply(app, parent).findViewById(R.id.notificationTitle)).getText().toString();
	}

	@Test
	public void downloadsTheServersFileAndOpensTheInstaller() throws Exception {
		DownLoadAPKUtils service = download();
		byte[] served;
		// Fetches the same URL again, so the saved update file is compared with exactly what the
		// server serves.
		try (InputStream in = new URL(fileUrl).openStream()) {
			served = in.readAllBytes();
		}
		assertArrayEquals(served, Files.readAllBytes(FileUtil.updateFile.toPath()));
		// Only the prefix of the title is checked.
		assertTrue(notificationText().startsWith("下载完成"));

		// The service itself started the installer activity.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// A content Uri from the FileProvider, not a file path. The read grant flag checked below
		// lets the installer open it.
		assertEquals("content", install.getData().getScheme());
		assertEquals("com.ixnozo.Activity.fileprovider", install.getData().getAuthority());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue(install.getData().getPath().endsWith("/IxnoZo.apk"));
		// The service stops itself once done. The next test checks the same on failure.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void serverStoppedNotifiesTheFailure() {
		// Stopping the server first makes the download's connection fail.
		server.stop();
		DownLoadAPKUtils service = download();
		assertTrue(notificationText().startsWith("下载失败"));
		// No installer is started after a failure.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** Restarted by the system after its process was killed, the sticky service gets no intent and stops. */
	@Test
	public void restartWithoutIntentStops() {
		// Only created, never sent a start command, so the next line plays the restart with a null
		// intent.
		DownLoadAPKUtils service = Robolectric.buildService(DownLoadAPKUtils.class).create().get();
		service.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
