/*
 * Drives SettingActivity under Robolectric through two flows. Choosing the first screen goes
 * through FirstScreenActivity, is stored, and then decides which ViewPager page a new MainActivity
 * opens on. The incoming-call page opens with the "Special" extra, and its switches, permission
 * answers and confirm dialogs end up in SharedPreferences. Both tests read those preferences back
 * to check what was stored.
 */
package com.ixnozo.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import androidx.viewpager.widget.ViewPager;

import com.ixnozo.Activity.FirstScreenActivity;
import com.ixnozo.Activity.MainActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.SettingActivity;
import com.ixnozo.start.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Settings — the first-screen choice that MainActivity follows, and the incoming-call page. */
public class SettingTest extends Acct {
	@Test
	public void firstScreenChoiceIsWhereTheHomeOpens() {
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity setting = c.get();
		ListView rows = setting.findViewById(R.id.settinglist);
		assertEquals("[启动首页]", Screens.texts(rows.getAdapter().getView(0, null, rows)).toString());
		// Tapping row 0 starts FirstScreenActivity. That started intent is then used to build the
		// pick screen, so it receives exactly the extras the setting screen sent.
		rows.performItemClick(null, 0, 0);
		Intent pick = next(setting);
		// The setting screen is paused while the pick screen is in front and resumed once it
		// finishes, as on a device. The row is read again only after resume, when the stored
		// choice should show.
		c.pause();
		FirstScreenActivity first = Robolectric.buildActivity(FirstScreenActivity.class, pick).setup().get();
		ListView choices = first.findViewById(R.id.firstscreenlist);
		// Picking list position 1 stores firstscreenid 2, as asserted below. The stored id is
		// therefore not the list position.
		choices.performItemClick(null, 1, 1);
		assertTrue(first.isFinishing());
		c.resume();
		assertEquals("[启动首页, 订单]", Screens.texts(rows.getAdapter().getView(0, null, rows)).toString());
		assertEquals(2, setting.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE).getInt("firstscreenid", 0));

		// A fresh MainActivity reads firstscreenid. After 1500 ms of settling, the pager must sit
		// on page 2, which matches the stored value.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.settle(1500);
		assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
	}

	/** As MyFragment opens it (Special): the popup-call switch and its row, the phone-state permission, the overlay page. */
	@Test
	public void incomingCallPageSwitches() {
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class,
				intent(SettingActivity.class).putExtra("Special", true)).setup();
		SettingActivity s = c.get();
		assertEquals("来电设置", text(s, R.id.title));
		View list = s.findViewById(R.id.setting_list);
		Switch popup = s.findViewById(R.id.open_popup_call_switch);
		// Switching popup calls on shows the settings list. Tapping the popup_call row toggles the
		// same switch off and hides the list. The second tap turns it back on, so it is stored as
		// true.
		popup.performClick();
		assertTrue(popup.isChecked());
		assertEquals(View.VISIBLE, list.getVisibility());
		s.findViewById(R.id.popup_call).performClick();
		assertFalse(popup.isChecked());
		assertEquals(View.GONE, list.getVisibility());
		s.findViewById(R.id.popup_call).performClick();

		Switch phone = s.findViewById(R.id.open_read_phonestate_switch);
		// The phone-state permission is not granted yet, so clicking the switch asks for
		// READ_PHONE_STATE rather than turning it on.
		phone.performClick();
		String[] asked = shadowOf(s).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
		// An interrupted request answers with no results, and changes nothing.
		s.onRequestPermissionsResult(19, asked, new int[0]);
		// A denial leaves the switch off and shows the read_phone_state_tip toast.
		s.onRequestPermissionsResult(19, asked, new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(phone.isChecked());
		assertEquals(s.getString(R.string.read_phone_state_tip), ShadowToast.getTextOfLatestToast());
		// Once the permission is granted, the click turns the switch on with no request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		phone.performClick();
		assertTrue(phone.isChecked());
		// Turning the switch off first asks for confirmation, and the switch stays checked while
		// the dialog is open.
		phone.performClick();
		assertEquals(s.getString(R.string.close_read_phonestate_tip), dialog());
		assertTrue(phone.isChecked());
		answer(true);

		// The overlay switch shows a tip dialog first. Confirming it opens the system
		// overlay-permission settings page.
		s.findViewById(R.id.open_popup_show_switch).performClick();
		assertEquals(s.getString(R.string.popup_call_tip), dialog());
		answer(true);
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next(s).getAction());

		// Preferences are compared after pause. The TreeMap sorts the keys, so the string
		// comparison does not depend on map order, and it also proves no other keys were written.
		c.pause();
		assertEquals("{Incoming_Call_Monitoring=true, Incoming_Call_Popup_Show=true}",
				new java.util.TreeMap<>(s.getSharedPreferences("Specially_Setting", 0).getAll()).toString());
	}
}
