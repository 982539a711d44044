/*
 * Keeps the app's shared state in one instance that is stored statically in onCreate. That state
 * covers the login details restored from Share, flags and counts that screens set and read, and
 * the WeChat code and third-party action that WXEntryActivity and BindThirdParty pass through it.
 * onCreate starts the SDKs only once "agreement" is stored; otherwise initSdk has to be called
 * later. Location works on request: startLocate queues a broadcast action and restarts the client,
 * and the listener keeps each usable fix and broadcasts every queued action once. Push binding and
 * heartbeats post to /http/my with the common URL parameters.
 */
package com.ixnozo.Activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.Share;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class MyApplication extends Application {
	private static final String TAG = "MyApplication";

	/**
	 * Set in onCreate, which runs before any activity, so getInstance returns it from any screen.
	 */
	private static MyApplication instance;
	public static Context mContext;

	public boolean running = false;

	public LocationClient mLocationClient;
	/**
	 * The last usable fix; null until the first report of type 61, 161 or 66, and never cleared by
	 * a poor report.
	 */
	public BDLocation mBDLocation;
	// Actions of the locates in progress; each gets one broadcast at the next report.
	private final LinkedHashSet<String> mLocateActions = new LinkedHashSet<String>();

	private Bundle mBundle;

	private boolean mCityChanged;
	private Date mLastTimeCityChanged;

	private HomeActivity mHome;
	private MainActivity mNewHome;

	private boolean mTabSelected;
	private boolean mShowRedDot;

	private String mShareResultDesc = "";
	/**
	 * Nothing until BindThirdParty sets Login for an authorization; its onBindReturn sets it back.
	 */
	private int mThirdPartyAction = Define.ThirdPartyAction.Nothing.getCode();
	private String mWeChatCode = "";
	private String mSessionKey = "";

	private boolean mLogin;
	private String mUsername = "";
	/**
	 * Kept as a string, "0" until a stored type replaces it; isBuyer and the other tests take the
	 * type as an int.
	 */
	private String mUserTypeId = "0";

	private String mXinGeToken;
	/**
	 * Set true only by a pushbind reply with resultId "0"; after that bindXinGe stops posting.
	 */
	private boolean mPushBound;

	private boolean mHasUnreadMessage;
	private boolean mNeedRefreshMy;

	private String mUnpaidCount = "0";
	private String mTryTeachingCount = "0";
	private String mShowCount = "0";
	private String mCountOfNewAppointmentToTeacher = "0";

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mContext = getApplicationContext();

		mLogin = Share.getBooleanByKey(this, "logined");
		if (mLogin) {
			mUsername = Share.getStringByKey(this, "username");
			String userType = Share.getStringByKey(this, "usertype");
			// A null or empty stored type leaves the default "0".
			if (userType != null && userType.length() > 0) {
				mUserTypeId = userType;
			}
		}

		// The SDKs start only after the user has accepted the agreement (SplashActivity).
		if (Share.getBooleanByKey(this, "agreement")) {
			initSdk();
		}
	}

	/**
	 * Sets up location, WeChat and push. Called after the agreement was accepted.
	 */
	public void initSdk() {
		initLocation();

		String wxId = getWeChatOpenAppId();
		// The app id comes from manifest meta-data and is "" when missing.
		IWXAPI api = WXAPIFactory.createWXAPI(this, wxId, true);
		api.registerApp(wxId);

		XGPushConfig.setMiPushAppId(this, Define.MiPushAppId);
		XGPushConfig.setMiPushAppKey(this, Define.MiPushAppKey);
	}

	private void initLocation() {
		// initSdk and startLocate both call this; the null check makes later calls reuse one
		// client with one listener.
		if (mLocationClient != null) {
			return;
		}
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// 61 GPS, 161 network, 66 offline: a real fix. Anything else keeps the last fix.
				if (location != null) {
					int type = location.getLocType();
					if (type == 61 || type == 161 || type == 66) {
						mBDLocation = location;
					}
				}
				// The queue is copied and cleared under the lock and broadcast outside it, so
				// startLocate can keep queueing; an action queued after the clear waits for the
				// next report.
				ArrayList<String> actions;
				synchronized (mLocateActions) {
					actions = new ArrayList<String>(mLocateActions);
					mLocateActions.clear();
				}
				for (String action : actions) {
					sendBroadcast(new Intent(action));
				}
			}
		});
	}

	/**
	 * Locates once; the receivers of the given action read mBDLocation and stop mLocationClient.
	 */
	public void startLocate(String action) {
		initLocation();
		synchronized (mLocateActions) {
			mLocateActions.add(action);
		}
		// Stop before start forces a new request even when the client is already running.
		mLocationClient.stop();
		mLocationClient.start();
	}

	public void bindXinGe(String token) {
		// The token is kept even when nothing is posted: when logged out, already bound, or with a
		// null or empty token.
		mXinGeToken = token;
		doLog("xinge token " + token);
		if (!mLogin || mPushBound || token == null || token.length() == 0) {
			return;
		}

		String url = Helper.appendCommonUrlPara(Define.HOST + "/http/my", this);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("command", "pushbind");
		params.put("token", token);
		HttpUtil.sendPost(url, params).execute(new DataCallBack<String>(this, String.class) {
			@Override
			public void onSuccess(String data) {
				try {
					JSONObject json = new JSONObject(data);
					// Any other resultId, or a reply that is not JSON, leaves mPushBound false, so
					// the next call posts again.
					if ("0".equals(json.getString("resultId"))) {
						mPushBound = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void postHeartBeat(String tag) {
		String url = Helper.appendCommonUrlPara(Define.HOST + "/http/my", this);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("command", "heartbeat");
		params.put("tag", tag);
		// The plain callback handles no reply, so nothing is done with the answer.
		HttpUtil.sendPost(url, params).execute(new DataCallBack<String>(this, String.class));
	}

	private String getMetaDataString(String key) {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				// aapt stores an all-digit value as a number, so read it as any type.
				Object value = info.metaData.get(key);
				if (value != null) {
					return value.toString();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// "" when the package info cannot be read or the key is absent.
		return "";
	}

	public String getWeChatOpenAppId() {
		return getMetaDataString("weixin_appid");
	}

	public String getWeiboAppId() {
		return getMetaDataString("weibo_appid");
	}

	public boolean isRunning() {
		return running;
	}

	public void doLog(String msg) {
		Log.d(TAG, msg);
	}

	public Bundle getBundle() {
		return mBundle;
	}

	public void setBundle(Bundle bundle) {
		mBundle = bundle;
	}

	public boolean isCityChanged() {
		return mCityChanged;
	}

	public void setCityChanged(boolean cityChanged) {
		mCityChanged = cityChanged;
	}

	public Date getLastTimeCityChanged() {
		return mLastTimeCityChanged;
	}

	public void setLastTimeCityChanged(Date lastTimeCityChanged) {
		mLastTimeCityChanged = lastTimeCityChanged;
	}

	public HomeActivity getHome() {
		return mHome;
	}

	public void setHome(HomeActivity home) {
		mHome = home;
	}

	public MainActivity getNewHome() {
		return mNewHome;
	}

	public void setNewHome(MainActivity newHome) {
		mNewHome = newHome;
	}

	public boolean isTabSelected() {
		return mTabSelected;
	}

	public void setTabSelected(boolean tabSelected) {
		mTabSelected = tabSelected;
	}

	public boolean isShowRedDot() {
		return mShowRedDot;
	}

	public void setShowRedDot(boolean showRedDot) {
		mShowRedDot = showRedDot;
	}

	public String getShareResultDesc() {
		return mShareResultDesc;
	}

	public void setShareResultDesc(String shareResultDesc) {
		mShareResultDesc = shareResultDesc;
	}

	public int getThirdPartyAction() {
		return mThirdPartyAction;
	}

	public void setThirdPartyAction(int thirdPartyAction) {
		mThirdPartyAction = thirdPartyAction;
	}

	public String getWeChatCode() {
		return mWeChatCode;
	}

	public void setWeChatCode(String weChatCode) {
		mWeChatCode = weChatCode;
	}

	public void setSessionKey(String sessionKey) {
		mSessionKey = sessionKey;
	}

	public boolean isLogin() {
		return mLogin;
	}

	public void setLogin(boolean login) {
		mLogin = login;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getUserTypeId() {
		return mUserTypeId;
	}

	public void setUserTypeId(String userTypeId) {
		mUserTypeId = userTypeId;
	}

	public void setPushBound(boolean pushBound) {
		mPushBound = pushBound;
	}

	public boolean hasUnreadMessage() {
		return mHasUnreadMessage;
	}

	public void setHasUnreadMessage(boolean hasUnreadMessage) {
		mHasUnreadMessage = hasUnreadMessage;
	}

	public void setNeedRefreshMy(boolean needRefreshMy) {
		mNeedRefreshMy = needRefreshMy;
	}

	public String getUnpaidCount() {
		return mUnpaidCount;
	}

	public void setUnpaidCount(String unpaidCount) {
		mUnpaidCount = unpaidCount;
	}

	public String getTryTeachingCount() {
		return mTryTeachingCount;
	}

	public void setTryTeachingCount(String tryTeachingCount) {
		mTryTeachingCount = tryTeachingCount;
	}

	public String getShowCount() {
		return mShowCount;
	}

	public void setShowCount(String showCount) {
		mShowCount = showCount;
	}

	public String getCountOfNewAppointmentToTeacher() {
		return mCountOfNewAppointmentToTeacher;
	}

	public void setCountOfNewAppointmentToTeacher(String count) {
		mCountOfNewAppointmentToTeacher = count;
	}

	/**
	 * Each test ANDs the type with one Define mask, so a type that combines several masks passes
	 * every matching test.
	 */
	public boolean isBuyer(int userTypeId) {
		return (userTypeId & Define.USERTYPE_STUDENT) > 0;
	}

	public boolean isTeacher(int userTypeId) {
		return (userTypeId & Define.USERTYPE_TEACHER) > 0;
	}

	public boolean isAdmin(int userTypeId) {
		return (userTypeId & Define.USERTYPE_ADMIN) > 0;
	}

	public boolean isForeinerManager(int userTypeId) {
		return (userTypeId & Define.USERTYPE_FOLLOWUP) > 0;
	}
}
