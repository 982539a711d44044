/*
 * Base Activity that the app's screens extend for shared plumbing: a full-screen loading and retry
 * indicator, toasts and dialogs, a floating tip overlay, network loading that falls back to a
 * per-key cache, and social-sharing setup. The lifecycle ties these together: onCreate builds the
 * tip overlay, onStart wires the retry button, onResume checks an application-wide city-change
 * timestamp, and onDestroy removes the overlay again. Subclasses receive events by overriding the
 * empty hooks (retry, doShowData, showData, onCityChanged, preFinished, processBack and the dialog
 * button callbacks). After initGesture, every touch also passes through a swipe detector, and a
 * left-to-right fling closes the screen. Sharing is configured by initUM from the "SETTINGInfos"
 * preferences and the manifest meta-data, and later SSO results are forwarded from
 * onActivityResult.
 */
package com.ixnozo.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ixnozo.common.DateUtils;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.Host;
import com.ixnozo.db.DbHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.EmailHandler;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.Date;

import cz.msebera.android.httpclient.Header;

public class ActivityBase extends Activity {
	// gesture
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;

	// loading dialog
	public ProgressDialog loadingDialog;

	/**
	 * Must only become true through initGesture, because dispatchTouchEvent uses gestureDetector
	 * whenever this flag is set.
	 */
	public boolean supportGesture = false;

	/**
	 * The minimum distance a touch needs to be before being recognized as a
	 * swipe gesture
	 */
	public static final int SWIPE_MIN_DISTANCE = 120;

	/**
	 * The maximum distance a touch can be off the perfect path of the swipe
	 * gesture
	 */
	public static final int SWIPE_MAX_OFF_PATH = 250;

	/**
	 * The threshold velocity that a swipe has to exceed
	 */
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Time of the last refresh
	 */
	private Date mLastRefreshDate = null;

	/**
	 * Stamps the current time; getReadbleLastUpdatedTime later renders it relative to the moment
	 * it is called.
	 */
	protected void setLastUpdateTime() {
		mLastRefreshDate = new Date();
	}

	protected Date getLastUpdateTime() {
		return mLastRefreshDate;
	}

	/**
	 * Returns an empty string until setLastUpdateTime has run. Otherwise it returns
	 * DateUtils.fromToday's relative text followed directly by the haveupdated string resource,
	 * with no separator added.
	 */
	protected String getReadbleLastUpdatedTime() {
		String ret = "";
		if (mLastRefreshDate != null) {
			Date today = new Date();
			String since = DateUtils.fromToday(mLastRefreshDate);
			String haveupdated = getResources().getString(R.string.haveupdated);

			ret = since + haveupdated;
		}
		return ret;
	}

	protected void showNoMore() {
		String nomore = getResources().getString(R.string.nomore);

		Toast toast = Toast.makeText(getApplicationContext(), nomore,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}

	/**
	 * Null until initUM runs; onActivityResult returns early while it is null, so SSO callbacks
	 * are only forwarded once sharing has been set up.
	 */
	protected UMSocialService mController;

	protected String COMMON_TAG = "mycommon";
	
	/**
	 * Starts at 1; nothing in this class changes it.
	 */
	protected int currPageIndex = 1;

	private View overlay; // full screen overlay for custom tip
	private OverlayThread overlayThread; // hides the overlay after a delay
	private Handler mHandlerTip;

	/**
	 * The application-level change timestamp this activity last saw. detectCityChanged compares it
	 * by object reference, not by time value.
	 */
	protected Date localLastTimeCityChanged = null;
	/**
	 * Stays true from onCreate until the first onPause, which keeps the first resume from firing
	 * onCityChanged.
	 */
	protected boolean mFirstAppear = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mFirstAppear = true;
		// Built here so that a subclass calling super.onCreate first can use showTip at once;
		// onDestroy relies on overlay and mHandlerTip existing.
		initTipUI();
		super.onCreate(savedInstanceState);
	}

	public void onResume() {
		// Runs before super.onResume, so onCityChanged fires before the subclass's own resume code
		// that follows its super call.
		detectCityChanged();
		super.onResume();
	}

