/*
 * Drives the account screen: it restores a saved login, shows a visitor or logged-in set of
 * buttons, and lists menu entries filtered by the user's type bitmask. onCreate builds the full
 * menu table once, then login() reads the stored credentials and either shows the sample menu or
 * posts them to the server. isSuccess parses the reply, stores counts and user type in the
 * application object, and rebuilds the list that MyAdapter renders. Dialog tags link the confirm
 * dialogs to their actions: 0 is logout, 1 is the exit confirm passed to the base class, and 2 is
 * turning push off. The push switch row sends its changes to the server and flips itself back on
 * refusal or failure.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.galhttprequest.GalHttpRequest.GalHttpLoadTextCallBack;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.common.Define;
import com.ixnozo.common.Define.MyMenuIndex;
import com.ixnozo.common.Define.PushBusinessType;
import com.ixnozo.common.Helper;
import com.ixnozo.common.ProgressView;
import com.ixnozo.common.ProgressView.OnCancelListener;
import com.ixnozo.common.Share;
import com.ixnozo.widget.SwitchView;
import com.ixnozo.widget.SwitchView.OnSwitchChangeListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the account page; it holds its own click handler for the refresh, register, login
 * and logout buttons.
 */
public class MyActivity extends ActivityBase implements View.OnClickListener {
	private String TAG = "MyActivity";

	protected static final int MENU_LOGOUT = Menu.FIRST;
	/**
	 * Request codes that onActivityResult uses to tell a returning login screen from a returning
	 * registration screen.
	 */
	protected static final int REQUEST_CODE_LOGIN = 1;
	protected static final int REQUEST_CODE_REGISTER = 2;

	private MyApplication app;

	private TextView logout;
	private TextView refresh;
	private TextView register;
	private TextView login;

	/**
	 * True while the visitor sample menu is shown; the adapter then shows plain titles without
	 * counts, and the push switch sends the user to login instead of changing the setting.
	 */
	private boolean mShowSampleMenu = false;
	private String username;
	/**
	 * Stays true until the first server reply arrives, so that only a failed first attempt drops
	 * the screen back to visitor mode.
	 */
	private boolean init = true;

	ListView mListView = null;
	MyAdapter mAdapter = null;
	private SwitchView switchViewPush;// 是否接收推送消息开关
	/**
	 * Push preference read from the server's allowPush field ("1" means true); each bind of the
	 * push row sets its switch from this value.
	 */
	private boolean mReceivePush = true;

	/**
	 * Points at the most recently created progress dialog; showProgress replaces it each time and
	 * the request callbacks dismiss it.
	 */
	public ProgressView m_pPregressView;

	/**
	 * Resume status from the login reply; any value other than "1" makes the resume row show the
	 * status name in brackets.
	 */
	String resumeCompletedId = "";
	String resumeCompletedStatusName = "";

	/**
	 * 总菜单列表
	 */
	List<MyMenuItem> mAllMenuList = new ArrayList<MyMenuItem>();

	/**
	 * 当前菜单列表
	 */
	List<MyMenuItem> mMyMenuList = new ArrayList<MyMenuItem>();

	/**
	 * The order of steps matters: initMenu must create mListView and mAdapter before login(),
	 * because login() can reach enterVistorMode, which sets the adapter on the list at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my);
		app = (MyApplication) getApplication();
		showLoding();

		logout = (TextView) findViewById(R.id.logout);
		refresh = (TextView) findViewById(R.id.refresh);
		register = (TextView) findViewById(R.id.register);
		login = (TextView) findViewById(R.id.login);

		refresh.setOnClickListener(this);
		register.setOnClickListener(this);
		login.setOnClickListener(this);
		logout.setOnClickListener(this);

		enterInitMode();
		initMenu();
		login();
	}

	/**
	 * Only a logged-in user is logged in again, which reloads counts and menus after a city
	 * switch; visitors keep the sample menu.
	 */
	@Override
	protected void onCityChanged() {
		Log.v(TAG, "city changed detected");
		if (app.isLogin()) {
			login();
		}
	}

