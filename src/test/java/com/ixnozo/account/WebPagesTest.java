/*
 * Runs WebWrapperActivity and WebRegisterActivity against Robolectric's ShadowWebView and checks
 * the URL each one loads. The "shareApp" JavaScript interface objects are called directly, as the
 * page's script would call them. Logged-out and logged-in pages get different query parameters
 * appended to the same address. Bridge calls log the user in, start payment and reload on its
 * result, set the user mode, or open login. Link handling, back-key history, the file chooser and
 * the outside-browser mode are checked through the intents the activities start.
 */
package com.ixnozo.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ixnozo.Activity.R;
import com.ixnozo.Activity.Security;
import com.ixnozo.Activity.WebRegisterActivity;
import com.ixnozo.Activity.WebWrapperActivity;
import com.ixnozo.common.Share;
import com.ixnozo.start.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Web pages (WebWrapperActivity) and web registration (WebRegisterActivity), their JS bridge called as the page does. */
public class WebPagesTest extends Acct {
	/**
	 * Base page address. The activity appends query parameters to it, so the assertions match this
	 * prefix followed by what was added.
	 */
	private static final String PUSH = "https://www.tutoring.example/m/push?container=1";
	/**
	 * Login JSON as the page hands it to loginSuccess and registerSuccess. The password field is
	 * already the md5 of the plain password, and that same hash is expected to be stored as
	 * passwordofmd5.
	 */
	private static final String LOGIN = "{\"sessionKey\":\"k1\",\"userName\":\"13800000001\",\"password\":\"" + Security.md5("student123")
			+ "\",\"userTypeId\":1}";

	/**
	 * With inner true the page loads in the in-app WebView. With inner false the URL is handed to
	 * an outside browser and the activity finishes, as checked in the second test. The 1000 ms
	 * settle lets the startup work run first.
	 */
	private static WebWrapperActivity page(boolean inner) {
		WebWrapperActivity a = Robolectric.buildActivity(WebWrapperActivity.class, intent(WebWrapperActivity.class)
				.putExtra("mUrl", PUSH).putExtra("openInnerBrowser", inner).putExtra("mCanGoBack", true).putExtra("title", "推送设置"))
				.setup().get();
		Screens.settle(1000);
		return a;
	}

	private static ShadowWebView web(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webView));
	}

	/**
	 * Sends a full back press, key down followed by key up, as the hardware key does.
	 */
	private static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void pageGetsTheSessionKeyAndItsBridgeWorks() {
		WebWrapperActivity a = page(true);
		// While logged out, the URL gets LogoutFromApp=1&cityId=0 appended.
		assertEquals(PUSH + "&LogoutFromApp=1&cityId=0", web(a).getLastLoadedUrl());
		WebWrapperActivity.shareInterface js = (WebWrapperActivity.shareInterface) web(a).getJavascriptInterface("shareApp");
		// A login from the page logs the user in, stores the password hash and closes the page.
		js.loginSuccess(LOGIN);
		assertTrue(logined());
		assertEquals(Security.md5("student123"), pref("passwordofmd5"));
		assertTrue(a.isFinishing());

		a = page(true);
		assertEquals("推送设置", text(a, R.id.title));
		String url = web(a).getLastLoadedUrl();
		// Once logged in, the URL carries a sessionKey, cityid=255 (lower-case name here) and
		// canGoBack=true taken from the mCanGoBack extra.
		assertTrue(url, url.matches("\\Q" + PUSH + "\\E&sessionKey=\\w+&cityid=255&canGoBack=true"));
		// The regex removes everything up to "sessionKey=" and everything from the next "&",
		// leaving just the key. That key must be one the server holds in its sessions data.
		assertTrue(server.data("sessions").contains(url.replaceAll(".*sessionKey=|&.*", "")));
		js = (WebWrapperActivity.shareInterface) web(a).getJavascriptInterface("shareApp");
		// pay(1, 2) maps to payTypeId 1 and taskId 2 on the started PaymentActivity intent.
		js.pay(1, 2);
		Intent pay = next(a);
		assertEquals("PaymentActivity", pay.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		assertEquals(2, pay.getIntExtra("taskId", 0));
		assertEquals(1, pay.getIntExtra("payTypeId", 0));
		// A RESULT_OK from payment makes the page reload exactly once.
		shadowOf(a).receiveResult(pay, Activity.RESULT_OK, null);
		assertEquals(1, web(a).getReloadInvocations());
		js.setUserModeSuccess("{\"userModeId\":2}");
		assertEquals(2, Share.getIntByKey(a, "usermode"));
		js.goToLogin();
		assertEquals("LoginActivity", opened(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void linksBackHistoryFileChooserAndExternalBrowser() {
		WebWrapperActivity a = page(true);
		WebView view = a.findViewById(R.id.webView);
		Uri[][] chosen = new Uri[1][];
		// The callback keeps whatever Uri array the page would be handed, so the chosen file can
		// be checked after the chooser result arrives.
		web(a).getWebChromeClient().onShowFileChooser(view, v -> chosen[0] = v, null);
		Intent chooser = next(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		assertEquals("content://media/1", chosen[0][0].toString());

		// Two history entries are pushed. With them, the first back goes back inside the WebView
		// and the second finishes the activity.
		web(a).pushEntryToHistory(web(a).getLastLoadedUrl());
		web(a).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.tutoring.example/m/other");
		web(a).pushEntryToHistory(web(a).getLastLoadedUrl());
		// A tel: link is not loaded in the WebView. It starts an intent carrying the same tel:
		// data.
		web(a).getWebViewClient().shouldOverrideUrlLoading(view, "tel:4006000255");
		assertEquals("tel:4006000255", next(a).getDataString());
		back(a);
		assertEquals(1, web(a).getGoBackInvocations());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());

		// In outside-browser mode the page is not shown. An ACTION_VIEW intent for the logged-out
		// URL is started and the activity finishes.
		a = page(false);
		Intent outside = next(a);
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertTrue(outside.getDataString().startsWith(PUSH + "&LogoutFromApp=1"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void registerPageLogsInTheNewUserAndStays() {
		WebRegisterActivity a = Robolectric.buildActivity(WebRegisterActivity.class).setup().get();
		assertTrue(web(a).getLastLoadedUrl().startsWith("https://www.tutoring.example/m/Register?container=1"));
		// A link to another site is opened with ACTION_VIEW instead of inside the WebView.
		web(a).getWebViewClient().shouldOverrideUrlLoading(a.findViewById(R.id.webView), "https://www.other.example/x");
		assertEquals(Intent.ACTION_VIEW, next(a).getAction());
		((WebRegisterActivity.shareInterface) web(a).getJavascriptInterface("shareApp")).registerSuccess(LOGIN);
		assertTrue(logined());
		assertEquals("13800000001", pref("username"));
		assertEquals(Security.md5("student123"), pref("passwordofmd5"));
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}
}
