package com.ixnozo.orders;

import static com.ixnozo.teacher.Flow.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.ixnozo.Activity.AppointmentStudentActivity;
import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.StudentDetailsActivity;
import com.ixnozo.receiver.MessageReceiver;
import com.ixnozo.start.Screens;
import com.ixnozo.widget.ShareDialogFragment;
import com.tencent.android.tpush.XGPushClickedResult;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

/** A student order's page, from the list, a push or a link; its buttons; reserving it. */
@RunWith(RobolectricTestRunner.class)
public class StudentDetailsTest {
	/**
	 * Provides up.server for reading the stored orders and appointments.
	 */
	@Rule
	public Up up = new Up();

	@Test
	public void fieldsFromListPushAndLink() throws Exception {
		StudentDetailsActivity a = open(StudentDetailsActivity.class, "studentCode", "S2001");
		assertTrue(texts(a), texts(a).contains("|S2001|") && texts(a).contains("|小学数学|"));
		// The stored view counter for S2001 must read 36 once the page has been opened.
		assertEquals(36, rows(up.server, "studentOrders", "studentCode", "S2001").getJSONObject(0).getInt("viewedCount"));

		// XGPushClickedResult's (String, int) constructor is not public, so reflection builds the
		// clicked result the receiver expects; the string is the push's custom JSON.
		Constructor<XGPushClickedResult> c = XGPushClickedResult.class.getDeclaredConstructor(String.class, int.class);
		c.setAccessible(true);
		new MessageReceiver().onNotifactionClickedResult(app(), c.newInstance("{\"businessType\":2,\"studentCode\":\"S2003\"}", 0));
		// The receiver only starts the details screen; next() takes that intent so the screen is
		// opened exactly as the push delivered it.
		String t = texts(open(StudentDetailsActivity.class, next()));
		assertTrue(t, t.contains("|S2003|") && t.contains("|高中数学|"));

		// A link passes the code in the lowercase studentcode query parameter. setClass points the
		// intent straight at the details screen.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ixnozo://student?studentcode=S2002"));
		t = texts(open(StudentDetailsActivity.class, link.setClass(app(), StudentDetailsActivity.class)));
		assertTrue(t, t.contains("|S2002|") && t.contains("|初中数学|"));

		// S9999 has no order on the server, so the screen can only answer with the not-found
		// toast.
		open(StudentDetailsActivity.class, "studentCode", "S9999");
		assertEquals("没有找到该学员订单", toast());
	}

	@Test
	public void dialSmsMapShare() {
		StudentDetailsActivity a = open(StudentDetailsActivity.class, "studentCode", "S2001");
		a.findViewById(R.id.phone).performClick();
		assertEquals("tel:010-62345678", next().getDataString());
		a.findViewById(R.id.msg).performClick();
		assertEquals("smsto:13800138000", next().getDataString());
		a.findViewById(R.id.mapline).performClick();
		assertTrue(next().getStringExtra("mUrl").endsWith("/m/map?container=1&baidulatlon=39.981,116.319"));
		a.findViewById(R.id.imageShare).performClick();
		Screens.settle(300);
		assertTrue(a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShareDialogFragment));
	}

	@Test
	public void reserveAsGuestAsStudentAsTeacher() throws Exception {
		StudentDetailsActivity a = open(StudentDetailsActivity.class, "studentCode", "S2001");
		a.findViewById(R.id.reservation).performClick();
		// A guest tapping reserve first gets a confirm dialog asking them to log in.
		assertTrue(dialog(), dialog().contains("该功能需要登录，是否现在登录？"));
		dialogOk();
		Intent i = next();
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		// LoginActivity gets the order's code, so the order is known after login.
		assertEquals("S2001", i.getStringExtra("studentCode"));

		login("13800000001", "student123");
		a.findViewById(R.id.reservation).performClick();
		assertEquals("只有老师才能预约学员", toast());
		// A student is refused with a toast, and no screen is started.
		assertNull(next());

		login("13800000002", "teacher123");
		a.findViewById(R.id.reservation).performClick();
		i = next();
		assertEquals(AppointmentStudentActivity.class.getName(), i.getComponent().getClassName());
		// The default is true, so this passes only if fromHome is present and set to false.
		assertFalse(i.getBooleanExtra("fromHome", true));
		AppointmentStudentActivity b = open(AppointmentStudentActivity.class, i);
		((EditText) b.findViewById(R.id.yourtitle)).setText("王老师");
		b.findViewById(R.id.submit).performClick();
		// With only a name filled in, submit stops at the missing phone check and sends nothing.
		assertEquals("请输入手机号码", toast());
		((EditText) b.findViewById(R.id.phone)).setText("13800000002");
		((EditText) b.findViewById(R.id.message)).setText("周末可以上门");
		b.findViewById(R.id.submit).performClick();
		Screens.settle(1500);
		JSONObject row = rows(up.server, "appointments", "studentCode", "S2001").getJSONObject(0);
		// teacherCode T1001 is not typed in the form; it comes from the logged-in teacher account.
		assertEquals("T1001|王老师|13800000002|周末可以上门", row.getString("teacherCode") + "|" + row.getString("contact") + "|"
				+ row.getString("phone") + "|" + row.getString("message"));
		assertTrue(dialog(), dialog().contains("预约已提交"));
		dialogOk();
		// Confirming the submitted dialog closes the appointment form.
		assertTrue(b.isFinishing());
	}
}