	/**
	 * After a successful login screen it jumps straight to the menu entry that caused the login,
	 * if the new user type allows it. After registration it runs the full stored-credential login
	 * again. Any other result falls through to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_LOGIN:
			switch (resultCode) {
			case RESULT_OK:
				mShowSampleMenu = false;

				// The menu id travels through the login screen and comes back in the result extras
				// under "menuId".
				int menuId = data.getExtras().getInt("menuId");
				if (canClickMenuItem(menuId)) {
					jumpOther(menuId);
				}
				break;
			}
			break;
		case REQUEST_CODE_REGISTER:
			switch (resultCode) {
			case RESULT_OK:
				mShowSampleMenu = false;
				login();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Opens the screen for a menu id once login is known to have succeeded; ids not matched here,
	 * such as the push or resume entries, open nothing.
	 */
	private void jumpOther(int menuId) {
		if (menuId == MyMenuIndex.StudentTutorHistory2.getCode()) {
			Intent intent = new Intent(this, StudentTutorHistory.class);
			startActivity(intent);
		} else if (menuId == MyMenuIndex.FavoriteTeacherList.getCode()) {
			Intent intent = new Intent(this, FavoriteListActivity.class);
			startActivity(intent);
		} else if (menuId == MyMenuIndex.AppointmentListToTeacher.getCode()) {
			Intent intent = new Intent(this, AppointmentListToTeacherActivity.class);
			startActivity(intent);
		} else if (menuId == MyMenuIndex.ToBePaidList.getCode()) {
			Intent intent = new Intent(this, MyPayActivity.class);
			startActivity(intent);
		} else if (menuId == MyMenuIndex.TryTeachingList.getCode()) {
			Intent intent = new Intent(this, MyTeachingActivity.class);
			startActivity(intent);
		} else if (menuId == MyMenuIndex.DownloadMarketing.getCode()) {
			Intent intent = new Intent(this, MarketingActivity.class);
			startActivity(intent);
		} else if (menuId == MyMenuIndex.OtherFeature.getCode()) {
			Intent intent = new Intent(this, WebWrapperActivity.class);
			intent.putExtra("mUrl", Helper.getMyUrl(this));
			startActivity(intent);
		}
	}

