/*
 * Shows a lesson-record web page for the signed-in user inside a WebView, or a login prompt when
 * the stored "logined" flag is false. initData does its work only once the activity is created and
 * the fragment is visible. On that first pass it wires the WebView key and touch listeners and the
 * login button, then either shows the prompt or calls loadNewUrl. loadNewUrl picks the page by the
 * stored user type, and getContent posts a getsessionkey command. showData(String) parses the
 * reply, and openUrl appends either the session key and city id or a logout flag before
 * openBrowser loads the page. A successful return from LoginActivity, or a city change seen by a
 * later initData call, starts this chain again.
 */
package com.ixnozo.Fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.common.Helper;
import com.ixnozo.common.MyWebChromeClient;
import com.ixnozo.common.Share;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordLessonFragment extends BaseFragment {

	private WebView webView = null;
	/**
	 * Request code passed to startActivityForResult for LoginActivity and matched again in
	 * onActivityResult.
	 */
	private int LESSONRECORD_REQUSER_CODE = 1;
	private String mUrl;
	private String mSessionkey;
	private int mCityId;
	/**
	 * Set on the first initData pass that finds the fragment created and visible, so listeners are
	 * attached and the first load starts only once.
	 */
	private boolean mIsInitData = false;
	private boolean mActivityCreate;
	/**
	 * Set by a later initData pass when mCityChanged is true, so showData reloads through
	 * loadNewUrl; loadNewUrl clears it.
	 */
	private boolean mIsChangeUser = false;
	private String mLoginUser = "";

	@Override
	public View initView() {
		View view = mLayoutInflater.inflate(R.layout.recordlesson_layout, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreate = true;
		initData();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	protected void showData() {

		// The logged-out state wins over a pending reload; otherwise a reload request fetches a
		// new session, and with no request the existing page is revealed.
		if (!Share.getBooleanByKey(getContext(), "logined")) {
			showNeedLogin();
		} else
		{			
			if (mIsChangeUser){
				loadNewUrl();
			} else {
				showWebview();
			}
		}
	}

	public void showWebview(){
		View aboutdata = mRootView.findViewById(R.id.aboutdata);
		aboutdata.setVisibility(View.VISIBLE);
		View login = mRootView.findViewById(R.id.fullscreen_login);
		login.setVisibility(View.GONE);
	}

	public void showNeedLogin(){
		View indicator = mRootView.findViewById(R.id.fullscreen_loading_indicator);
		indicator.setVisibility(View.GONE);
		View aboutdata = mRootView.findViewById(R.id.aboutdata);
		aboutdata.setVisibility(View.GONE);
		View login = mRootView.findViewById(R.id.fullscreen_login);
		login.setVisibility(View.VISIBLE);	
	}

	public void showLoading(){
		View indicator = mRootView.findViewById(R.id.fullscreen_loading_indicator);
		indicator.setVisibility(View.VISIBLE);
		View aboutdata = mRootView.findViewById(R.id.aboutdata);
		aboutdata.setVisibility(View.GONE);
		View login = mRootView.findViewById(R.id.fullscreen_login);
		login.setVisibility(View.GONE);	
	}	

	/**
	 * Shows the spinner, then picks mUrl by user type before fetching the session key. An empty
	 * stored type maps to -1. A type matching no role returns early, which sends no request and
	 * leaves the spinner showing.
	 */
	public void loadNewUrl(){
		showLoading();
		// Cleared before the request so that a later city change can flag another reload.
		mIsChangeUser = false;

		SharedPreferences sp = mActivity.getSharedPreferences("SaveUserType", Activity.MODE_PRIVATE);
		String usertype = Share.getStringByKey(getContext(),"usertype");
		MyApplication myApplication = MyApplication.getInstance();
		int iUserType = (!usertype.isEmpty()) ? Integer.valueOf(usertype) : -1;
		if (myApplication.isBuyer(iUserType)){
			mUrl = Helper.getStudentLessonRecordUrl(getContext());
		} else if (myApplication.isTeacher(iUserType)){
			mUrl = Helper.getTeacherLessonRecordUrl(getContext());
		} else if (myApplication.isAdmin(iUserType)||myApplication.isForeinerManager(iUserType)){
			mUrl = Helper.getAdminLessonRecordUrl(getContext());
		} else
			return;
		getContent();
	}

	@Override
	public void initData() {
		super.initData();

		// Runs only after onActivityCreated has set mActivityCreate and while mIsVisibleToUser is
		// true; any other call does nothing.
		if (mActivityCreate && mIsVisibleToUser) {
			if (!mIsInitData) {
				mIsInitData = true;

				showData();

				webView = (WebView) mRootView.findViewById(R.id.webView);
				webView.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean result = false;
						// Only a key-down of Back is consumed, and only when the WebView has
						// history to go back to; otherwise false lets the host handle Back.
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
								if (webView.canGoBack()) {
									webView.goBack();
									result = true;
								}
								break;
							default:
								break;
							}
						}
						return result;
					}
				});
				webView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Keep touches near the top of the screen inside the WebView
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// A touch starting at raw screen Y below 510 pixels stops parent views
							// from intercepting the gesture; returning false still lets the
							// WebView process the touch.
							if (event.getRawY() < 510) {
								webView.requestDisallowInterceptTouchEvent(true);
							}
						}
						return false;
					}
				});
				
				setCustomTitle(getResources().getString(R.string.tab_main_record));

				if (!Share.getBooleanByKey(getContext(), "logined")) {
					showNeedLogin();
				} else {
					mLoginUser = Share.getStringByKey(getContext(), "username");
					loadNewUrl();
				}

				mRootView.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity, LoginActivity.class);
						startActivityForResult(intent, LESSONRECORD_REQUSER_CODE);
					}
				});
			} else {
				// On later passes the page is reloaded only when BaseFragment's mCityChanged is
				// set.
				if (mCityChanged) {
					mIsChangeUser = true;
					showData();
				}
			}
		}
	}

	@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);   

		// Only a RESULT_OK return from the login screen reloads; a cancelled login leaves the
		// prompt visible.
		if (requestCode == LESSONRECORD_REQUSER_CODE && resultCode == Activity.RESULT_OK) {
			loadNewUrl();
		}
	}

	@Override
	protected void retry() {
		getContent();
	}

	public void getContent() {

		// Posts command=getsessionkey to a fixed endpoint with BaseFragment's common URL
		// parameters appended; a reply goes to showData(String), and a failure shows the retry
		// view.
		String url = String.format("%s/http/my", "https://www.lessons.example");
		url = super.appendCommonUrlPara(url);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("command", "getsessionkey");

		HttpUtil.sendPost(url, params).execute(new DataCallBack<String>(getContext(), String.class) {
			@Override
			public void onSuccess(String data) {
				showData(data);
			}

			@Override
			public void onFailure(String msg) {
				super.onFailure(msg);

				showErrorWithRetry();
			}
		});
	}

	private void showData(String data) {

		LinearLayout aboutdata = (LinearLayout) mRootView.findViewById(R.id.aboutdata);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(data);
			// Only resultId "0" carries sessionKey and cityId. Any other result opens the page
			// with the logout flag instead. A parse error prints the trace and shows the retry view.
			if ("0".equals(jsonObject.getString("resultId"))) {
				hideIndicator();

				String message = jsonObject.getString("sessionKey");
				mCityId = jsonObject.getInt("cityId");

				openUrl(message);
			} else {
				hideIndicator();

				openUrl("");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showErrorWithRetry();
		}
	}

	/**
	 * An empty message means no session, so mUrl "…/record" becomes "…/record?LogoutFromApp=1" and
	 * mSessionkey is cleared. Otherwise mUrl "…/record?a=1" with key K and city 5 becomes
	 * "…/record?a=1&sessionKey=K&cityid=5&canGoBack=true". The separator is "?" unless mUrl
	 * already contains one.
	 */
	private void openUrl(String message) {
		String url = null;

		if (message.equals("")) {
			String str = !mUrl.contains("?") ? "?" : "&";
			url = String.format("%s%sLogoutFromApp=1", mUrl, str);
			mSessionkey = "";
		} else {
			String str = !mUrl.contains("?") ? "?" : "&";
			url = String.format("%s%ssessionKey=%s&cityid=%s", mUrl, str, message, mCityId);
			url += "&canGoBack=true";
			mSessionkey = message;
		}

		openBrowser(url);
	}

	private void openBrowser(String url) {
		// 如果需要在webView中支持javascript,就需要设置为true，默认是false
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// 使用localStorage，sessionStorage则必须设置开启DOM Storage API功能,默认是false
		webView.getSettings().setDomStorageEnabled(true);
		// 使用localStorage则必须打开,默认是false
		webView.getSettings().setDomStorageEnabled(true);
		// The session key is also sent as a form body; with no session the body is "sessionKey=".
		String postData = "sessionKey=" + mSessionkey;
		byte[] w = postData.getBytes();
		webView.postUrl(url, w);
		webView.loadUrl(url);

		webView.setWebChromeClient(new MyWebChromeClient(mActivity));
		// The chrome and view clients are set again on each openBrowser call.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Links with a scheme other than http or https go to an external app through
				// ACTION_VIEW, and returning true keeps them out of the WebView even when no app
				// handles them; http and https return false so the WebView loads them.
				if (!url.startsWith("http:") && !url.startsWith("https:")) {
					Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(it);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The page container is revealed once a load finishes, since showLoading hid it.
				LinearLayout aboutdata = (LinearLayout) mRootView.findViewById(R.id.aboutdata);
				aboutdata.setVisibility(View.VISIBLE);
			}
		});
	}
}
