/*
 * Checks SplashActivity at launch. A signature check refuses the test build with a toast and goes
 * no further. Past it comes the agreement popup: its links open the agreement pages, its OK saves
 * consent, sets up the SDKs and moves to the home shell, and its cancel kills the process.
 * agreement() reaches the popup by setting the splash layout and calling createAgreementWindow
 * directly. It tells a new popup from an old one by the latest popup seen before the call.
 */
package com.ixnozo.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.ixnozo.Activity.MainActivity;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.SplashActivity;
import com.ixnozo.Activity.WebWrapperActivity;
import com.ixnozo.common.Share;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The launch, and the agreement popup behind the signature check. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private Server server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = Screens.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private SplashActivity launch() {
		// setup() runs the activity through to visible; the short wait lets posted work run.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Screens.settle(300);
		return splash;
	}

	/** What the splash shows once its check has passed (the check itself refuses every build here). */
	private View agreement(SplashActivity splash) {
		// Noted first so a popup left by an earlier launch in the same test is not taken for a new
		// one.
		PopupWindow before = shadowOf(app).getLatestPopupWindow();
		// Set by hand, because the refused check leaves the splash without its layout.
		splash.setContentView(R.layout.splash);
		splash.createAgreementWindow();
		Screens.settle(300);
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		return pop == null || pop == before ? null : pop.getContentView();
	}

	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void launcherRefusesUnofficialBuildAndStops() {
		SplashActivity splash = launch();
		assertEquals("请从官方渠道下载正版应用", ShadowToast.getTextOfLatestToast());
		// No layout, popup, next screen, saved consent or location client: the check stopped
		// everything.
		assertNull(splash.findViewById(R.id.photo));
		assertNull(shadowOf(app).getLatestPopupWindow());
		assertNull(next());
		assertFalse(Share.getBooleanByKey(app, "agreement"));
		assertNull(MyApplication.getInstance().mLocationClient);
	}

	@Test
	public void agreementLinksThenOkStartsHomeAndLaterRunsGoStraightOn() {
		SplashActivity splash = launch();
		View popup = agreement(splash);
		assertTrue(Screens.texts(popup).contains("服务协议"));
		assertTrue(Screens.texts(popup).contains("隐私政策"));

		popup.findViewById(R.id.serviceagreement).performClick();
		Intent page = next();
		assertEquals(WebWrapperActivity.class.getName(), page.getComponent().getClassName());
		// Each link opens the server's page with container=1 in the app's web wrapper, titled with
		// the link's text.
		assertTrue(page.getStringExtra("mUrl").endsWith("/m/serviceagreement?container=1"));
		assertEquals("服务协议", page.getStringExtra("title"));
		assertTrue(page.getBooleanExtra("openInnerBrowser", false));
		popup.findViewById(R.id.privacyagreement).performClick();
		page = next();
		assertEquals(WebWrapperActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("mUrl").endsWith("/m/privacy?container=1"));
		assertEquals("隐私政策", page.getStringExtra("title"));

		// OK saves agreement as true, runs the SDK setup that creates the location client and
		// finishes the splash. The home shell starts after the wait.
		popup.findViewById(R.id.ok).performClick();
		assertTrue(Share.getBooleanByKey(app, "agreement"));
		assertNotNull("initSdk ran", MyApplication.getInstance().mLocationClient);
		assertTrue(splash.isFinishing());
		Screens.settle(300);
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

		// A later run: no popup, straight on to the home shell.
		SplashActivity again = launch();
		// With agreement already saved, createAgreementWindow shows no popup and goes straight to
		// the home shell.
		assertNull(agreement(again));
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void declineEndsTheProcess() {
		SplashActivity splash = launch();
		View popup = agreement(splash);
		// Decline kills the process and finishes the splash without saving consent or starting a
		// screen.
		popup.findViewById(R.id.cancel).performClick();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(Share.getBooleanByKey(app, "agreement"));
		assertTrue(splash.isFinishing());
		Screens.settle(300);
		assertNull(next());
	}
}