	/**
	 * Sends the chosen menu id to the login screen so that onActivityResult can resume the same
	 * action afterwards.
	 */
	private void needLogin(int menuId) {
		Intent intent = new Intent(this, LoginActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("menuId", menuId);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	/**
	 * Checks whether the current user type may use a menu id by scanning the full menu table.
	 * Entries with type 0 never pass here, since 0 & n is 0. For example, an item of type 36
	 * passes only if the user type shares a set bit with 36.
	 */
	private boolean canClickMenuItem(int menuId) {
		boolean ret = false;
		int userTypeId = Integer.valueOf(app.getUserTypeId());

		for (int i = 0; i < mAllMenuList.size(); i++) {
			MyMenuItem item = mAllMenuList.get(i);
			if ((item.type & userTypeId) > 0) {
				if (item.id == menuId) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Builds the static menu table, then hooks the pull-to-refresh list's inner ListView up to the
	 * click handler; the adapter is created here but only attached when a menu is shown.
	 */
	private void initMenu() {
		buildAllMenu();

		mListView = ((PullToRefreshListView) findViewById(R.id.menulist)).getRefreshableView();

		mAdapter = new MyAdapter(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id is an index into mMyMenuList, because getItemId returns the position.
				int menuId = mMyMenuList.get((int) id).id;

				// The saved "logined" flag decides whether a protected entry opens its screen or
				// goes to the login screen first; favorites, resume and other features open
				// without this check.
				boolean logined = Share.getBooleanByKey(getApplicationContext(), "logined");

				if (menuId == MyMenuIndex.StudentTutorHistory2.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this, StudentTutorHistory.class);
						startActivity(intent);
					}
				} else if (menuId == MyMenuIndex.FavoriteTeacherList.getCode()) {
					Intent intent = new Intent(MyActivity.this, FavoriteListActivity.class);
					startActivity(intent);
				} else if (menuId == MyMenuIndex.AppointmentListToTeacher.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this, AppointmentListToTeacherActivity.class);
						startActivity(intent);
					}
				} else if (menuId == MyMenuIndex.ToBePaidList.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this, MyPayActivity.class);
						startActivity(intent);
					}
				} else if (menuId == MyMenuIndex.TryTeachingList.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this, MyTeachingActivity.class);
						startActivity(intent);
					}
				} else if (menuId == MyMenuIndex.ModifyResume.getCode()) {
					Intent intent = new Intent(MyActivity.this, WebWrapperActivity.class);
					intent.putExtra("mUrl", Helper.getModifyResumeUrl(MyActivity.this));
					startActivity(intent);
				} else if (menuId == MyMenuIndex.DownloadMarketing.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this, MarketingActivity.class);
						startActivity(intent);
					}
				} else if (menuId == MyMenuIndex.OtherFeature.getCode()) {
					Intent intent = new Intent(MyActivity.this, WebWrapperActivity.class);
					intent.putExtra("mUrl", Helper.getMyUrl(MyActivity.this));
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * An empty stored username or password means there is nothing to log in with, so visitor mode
	 * is shown without a network call.
	 */
	private void login() {
		username = Share.getStringByKey(getApplicationContext(), "username");
		String password = Share.getStringByKey(getApplicationContext(), "password");

		// maybe it's the first time launch
		if (username.equals("") || password.equals("")) {
			enterVistorMode();
		} else {
			autoLogin(username, password);
		}
	}

	/**
	 * Retries with the username kept from the last login() call and the password read again from
	 * storage.
	 */
	@Override
	protected void retry() {
		String password = Share.getStringByKey(getApplicationContext(), "password");
		autoLogin(username, password);
	}

	/**
	 * Posts the username and the MD5 of the password to the login command. The URL is built by
	 * filling the host into the format string and then adding the shared parameters from the base
	 * class. The reply is handled asynchronously in the callback below.
	 */
	private void autoLogin(String username, String password) {
		String md5password = Security.md5(password);

		String url = "https://%s/http/my?command=login";
		username = username.trim();
		password.trim();
		url = String.format(url, "www.tutoring.example");

		url = super.appendCommonUrlPara(url);
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, url);
		request.setPostValueForKey("username", username);

		request.setPostValueForKey("password", md5password);

		// On failure the progress dialog, if any, is closed and a network error is shown. On
		// success the body is revealed and the logged-in buttons are set before isSuccess parses
		// the reply, so a rejected login there can still switch the screen back to visitor mode.
		request.startAsynRequestString(new GalHttpLoadTextCallBack() {
			@Override
			public void failed(String error) {
				if (m_pPregressView != null) {
					m_pPregressView.dismiss();
				}

				// Later failures, such as a refresh after a good login, leave the current
				// logged-in menu in place.
				if (init) {
					enterVistorMode();
				}

				showErrorTipDialog(R.string.error_network_problem);
			}

			@Override
			public void textLoaded(String text) {
				findViewById(R.id.bodyWrapper).setVisibility(View.VISIBLE);
				if (m_pPregressView != null) {
					m_pPregressView.dismiss();
				}
				enterLoginedMode();
				init = false;
				hideIndicator();
				isSuccess(text);
			}
		});
	}

	/**
	 * Hides every button until the first login outcome decides which set to show.
	 */
	private void enterInitMode() {
		refresh.setEnabled(false);
		refresh.setVisibility(View.GONE);
		register.setVisibility(View.GONE);
		login.setVisibility(View.GONE);
		logout.setVisibility(View.GONE);
	}

	/**
	 * Logged-in layout: refresh (enabled again after a refresh greys it) and logout are shown,
	 * register and login are hidden.
	 */
	private void enterLoginedMode() {
		refresh.setEnabled(true);
		refresh.setVisibility(View.VISIBLE);
		register.setVisibility(View.GONE);
		login.setVisibility(View.GONE);
		logout.setVisibility(View.VISIBLE);
	}

	/**
	 * Visitor layout: register and login are shown, the title is reset, and the sample menu
	 * replaces any user menu.
	 */
	private void enterVistorMode() {
		setCustomTitle(R.string.my);
		findViewById(R.id.bodyWrapper).setVisibility(View.VISIBLE);
		refresh.setVisibility(View.GONE);
		register.setVisibility(View.VISIBLE);
		login.setVisibility(View.VISIBLE);
		logout.setVisibility(View.GONE);

		showSampleMenu();
	}

	private void showSampleMenu() {
		mShowSampleMenu = true;

		// Mask 3 is passed to buildSomeMenu, which keeps items whose type shares a bit with 3 or
		// is 0.
		int both = 3;
		buildSomeMenu(both);

		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	private void showMyMenu(int userTypeId) {
		mShowSampleMenu = false;

		buildMyMenu(userTypeId);

		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Parses the login reply. A resultId other than "0" clears the saved login flag and password
	 * and shows visitor mode. Otherwise it stores the counts and user type in the application
	 * object and rebuilds the menu. A missing key throws JSONException, which is only printed, so
	 * the remaining steps are skipped.
	 */
	public void isSuccess(String string) {
		try {
			JSONObject json = new JSONObject(string);

			String resultId = json.getString("resultId");

			if (!"0".equals(resultId)) {
				Share.saveBooleanByKey(getApplicationContext(), "logined", false);
				Share.saveStringByKey(getApplicationContext(), "password", "");

				app.setLogin(false);
				enterVistorMode();
			} else {
				setCustomTitle(username);

				// An empty userTypeId gives 0, and with 0 buildMyMenu keeps only the entries whose
				// type is 0.
				int userTypeId = 0;
				if (!"".equals(json.getString("userTypeId"))) {
					userTypeId = Integer.valueOf(json.getString("userTypeId"));
				}

				String unpaidCount = json.getString("unpaidCount");
				String tryTeachingCount = json.getString("tryTeachingCount");
				String countOfNewAppointmentToTeacher = json.getString("countOfNewAppointmentToTeacher");
				resumeCompletedId = json.getString("resumeCompleted");
				resumeCompletedStatusName = json.getString("resumeCompletedStatusName");
				mReceivePush = json.getString("allowPush").equals("1") ? true : false;

				if ("0".equals(resultId)) {
					app.setLogin(true);

					app.setUnpaidCount(unpaidCount);
					app.setTryTeachingCount(tryTeachingCount);
					app.setCountOfNewAppointmentToTeacher(countOfNewAppointmentToTeacher);
					app.setUsername(username);
					app.setUserTypeId(userTypeId + "");

					showMyMenu(userTypeId);
					// Runs only after a successful login, so the screen a push notification points
					// to opens for an authenticated user.
					jumpSubActivityWhenFromPush();
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Reads the pending push extras held by the application object. Only the Appointment business
	 * type is acted on; it opens the appointment list and clears the bundle so a later login does
	 * not open it again. Other types leave the bundle in place.
	 */
	private void jumpSubActivityWhenFromPush() {
		MyApplication app = (MyApplication) getApplication();

		Bundle bundlePush = app.getBundle();
		if (bundlePush != null) {
			app.doLog("jump in myactivity according to push");
			boolean fromPush = bundlePush.getBoolean("fromPush");
			if (fromPush) {
				app.doLog("true == fromPush");
				// A missing businessType reads as 0.
				int businessType = bundlePush.getInt("businessType", 0);

				if (PushBusinessType.Appointment.getCode() == businessType) {
					Intent intent = new Intent(this, AppointmentListToTeacherActivity.class);
					startActivity(intent);

					app.setBundle(null);
				}
			}
		}
	}

	/**
	 * With no intent extras the screen counts as opened from home. With extras but no "fromHome"
	 * key, Bundle.getBoolean returns false.
	 */
	private Boolean ifFromHome() {
		Boolean ret = false;

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			ret = bundle.getBoolean("fromHome");
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * A first press of Back on a screen opened from home shows the exit confirm (tag 1) and
	 * reports the key as not handled; a held Back key or a non-home launch goes to the base class.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Boolean fromHome = ifFromHome();
			if (fromHome) {
				int tag = 1;
				showAlertDialog(this, (String) getResources().getText(R.string.confirmexit), tag);

				ret = false;
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	// 点按钮的事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 刷新按钮事件
		case R.id.refresh:
			// 置灰刷新按钮
			refresh.setEnabled(false);
			// The refresh repeats the full login with the stored credentials, and textLoaded
			// enables the button again through enterLoginedMode.
			showProgress(getResources().getString(R.string.getting));

			username = Share.getStringByKey(getApplicationContext(), "username");
			String password = Share.getStringByKey(getApplicationContext(), "password");
			autoLogin(username, password);
			break;

		case R.id.register:
			register();
			break;

		case R.id.logout:
			// Tag 0 makes onPositiveButtonClicked run logout().
			int tag = 0;
            super.showAlertDialog(
                    this,
                    (String) getResources().getText(
                            R.string.logout_confirm), tag);
			break;

		case R.id.login:
			// Id 0 goes with a plain login; onActivityResult opens a screen afterwards only if 0
			// is a menu id the user may use.
			needLogin(0);
			break;
		}
	}

	/**
	 * Starts web registration for a result, so a successful sign-up triggers login() in
	 * onActivityResult.
	 */
	private void register() {
		Intent intent = new Intent(this, WebRegisterActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_REGISTER);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs each time the options menu is shown, so the logout entry appears or goes away with the
	 * current login state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (app.isLogin()) {
			menu.clear();
			menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, R.string.logout);
		} else {
			menu.clear();
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case MENU_LOGOUT:
			int tag = 0;
            super.showAlertDialog(this,
                    (String) getResources().getText(R.string.logout_confirm),
                    tag);
			break;
		}
		return true;
	}

	/**
	 * Tag 1 goes to the base class exit handling, tag 2 confirms turning push off, and any other
	 * tag, 0 in this activity, logs out.
	 */
	@Override
	protected void onPositiveButtonClicked(int tag) {
		if (1 == tag) {
			super.onPositiveButtonClicked(tag);
		} else if (2 == tag) {
			doSetAllowReceivePush(false);
		} else {
			logout();
		}
	}

	/**
	 * Cancelling the push-off dialog flips the switch back, because the user had already moved it
	 * to off.
	 */
	@Override
	protected void onNegativeButtonClicked(int tag) {
		if (1 == tag) {

		} else if (2 == tag) {
			switchViewPush.setSwitchStatus(switchViewPush.getSwitchStatus() ? false : true);
		}
	}

	/**
	 * Clears the saved login flag and both stored password forms, marks the application logged
	 * out, stops push through Helper and shows visitor mode. It then calls the base class
	 * city-change marker.
	 */
	private void logout() {
		Share.saveBooleanByKey(getApplicationContext(), "logined", false);
		Share.saveStringByKey(getApplicationContext(), "password", "");
		Share.saveStringByKey(getApplicationContext(), "passwordofmd5", "");
		app.setLogin(false);

		// 停止百度推送功能
		Helper.stopPush(getApplicationContext());

		enterVistorMode();

		super.markCityChanged();

	}

	/**
	 * 构造样例菜单，标记为不在样例菜单显示的菜单项除外
	 * 
	 * @param userTypeId
	 */
	private void buildSomeMenu(int userTypeId) {
		// Rebuilds the sample list from scratch. An item is kept if its type shares a bit with the
		// mask or is 0, and it is not flagged excludeFromSampleMenu, which drops the resume entry.
		mMyMenuList.clear();

		for (int i = 0; i < mAllMenuList.size(); i++) {
			MyMenuItem item = mAllMenuList.get(i);
			// For example, type 36 with mask 3: 36 & 3 is 0, so that item is left out of the
			// sample menu.
			if (((item.type & userTypeId) > 0) || (item.type == 0)) {
				if (item.excludeFromSampleMenu == false) {
					mMyMenuList.add(item);
				}
			}
		}
	}

	/**
	 * 构造当前用户所需要显示的菜单列表
	 */
	private void buildMyMenu(int userTypeId) {
		// Same type filter as the sample menu but with no exclusion flag; each rebuild clears the
		// previous list first.
		mMyMenuList.clear();

		for (int i = 0; i < mAllMenuList.size(); i++) {
			MyMenuItem item = mAllMenuList.get(i);
			if ((item.type & userTypeId) > 0 || (item.type == 0)) {
				mMyMenuList.add(item);
			}
		}

		// Count suffixes are rebuilt from orignalTitle each time, so repeated logins never stack
		// them. For example, title "Pay" with unpaid count "2" becomes "Pay(2)".
		for (int i = 0; i < mMyMenuList.size(); i++) {
			MyMenuItem item = mMyMenuList.get(i);
			if (item.id == MyMenuIndex.ToBePaidList.getCode()) {
				String lastTitle = "%s(%s)";
				String count = app.getUnpaidCount();
				lastTitle = String.format(lastTitle, item.orignalTitle, count);
				item.title = lastTitle;
			} else if (item.id == MyMenuIndex.TryTeachingList.getCode()) {
				String lastTitle = "%s(%s)";
				String count = app.getTryTeachingCount();
				lastTitle = String.format(lastTitle, item.orignalTitle, count);
				item.title = lastTitle;
			} else if (item.id == MyMenuIndex.AppointmentListToTeacher.getCode()) {
				String lastTitle = "%s(%s)";
				String count = app.getCountOfNewAppointmentToTeacher();
				lastTitle = String.format(lastTitle, item.orignalTitle, count);
				item.title = lastTitle;
			} else if (item.id == MyMenuIndex.ModifyResume.getCode()) {

			}
		}
	}

	/**
	 * 构建总菜单列表
	 */
	private void buildAllMenu() {
		// Fills mAllMenuList in display order; each call appends, so it runs once from initMenu.
		// Each type is a bitmask checked with & against the user type, and 0 means the entry is
		// shown to every type.
		MyMenuItem item1 = new MyMenuItem();
		String title1 = (String) getResources().getText(R.string.receiveneworderpush);
		item1.id = MyMenuIndex.Push.getCode();
		item1.title = title1;
		item1.orignalTitle = title1;
		item1.type = Define.USERTYPE_TEACHER;
		mAllMenuList.add(item1);

		MyMenuItem item3 = new MyMenuItem();
		String title3 = (String) getResources().getText(R.string.appointmentteacherlist);
		item3.id = MyMenuIndex.AppointmentListToTeacher.getCode();
		item3.title = title3;
		item3.orignalTitle = title3;
		item3.type = Define.USERTYPE_ADMIN;
		mAllMenuList.add(item3);

		MyMenuItem item2 = new MyMenuItem();
		String title2 = (String) getResources().getText(R.string.tobepaid);
		item2.id = MyMenuIndex.ToBePaidList.getCode();
		item2.title = title2;
		item2.orignalTitle = title2;
		item2.type = Define.USERTYPE_TEACHER;
		mAllMenuList.add(item2);

		MyMenuItem item5 = new MyMenuItem();
		String title5 = (String) getResources().getText(R.string.totryteaching);
		item5.id = MyMenuIndex.TryTeachingList.getCode();
		item5.title = title5;
		item5.orignalTitle = title5;
		item5.type = Define.USERTYPE_TEACHER;
		mAllMenuList.add(item5);

		MyMenuItem item6 = new MyMenuItem();
		String title6 = (String) getResources().getText(R.string.modifyresume);
		item6.id = MyMenuIndex.ModifyResume.getCode();
		item6.title = title6;
		item6.orignalTitle = title6;
		item6.excludeFromSampleMenu = true;
		item6.type = Define.USERTYPE_TEACHER;
		mAllMenuList.add(item6);

		/* 仅仅需要学生进入的菜单 */
		MyMenuItem item4 = new MyMenuItem();
		String title4 = (String) getResources().getText(R.string.studenttutorhistory);
		item4.id = MyMenuIndex.StudentTutorHistory2.getCode();
		item4.title = title4;
		item4.orignalTitle = title4;
		item4.type = Define.USERTYPE_STUDENT;
		mAllMenuList.add(item4);

		MyMenuItem item7 = new MyMenuItem();
		String title7 = (String) getResources().getText(R.string.favoritelist);
		item7.id = MyMenuIndex.FavoriteTeacherList.getCode();
		item7.title = title7;
		item7.orignalTitle = title7;
		// Type 0: shown to every user type and in the sample menu, but canClickMenuItem never
		// accepts it after a login.
		item7.type = 0;
		mAllMenuList.add(item7);

		MyMenuItem item8 = new MyMenuItem();
		String title8 = (String) getResources().getText(R.string.marktingfeature);
		item8.id = MyMenuIndex.DownloadMarketing.getCode();
		item8.title = title8;
		item8.orignalTitle = title8;
		item8.type = 36;
		mAllMenuList.add(item8);

		MyMenuItem item9 = new MyMenuItem();
		String title9 = (String) getResources().getText(R.string.otherfeature);
		item9.id = MyMenuIndex.OtherFeature.getCode();
		item9.title = title9;
		item9.orignalTitle = title9;
		item9.type = 0;
		mAllMenuList.add(item9);

	}

	/**
	 * Holds the row views cached in convertView's tag; only the fields that a row's layout
	 * inflates are set.
	 */
	public final class ViewHolder {
		public TextView itemname;
		public TextView subitemname;
		public SwitchView switchViewPush;
	}

	/**
	 * Renders mMyMenuList using three row layouts: the push switch row, the resume row with a
	 * subtitle, and the plain row.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mMyMenuList.size();
		}

		/**
		 * getItem and getItemId both return the position, which the click handler uses as a list
		 * index.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * getViewTypeCount and getItemViewType must agree with the branches in getView, so a
		 * recycled convertView always carries a holder for the same layout.
		 */
		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			int menuId = mMyMenuList.get(position).id;
			if (MyMenuIndex.Push.getCode() == menuId) {
				return 0;
			} else if (MyMenuIndex.ModifyResume.getCode() == menuId) {
				return 1;
			}
			return 2;
		}

		/**
		 * Each branch reuses convertView's holder when one is given and inflates its layout
		 * otherwise. It then shows orignalTitle in sample mode, or the title with counts when
		 * logged in.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int menuId = mMyMenuList.get(position).id;

			/* 接收新订单推送开关菜单 */
			if (MyMenuIndex.Push.getCode() == menuId) {
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();

					convertView = mInflater.inflate(R.layout.mymenulistitem_neworderpush, null);
					holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
					holder.switchViewPush = (SwitchView) convertView.findViewById(R.id.switchviewPush);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				String title = "";
				if (mShowSampleMenu) {
					title = mMyMenuList.get(position).orignalTitle;
				} else {
					title = mMyMenuList.get(position).title;
				}
				holder.itemname.setText(title);
				// Keeps a reference to the switch most recently bound, which the dialog and
				// request callbacks flip back when a change is refused.
				switchViewPush = holder.switchViewPush;
				holder.switchViewPush.setSwitchStatus(mReceivePush);

				// The listener is set again on each bind so that it reads the current sample-mode
				// flag and this row's menu id.
				holder.switchViewPush.setOnSwitchChangeListener(new OnSwitchChangeListener() {
					@Override
					public void onSwitchChanged(boolean open) {
						if (mShowSampleMenu) {
							needLogin(menuId);
						} else {
							setAllowReceivePush(open);

						}
					}
				});

				holder.switchViewPush.setEnabled(false);
				/* 简历修改菜单 */
			} else if (MyMenuIndex.ModifyResume.getCode() == menuId) {
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();

					convertView = mInflater.inflate(R.layout.mymenulistitem_modifyresume, null);
					holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
					holder.subitemname = (TextView) convertView.findViewById(R.id.subitemname);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				String title = "";
				if (mShowSampleMenu) {
					title = mMyMenuList.get(position).orignalTitle;
				} else {
					title = mMyMenuList.get(position).title;
				}
				holder.itemname.setText(title);

				// A resumeCompleted value of "1" leaves the subtitle untouched; any other value
				// shows the status name, for example "(Incomplete)".
				if (!resumeCompletedId.equals("1")) {
					holder.subitemname.setText("(" + resumeCompletedStatusName + ")");
				}

			} else {
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();

					convertView = mInflater.inflate(R.layout.mymenulistitem, null);
					holder.itemname = (TextView) convertView.findViewById(R.id.itemname);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				String title = "";
				if (mShowSampleMenu) {
					title = mMyMenuList.get(position).orignalTitle;
				} else {
					title = mMyMenuList.get(position).title;
				}
				holder.itemname.setText(title);
			}

			return convertView;
		}
	}

	/**
	 * Turning push on is sent at once; turning it off first asks for confirmation with tag 2, and
	 * the request is sent from onPositiveButtonClicked.
	 */
	private void setAllowReceivePush(boolean receive) {
		if (!receive) {
			int tag = 2;
			showAlertDialog(this, (String) getResources().getText(R.string.confirm_not_allow_push), tag);
		} else {
			doSetAllowReceivePush(receive);
		}
	}

	/**
	 * Posts the pushbind command with the stored username, the MD5 of the stored password, and
	 * allowpush as "1" or "0". A resultId of "0" shows a success tip. Any other result flips the
	 * switch back and shows the server's resultDesc in a toast at the top.
	 */
	private void doSetAllowReceivePush(final boolean receive) {
		String url = "https://%s/http/my?command=pushbind";
		url = String.format(url, "www.tutoring.example");

		url = super.appendCommonUrlPara(url);
		GalHttpRequest request = GalHttpRequest.requestWithURL(MyActivity.this, url);

		String username = Share.getStringByKey(getApplicationContext(), "username");
		String password = Share.getStringByKey(getApplicationContext(), "password");
		String md5password = Security.md5(password);
		request.setPostValueForKey("subcommand", "allowpush");
		request.setPostValueForKey("username", username);
		request.setPostValueForKey("password", md5password);
		request.setPostValueForKey("allowpush", receive ? "1" : "0");

		showProgress(getResources().getString(R.string.submitting));

		request.startAsynRequestString(new GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String text) {
				m_pPregressView.dismiss();

				try {
					JSONObject json = new JSONObject(text);
					String resultId = json.getString("resultId");

					if ("0".equals(resultId)) {
						showTip(R.string.settingsuccess);
					} else {
						switchViewPush.setSwitchStatus(switchViewPush.getSwitchStatus() ? false : true);

						String resultDesc = json.getString("resultDesc");
						Toast toast = Toast.makeText(getApplicationContext(), resultDesc, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			@Override
			public void failed(String error) {
				// A network failure also flips the switch back, since the server setting did not
				// change.
				switchViewPush.setSwitchStatus(switchViewPush.getSwitchStatus() ? false : true);
				m_pPregressView.dismiss();
				showErrorTipDialog(R.string.error_network_problem);
			}
		});

	}

	/**
	 * Creates a new progress dialog each call; cancelling it only logs and does not stop the
	 * running request.
	 */
	protected void showProgress(String tip) {
		m_pPregressView = new ProgressView(this, tip);
		m_pPregressView.setOnCancelListener(new OnCancelListener() {
			public void onCancel(ProgressView progressView) {
				Log.i("progress", "cancel");
			}
		});
		m_pPregressView.show();
	}

	/**
	 * One menu entry: id is a MyMenuIndex code, title is what a logged-in user sees (it can carry
	 * a count), orignalTitle is the plain text, and type is the user-type bitmask.
	 */
	public class MyMenuItem {
		public int id;
		public String title;
		public String orignalTitle;
		public int type;
		public boolean excludeFromSampleMenu = false;
	}
}