	public void onPause() {
		// From the first pause onward, later resumes may deliver onCityChanged.
		mFirstAppear = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops any pending hide runnable before the overlay window is removed synchronously, so
		// the runnable cannot touch a view that has already been detached.
		mHandlerTip.removeCallbacks(overlayThread);
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(overlay);
		super.onDestroy();
	}

	/**
	 * Each call stores a new Date instance, which every ActivityBase sees as a change on its next
	 * resume, even when two calls share the same millisecond.
	 */
	protected void markCityChanged() {
		MyApplication app = ((MyApplication) getApplication());
		app.setCityChanged(true);
		app.setLastTimeCityChanged(new Date());
	}

	protected void onCityChanged() {
		// hook for subclasses
	}

	/**
	 * Example: A resumes first and stores T1 with no callback. A pauses, B calls markCityChanged
	 * and sets T2, then A resumes, finds T2 != T1, stores it and calls onCityChanged. A later
	 * resume with no change finds the same reference and does nothing. The application flag is
	 * never cleared here.
	 */
	protected void detectCityChanged() {
		MyApplication app = ((MyApplication) getApplication());
		if (app.isCityChanged()) {
			if (localLastTimeCityChanged != app.getLastTimeCityChanged()) {
				localLastTimeCityChanged = app.getLastTimeCityChanged();
				// 首次启动不回调。
				if (mFirstAppear == false) {
					onCityChanged();
				}
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs after the content view was set in onCreate, so the retry button can be found;
		// layouts without R.id.retry simply skip the wiring.
		initBase();
	}

	/**
	 * Must run before supportGesture takes effect; dispatchTouchEvent then feeds every touch to
	 * the detector ahead of child views.
	 */
	protected void initGesture() {
		// Gesture detection
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		supportGesture = true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (supportGesture) {
			// When the detector reports the event as handled, the event is turned into
			// ACTION_CANCEL before normal dispatch, so child views drop the gesture in progress.
			if (gestureDetector.onTouchEvent(event)) {
				// If the gestureDetector handles the event, a swipe has been
				// executed and no more needs to be done.
				event.setAction(MotionEvent.ACTION_CANCEL);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Velocities are in pixels per second. Example: down at (300,500), up at (450,560), velocityX
	 * 800: vertical drift 60 is within 250, the rightward distance 150 exceeds 120 and 800 exceeds
	 * 200, so the activity finishes. A leftward fling only logs. The method returns false in every
	 * case.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Log.i("test", "right");
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Log.i("test", "left");
					finish();
				}
			} catch (Exception e) {
				// nothing
			}
			return false;
		}
	}

	/**
	 * Must be called before setContentView, because the platform rejects requestWindowFeature once
	 * content has been added.
	 */
	protected void fullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	protected void cancelScreen() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	protected void initBase() {
		Button retryBtn = (Button) findViewById(R.id.retry);
		if (retryBtn != null) {
			retryBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Switches the indicator back to its loading state before the subclass's retry
					// starts a request; the default retry does nothing.
					retrying();
					retry();
				}
			});
		}
	}

	/**
	 * Creates a new dialog on each call and stores it in loadingDialog, so stopLoading dismisses
	 * whichever dialog was created last.
	 */
	public void loading(Activity act) {
		loadingDialog = new ProgressDialog(act);
		loadingDialog.setTitle(R.string.getting_data);
		String tip_wait = getResources().getString(R.string.pleasewait);
		loadingDialog.setMessage(tip_wait);
		loadingDialog.show();

	}

	public void stopLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * This method and the indicator methods below expect the layout to contain the
	 * fullscreen_loading_indicator, progressbar, retry and current_action ids.
	 */
	public void hideIndicator() {
		findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
	}

	private void retrying() {
		findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		findViewById(R.id.retry).setVisibility(View.GONE);
		((TextView) findViewById(R.id.current_action)).setText(R.string.loading);
	}

	public void showLoding() {
		findViewById(R.id.retry).setVisibility(View.GONE);
		((TextView) findViewById(R.id.current_action)).setText(R.string.loading);
		findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.VISIBLE);
	}

	/**
	 * The failure state of the indicator; tapping retry returns it to the loading state through
	 * retrying.
	 */
	public void showErrorWithRetry() {
		findViewById(R.id.progressbar).setVisibility(View.GONE);
		findViewById(R.id.retry).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.current_action)).setText(R.string.error_network_problem);
	}

	/**
	 * Same as showErrorWithRetry, but shows the caller's message instead of the network-error
	 * text.
	 */
	public void showCustomError(String error) {
		findViewById(R.id.progressbar).setVisibility(View.GONE);
		findViewById(R.id.retry).setVisibility(View.VISIBLE);
		TextView current = ((TextView) findViewById(R.id.current_action));
		current.setText(error);
	}

	public void showActionStatus(String desc) {
		TextView current = ((TextView) findViewById(R.id.current_action));
		current.setText(desc);
	}

	public void showError(String tip) {

		Toast toast = Toast.makeText(getApplicationContext(), tip,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

	}

	/**
	 * Takes a string resource id and shows it as a centred short toast, not as a dialog.
	 */
	public void showErrorTipDialog(int tip) {

		Toast toast = Toast.makeText(getApplicationContext(), tip,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	protected void retry() {
	}

	/**
	 * True only when a "cityId" is stored and is not "0"; a missing key defaults to "0" and gives
	 * false.
	 */
	protected Boolean citySelectecd() {
		Boolean ret = false;

		SharedPreferences settings = getSharedPreferences("SETTINGInfos",
				Context.MODE_PRIVATE);
		String currCity = settings.getString("cityId", "0");
		if (currCity.equals("0")) {
		} else {
			ret = true;
		}
		return ret;
	}

	// tag 1: exit and stop push.
	// other tags: exit this page.
	protected void onPositiveButtonClicked(int tag) {

		// Finishes this screen and the home activity held by the application, stops push, then
		// kills the process, so no code after killProcess runs.
		if (1 == tag) {
			finish();

			MyApplication app = ((MyApplication) getApplication());
			if (app.getHome() != null) {
				app.getHome().finish();
			}

			Helper.stopPush(this);
			android.os.Process
					.killProcess(android.os.Process
							.myPid());
		} else {
			// preFinished runs before finish so a subclass can do its last work while the activity
			// is still live.
			preFinished();
			finish();
		}
	}

	protected void preFinished() {
		// nothing
	}

	protected void onNegativeButtonClicked(int tag) {
	}

	protected void onButtonOfTipDialogClicked() {
	}

	/**
	 * Single-button alert: the dialog is dismissed first, then the onButtonOfTipDialogClicked hook
	 * runs.
	 */
	protected void showTipDialog(Context context, String message) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onButtonOfTipDialogClicked();
					}
				});

		builder.create().show();
	}

	/**
	 * The tag is passed to both callbacks, so one activity can tell several confirmations apart;
	 * tag 1 makes the default positive handler exit the whole app.
	 */
	protected void showAlertDialog(Context context, String message, final int tag) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onPositiveButtonClicked(tag);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onNegativeButtonClicked(tag);
					}
				});

		builder.create().show();
	}

	/**
	 * Leave-this-screen confirmation using the platform AlertDialog: yes finishes the activity,
	 * and cancel only closes the dialog.
	 */
	protected void dialog() {
		String tip_content = getResources().getString(R.string.tip_content);
		String tip_title = getResources().getString(R.string.tip_title);
		String tip_yes = getResources().getString(R.string.tip_yes);
		String tip_cancel = getResources().getString(R.string.tip_cancel);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(tip_content);
		builder.setTitle(tip_title);
		builder.setPositiveButton(tip_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		builder.setNegativeButton(tip_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	protected void doShowData(String result) {
	}

	/**
	 * On success it shows the container, hides the indicator, passes the body to doShowData and
	 * then caches it under key. On failure it shows the last cached body for key, or shows the
	 * retry state if there is none. Example: offline on first launch gives the error, but after
	 * one success, offline runs show the cached text.
	 */
	protected void doGetContent(final Activity activity, String url,
			final int contentContainer, final String key) {
		AsyncHttpClient client = new AsyncHttpClient();
		addLanguageParameter(client);

		client.get(Host.route(url), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				// called when response HTTP status is "200 OK"
				String result = new String(response);
				findViewById(contentContainer).setVisibility(View.VISIBLE);
				hideIndicator();

				doShowData(result);

				DbHelper.addCache(activity, key, result);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				String result = DbHelper.getCache(activity, key);
				if (result != null) {
					findViewById(contentContainer).setVisibility(View.VISIBLE);
					hideIndicator();
					doShowData(result);
				} else {
					showErrorWithRetry();
				}
			}
		});

	}

	/**
	 * Same display-then-cache and cache-fallback flow through GalHttpRequest, but the url is used
	 * as given, without Host.route or the language header.
	 */
	protected void doGetContent0(final Activity activity, String url,
			final int contentContainer, final String key) {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, url);
		GalHttpRequest.GalHttpLoadTextCallBack callback = new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String text) {

				findViewById(contentContainer).setVisibility(View.VISIBLE);
				hideIndicator();

				doShowData(text);

				DbHelper.addCache(activity, key, text);
			}

			@Override
			public void failed(String error) {
				// 加载缓存的数据显示，如果出错则显示出错信息
				String t = DbHelper.getCache(activity, key);
				if (t != null) {
					findViewById(contentContainer).setVisibility(View.VISIBLE);
					hideIndicator();
					doShowData(t);
				} else
					// 显示出错信息
					showErrorWithRetry();
			}
		};
		request.startAsynRequestString(callback);
	}

	protected void setCustomTitle(String tip) {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(tip);
	}

	protected void setCustomTitle(int resId) {
		CharSequence tip = getResources().getText(resId);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(tip);
	}

	/**
	 * Subclasses return true to consume the back button and keep the activity open.
	 */
	protected boolean processBack() {
		return false;
	}

	/**
	 * Handles only R.id.back and must be wired as a click handler by the layout or the subclass.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			if (!processBack()) {
				finish();
			}
			break;
		}
	}

	/**
	 * The text is parsed as HTML inside the <u> wrapper, so any markup it contains is interpreted
	 * too.
	 */
	protected void setHtmlLink(TextView view, String text) {
		Spanned fromHtml = Html.fromHtml("<u>" + text + "</u>");
		view.setText(fromHtml);
	}

	protected void showData(String result, Define.LoadType loadType) {
	}

	protected void httpRequestfailed(Context context, int wrapperId,
			String cacheKey, Define.LoadType loadType) {

		// Refresh and load-more already have content on screen, so a failure there only shows a
		// toast. Other load types fall back to the cache, as doGetContent does, but pass the
		// result through showData with the load type.
		if (Define.LoadType.PULL_TO_REFRESH == loadType) {
			showErrorTipDialog(R.string.error_network_problem);
		} else if (Define.LoadType.PULL_TO_LOADMORE == loadType) {
			showErrorTipDialog(R.string.error_network_problem);
		} else {
			// 加载缓存数据
			String t = DbHelper.getCache(context, cacheKey);
			if (t != null) {
				findViewById(wrapperId).setVisibility(View.VISIBLE);
				hideIndicator();
				showData(t, loadType);
			} else {
				// 如果没有初始化过数据则显示出错信息
				showErrorWithRetry();
			}
		}

	}

	protected void addLanguageParameter(AsyncHttpClient client) {
		String languageCountry = getLanguageEnv();
		// The header value comes from Helper.getLanguageEnv, so the server can localise its
		// response.
		client.addHeader("Accept-Language", languageCountry);
	}

	/**
	 * 增加通用参数
	 */
	protected String appendCommonUrlPara(String url) {
		return Helper.appendCommonUrlPara(url, this);
	}

	// Tip UI
	private void initTipUI() {
		// The overlay is its own application window that is neither focusable nor touchable, so
		// touches pass through to the activity. It stays invisible until showTip runs.
		mHandlerTip = new Handler();
		overlayThread = new OverlayThread();
		overlay = LayoutInflater.from(this).inflate(R.layout.common_tip, null);
		overlay.setVisibility(View.INVISIBLE);
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	// 隐藏提示浮层
	private class OverlayThread implements Runnable {
		/**
		 * Posted on the main-thread Handler, not run as a thread.
		 */
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	protected void showTip(String text) {
		TextView body = (TextView) overlay.findViewById(R.id.body);
		body.setText(text);
		overlay.setVisibility(View.VISIBLE);
		// Cancelling the pending hide first gives each tip the full 1500 ms; a tip at t=0 followed
		// by another at t=1000 stays until t=2500.
		mHandlerTip.removeCallbacks(overlayThread);
		mHandlerTip.postDelayed(overlayThread, 1500);
	}

	/**
	 * Resource-id variant with the same 1500 ms timing.
	 */
	protected void showTip(int resId) {
		TextView body = (TextView) overlay.findViewById(R.id.body);
		body.setText(resId);
		overlay.setVisibility(View.VISIBLE);
		mHandlerTip.removeCallbacks(overlayThread);
		mHandlerTip.postDelayed(overlayThread, 1500);
	}

	/**
	 * This and the next three getters return a stored "SETTINGInfos" value, or a built-in default
	 * when nothing is stored.
	 */
	protected String getShareContent() {
		String ret = "";
		SharedPreferences settings = getSharedPreferences("SETTINGInfos",
				Context.MODE_PRIVATE);

		ret = settings.getString("shareContent", "示例平台提供专业家教服务，http://www.app-site.example");

		return ret;
	}
	
	protected String getShareLogo() {
		String ret = "";
		SharedPreferences settings = getSharedPreferences("SETTINGInfos",
				Context.MODE_PRIVATE);

		ret = settings.getString("shareLogo", "http://www.app-site.example/logo/share.png");

		return ret;
	}
	
	protected String getShareTitle() {
		String ret = "";
		SharedPreferences settings = getSharedPreferences("SETTINGInfos",
				Context.MODE_PRIVATE);

		ret = settings.getString("shareTitle", "示例平台分享");

		return ret;
	}
	
	protected String getShareTargetUrl() {
		String ret = "";
		SharedPreferences settings = getSharedPreferences("SETTINGInfos",
				Context.MODE_PRIVATE);

		ret = settings.getString("shareTargetUrl", "http://www.app-site.example");

		return ret;
	}

	/**
	 * Call it once the activity exists; onActivityResult only forwards SSO results after this has
	 * set mController.
	 */
	protected void initUM() {
		String tShareContent = getShareContent();

		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		mController.setShareContent(tShareContent);
		mController.setShareMedia(new UMImage(this, getShareLogo()));

		// 移除腾讯微博平台
		mController.getConfig().removePlatform(SHARE_MEDIA.TENCENT);

		// 配置QQ、QQ空间平台
		// 设置分享内容跳转url，若分享出去的是一个网页类型的内容，则设置该内容的网页跳转地址
		String appId = null;
		String appKey = null;
		ApplicationInfo info = null;
		try {
			info = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		String shareTargetUrl = getShareTargetUrl();
		String shareTitle = getShareTitle();
		if (info != null) {
			// getInt gives 0 when the entry is missing and String.valueOf never returns null, so
			// the check below turns on appKey alone.
			appId = String.valueOf(info.metaData.getInt("qq_appid"));
			appKey = info.metaData.getString("qq_secretkey");

			if (appId != null && appKey != null) {
				String qzoneAppId = appId;
				String qzoneAppKey = appKey;

				// 参数1为当前Activity， 参数2为开发者在QQ互联申请的APP ID，参数3为开发者在QQ互联申请的APP
				// kEY.
				UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this,
						qzoneAppId, qzoneAppKey);
				qqSsoHandler.setTargetUrl(shareTargetUrl);
				qqSsoHandler.setTitle(shareTitle);
				qqSsoHandler.addToSocialSDK();

				// 参数1为当前Activity， 参数2为开发者在QQ互联申请的APP ID，参数3为开发者在QQ互联申请的APP
				// kEY.
				QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this,
						qzoneAppId, qzoneAppKey);
				qZoneSsoHandler.addToSocialSDK();
			}

			// WeChat handlers are only registered when both meta-data entries are present.
			String wxAppId = info.metaData.getString("weixin_appid");
			String wxAppKey = info.metaData.getString("weixin_secretkey");

			if (wxAppId != null && wxAppKey != null) {
				// 参数1为当前Activity， 参数2为微信的APP ID，参数3为微信的APP
				// kEY.
				UMWXHandler wxHandler = new UMWXHandler(this, wxAppId, wxAppKey);
				wxHandler.setTargetUrl(shareTargetUrl);
				wxHandler.setTitle(shareTitle);
				wxHandler.addToSocialSDK();

				// 支持微信朋友圈
				UMWXHandler wxCircleHandler = new UMWXHandler(this, wxAppId,
						wxAppKey);
				wxCircleHandler.setToCircle(true);
				wxCircleHandler.setTargetUrl(shareTargetUrl);
				wxCircleHandler.setTitle(tShareContent);
				wxCircleHandler.addToSocialSDK();
			}
		}

		// 添加短信
		SmsHandler smsHandler = new SmsHandler();
		smsHandler.addToSocialSDK();

		// 设置新浪SSO handler
		SinaSsoHandler handler = new SinaSsoHandler();
		mController.getConfig().setSsoHandler(handler);

		// 支持邮件
		EmailHandler emailHander = new EmailHandler();
		emailHander.setTargetUrl(shareTargetUrl);
		// The mail subject is set on the shared config rather than on the email handler.
		mController.getConfig().setMailSubject(shareTitle);
		emailHander.addToSocialSDK();
	}

	/**
	 ** 根据requestCode获取对应的SsoHandler
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mController == null) {
			return;
		}
		// The requestCode selects the SSO handler that started the authorisation; any other code
		// finds no handler and is ignored.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	// 重新登录并获取用户信息
	protected void needReLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		// The result comes back through onActivityResult with requestCode 1.
		startActivityForResult(intent, 1);
	}

	protected int getDefaultTeacherPhoto(String sexId) {
		int ret = 0;
		// Only "1" selects the male picture; any other value, including an empty string, selects
		// the female one. A null sexId throws.
		if (sexId.equals("1")) // 男性
		{
			ret = R.drawable.defaultpicture_male;
		} else { 
			ret = R.drawable.defaultpicture_female;
		}
		return ret;
	}

	/**
	 * Same rule as citySelectecd, with a primitive return type.
	 */
	protected boolean citySelected() {
		boolean ret = false;
		SharedPreferences settings = getSharedPreferences("SETTINGInfos",
				Context.MODE_PRIVATE);

		String siteId = settings.getString("cityId", "0");
		if (siteId.equals("0")) {
			// 城市未选择。进入设置页面，选择城市
		} else {
			ret = true;
		}
		return ret;
	}
	
	protected void goRegister() {
		SharedPreferences settings = getSharedPreferences("SETTINGInfos",
				Context.MODE_PRIVATE);
		String url = settings.getString("registerUrl", "");
		
    	// Uses the stored registerUrl when it is non-empty, otherwise a built-in page, and opens
    	// it with ACTION_VIEW, which throws if no app can handle it.
    	if (!url.equals("") ) {
    		Uri uri = Uri.parse(url);
    		startActivity(new Intent(Intent.ACTION_VIEW, uri));
    	} else {
    		Uri uri = Uri.parse("http://www.app-site.example/m/register");
    		startActivity(new Intent(Intent.ACTION_VIEW, uri));
    	}
	}
	
	protected void goGetPassword() {
    	// Opens a fixed password-recovery page in a viewer app.
    	String url = "http://www.app-site.example/m/getpassword";
    	if (!url.equals("") ) {
    		Uri uri = Uri.parse(url);
    		startActivity(new Intent(Intent.ACTION_VIEW, uri));
    	}
	}
	
	protected String getLanguageEnv() {
		// Delegates to Helper; addLanguageParameter uses this value for Accept-Language.
		return Helper.getLanguageEnv();
	}
}
