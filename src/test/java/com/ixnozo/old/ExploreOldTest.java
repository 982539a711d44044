package com.ixnozo.old;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixnozo.Activity.HomeActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.server.Server;
import com.ixnozo.start.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExploreOldTest {
	@Test
	public void home() throws Exception {
		Server server = Screens.startServer();
		try {
			org.robolectric.shadows.ShadowLog.stream = System.out;
			HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
			Screens.settle(2000);
			System.out.println("CUR " + h.getCurrentActivity() + " " + Screens.texts(h.getWindow().getDecorView()));
			for (int id : new int[] { R.id.radio_button_my, R.id.radio_button_student, R.id.radio_button_more }) {
				h.findViewById(id).performClick();
				Screens.settle(2000);
				System.out.println("TAG " + h.getTabHost().getCurrentTabTag() + " " + h.getTabHost().getTabContentView().getChildCount() + " " + h.getLocalActivityManager().getCurrentActivity());
			}
		} finally {
			server.stop();
		}
	}
}
