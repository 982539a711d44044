package com.ixnozo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.PopupWindow;

import com.ixnozo.Activity.MainActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.SplashActivity;
import com.ixnozo.server.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): the replacement server on 127.0.0.1, then the app's launcher under Robolectric, and what follows it
 * behind the signature check. Prints each screen's texts and writes a PNG of it under target/screens.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Server server = Screens.startServer();
		try {
			// The launcher: the signature check refuses this build, as it refuses every unofficial one.
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			Screens.settle(200);
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			Screens.show("1-launcher", splash);

			// Behind the check: the agreement popup, as the splash shows it once its check has passed.
			splash.setContentView(R.layout.splash);
			splash.createAgreementWindow();
			Screens.settle(200);
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			Screens.show("2-agreement", popup.getContentView());
			popup.getContentView().findViewById(R.id.ok).performClick();
			Screens.settle(500);

			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			Screens.settle(1000);

			// First run: the home tab asks to locate the city; OK, then allow the permission.
			Dialog ask = ShadowDialog.getLatestDialog();
			Screens.show("3-locate", ask.getWindow().getDecorView());
			ask.findViewById(R.id.custom_dialog_positive).performClick();
			PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
			main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[] { PackageManager.PERMISSION_GRANTED });
			Screens.settle(3000);
			Screens.show("4-home", main);
		} finally {
			server.stop();
		}
	}
}
