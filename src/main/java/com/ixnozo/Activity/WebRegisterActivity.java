/*
 * Shows the registration web page in a WebView and receives the result of a successful sign-up
 * from the page's JavaScript. loadUrl builds the address from the register URL plus the common
 * parameters, a logout marker when the app is not logged in, and mobileStr. It then enables
 * JavaScript and DOM storage. Links to the register host stay in the WebView, and other links go
 * to an external app. The page calls shareApp.registerSuccess with a JSON result, which logs the
 * user in through the base class when not already logged in.
 */
package com.ixnozo.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixnozo.common.Helper;
import com.ixnozo.common.MyWebChromeClient;
import com.ixnozo.common.Share;
import com.ixnozo.entity.RegisterLoginResult;

public class WebRegisterActivity extends FragmentActivityBase{
	private WebView mWebView = null;
	/**
	 * Static, so one value is shared across instances; it is appended raw as the last part of the
	 * query string.
	 */
	private static String mobileStr = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i("lxw2", "web register activity oncreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web_register);
		setCustomTitle(R.string.registerbutton);

		mWebView = (WebView) findViewById(R.id.webView);

		Log.i("lxw2", "oncreate loadurl");
		loadUrl();
	}

	private void loadUrl(){
		SharedPreferences preferences_register = getSharedPreferences("SETTINGInfos", MODE_PRIVATE);
		String cityId = preferences_register.getString("cityId", "0");
		String lastUrl = super.appendCommonUrlPara(Helper.getRegisterUrl(this));
		
		// Picks the separator: "?" when the URL has no query yet, otherwise "&".
		String flag = "?";
		if (lastUrl.contains("?")) {
			flag = "&";
		}
		if (!Share.getBooleanByKey(getApplicationContext(), "logined")) {
			// For example, a base with no query becomes base?LogoutFromApp=1&, and mobileStr
			// follows; an empty mobileStr leaves a trailing "&".
			lastUrl = String.format("%s%sLogoutFromApp=1", lastUrl, flag);
			flag = "&";
		}
		lastUrl = String.format("%s%s%s", lastUrl, flag, mobileStr);
		Log.i("lxw", "lastUrl"+lastUrl);
		// JavaScript must be on for the page to reach the interface added below.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true); 
		// Bypassing the cache makes each visit fetch the page fresh.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.loadUrl(lastUrl);
		mWebView.setWebChromeClient(new MyWebChromeClient(this) {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Only http or https links whose host equals the register URL's host, ignoring
				// case, stay inside the WebView.
				if ((url.startsWith("http:") || url.startsWith("https:")) && isRegisterHost(url)) {
					view.loadUrl(url);
					return false;
				} else {
					// Other links, including non-web schemes, are handed to the system; if no app
					// handles them, the exception is caught and the link is dropped.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
			}
		});
		
		// Exposed to the page as window.shareApp; only methods marked @JavascriptInterface can be
		// called from script.
		mWebView.addJavascriptInterface(new shareInterface(), "shareApp");
	}

	private boolean isRegisterHost(String url) {
		String host = Uri.parse(url).getHost();
		String registerHost = Uri.parse(Helper.getRegisterUrl(this)).getHost();
		// A URL with no host, such as a mailto link, yields false.
		return host != null && registerHost != null && host.equalsIgnoreCase(registerHost);
	}

	@Override
	protected void onPositiveButtonClicked(int id) {
		
	}
	
	public void registerFinsh() {
		finish();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// Back closes the screen instead of stepping through the web history, and the event still
    	// goes on to the superclass.
    	if (keyCode==KeyEvent.KEYCODE_BACK) {
    		finish();
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
	
	public class shareInterface {
		@JavascriptInterface
        public void registerSuccess(String value) {
			try {
				Gson gson = new Gson();
				RegisterLoginResult result = gson.fromJson(value,
						new TypeToken<RegisterLoginResult>() {
						}.getType());

				String userTypeIds = String.valueOf(result.userTypeId);
				
				// Credentials are stored only when the app is not already logged in, so an
				// existing session is left as is.
				if (!Share.getBooleanByKey(WebRegisterActivity.this, "logined")) {
					setLogined(userTypeIds, result.userName, result.password);
					savePasswoedOfMd5(result.password);
				} 
			} catch (Exception e) {
			} 
        }
    }
}
