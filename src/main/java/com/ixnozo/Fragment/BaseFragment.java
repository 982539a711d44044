/*
 * Abstract base fragment that the app's screens extend. onCreate binds the host activity and an
 * inflater, and onCreateView asks the subclass for its root view through initView before wiring
 * the shared retry button. The loading, error and retry helpers all look up the same view ids in
 * that root view. Both becoming visible and resuming while visible run processCityChange, which
 * compares this fragment's remembered city-change date with the application-wide one and then
 * calls initData. Dialog, gesture and logout helpers send their outcomes to overridable hooks,
 * most of which do nothing by default.
 */
package com.ixnozo.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixnozo.Activity.CustomDialog;
import com.ixnozo.Activity.CustomEditDialog;
import com.ixnozo.Activity.FragmentActivityBase;
import com.ixnozo.Activity.LoginActivity;
import com.ixnozo.Activity.MainActivity;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.Activity.Security;
import com.ixnozo.Activity.WebWrapperActivity;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.Market;
import com.ixnozo.common.ProgressView;
import com.ixnozo.common.Share;
import com.ixnozo.db.DbHelper;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement initView, and override the empty hooks such as initData, retry,
 * showData or onLogoutDone only when they need them.
 */
public abstract class BaseFragment extends Fragment{

	/**
	 * Set in onCreate by casting getActivity(), so every host activity must be a
	 * FragmentActivityBase.
	 */
	protected FragmentActivityBase mActivity;	
	protected View mRootView;
	protected String mFragmentTitle;
	/**
	 * Stays null until initGesture runs.
	 */
	private GestureDetector gestureDetector;
	
	protected String mShareTitle = "";
	protected String mShareContent = "";
	protected String mShareLogoUrl = "";
	protected String mShareTargetUrl = "";
	/**
	 * Holds the last application-wide city-change Date this fragment has acted on, and is compared
	 * by reference in detectCityChanged; null means it has acted on none yet.
	 */
	protected Date localLastTimeCityChanged = null;
	/**
	 * True from onCreate until the first onPause.
	 */
	protected boolean mFirstAppear = true;
	protected int currPageIndex = 1;
	protected String mLocationBroadcastName = "";	
	protected LayoutInflater mLayoutInflater;
	/**
	 * Written by setUserVisibleHint and read in onResume to decide whether to re-check the city.
	 */
	public boolean mIsVisibleToUser;
	
	// 手势监听器  
	private View.OnTouchListener gestureListener;  
	
	private Date mLastRefreshDate = null;
	/**
	 * Set only in onPositiveButtonClicked for tag 1; setLogout reads it to choose between
	 * mActivity.onExit() and onLogout().
	 */
	protected boolean mExit = false;
	protected ProgressView mPrpgressView;
	public PopupWindow mPopupWindowPermissionUsage;
    /**
     * Fling thresholds used by MyGestureDetector. Distances are in pixels and the velocity is in
     * pixels per second, taken from MotionEvent and onFling.
     */
    public static final int SWIPE_MIN_DISTANCE = 120;  
    public static final int SWIPE_MAX_OFF_PATH = 250;  
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    public boolean supportGesture = false;
    public boolean mCityChanged = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must happen before initView, since subclasses and the helpers below use mActivity.
		mActivity = (FragmentActivityBase) getActivity();
		
		mLayoutInflater = LayoutInflater.from(mActivity);
		mFirstAppear = true;
		initTipUI();
	}
	
	public String getmFragmentTitle() {
		return mFragmentTitle;
	}

	public void setmFragmentTitle(String mFragmentTitle) {
		this.mFragmentTitle = mFragmentTitle;
	}
	
    private void showShareResult(){
    	// The message is cleared right after it is shown, so the same share result appears once
    	// and not again on the next resume.
    	String resultTip = MyApplication.getInstance().getShareResultDesc();
    	if (!resultTip.equals("")) {
			showTip(resultTip);
			MyApplication.getInstance().setShareResultDesc("");
		}
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each call builds a new ProgressView and replaces the reference, so dismissProgress only
	 * closes the most recent one.
	 */
	protected void showProgress(String dialogMessage) {		
		mPrpgressView = new ProgressView(mActivity, dialogMessage);
		mPrpgressView.setOnCancelListener(new ProgressView.OnCancelListener() {
			@Override
			public void onCancel(ProgressView dialog) {
				Log.i("progress", "cancel");
			}
		});
		mPrpgressView.show();
	}
	
	protected void dismissProgress() {
		if (mPrpgressView != null) {
            mPrpgressView.dismiss();
		}
	}

	/**
	 * The root view must contain the progressbar, retry and current_action ids, or these lookups
	 * return null.
	 */
	public void showCustomError(String errorStr) {
		mRootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
		mRootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
		TextView customError = ((TextView) mRootView
				.findViewById(R.id.current_action));
		customError.setText(errorStr);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView has to run first because initBase looks up the retry button inside mRootView.
		mRootView = initView();
		initBase();
		return mRootView;
	}
	
    public void showLoding() {
        mRootView.findViewById(R.id.retry).setVisibility(
                View.GONE);
        ((TextView) mRootView
                .findViewById(R.id.current_action)).setText(R.string.loading);
        mRootView.findViewById(R.id.fullscreen_loading_indicator).setVisibility(
                View.VISIBLE);
    } 
	
	abstract public View initView();
	
	protected void initData(){};

	/**
	 * The retry button is optional. When it is present, a click first switches the view back to
	 * the loading state and then calls the subclass's retry hook.
	 */
	protected void initBase() {
		Button retry = (Button) mRootView.findViewById(R.id.retry);
		if (retry != null) {
			retry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					retrying();
					retry();
				}
			});
		}
	}
	
    protected void share() {
        mActivity.mShareTitle = mShareTitle;
        mActivity.mShareContent = mShareContent;
        mActivity.mShareTargetUrl = mShareTargetUrl;
        mActivity.mShareLogoUrl = mShareLogoUrl;
        mActivity.share();
    }
	
    /**
     * The name is a timestamp to the second inside a myPic folder on external storage, so two
     * calls within the same second return the same path. mkdir creates only that last folder
     * level.
     */
    protected String getFileName(){
    	String path = Environment.getExternalStorageDirectory() + "/myPic";
    	File file = new File(path);

    	if(!file.exists()){
    		file.mkdir();
    	}

    	Date date = new Date();

    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    	String datateString = sdf.format(date);

    	String fileName = path + "/" + datateString + ".PNG";
    	return fileName;
    }

    /**
     * Returns null when the file is missing. The stream is closed in finally whether or not
     * decoding succeeds, and decodeStream itself can return null for data it cannot decode.
     */
    protected Bitmap getLoacalBitmap(String url) {
    	try {
    		FileInputStream fis = new FileInputStream(url);
    		try {
    			return BitmapFactory.decodeStream(fis);
    		} finally {
    			try {
    				fis.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    
	public void showErrorWithRetry() {
		mRootView.findViewById(R.id.progressbar).setVisibility(View.GONE);
		mRootView.findViewById(R.id.retry).setVisibility(View.VISIBLE);
		((TextView) mRootView.findViewById(R.id.current_action))
				.setText(R.string.error_network_problem);
	}

	protected void retry() {

	}

	/**
	 * Shows a short toast centred on the screen.
	 */
	public void showErrorTipDialog(int resId) {
		Toast toast = Toast.makeText(mActivity, resId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void setLastUpdateTime() {
		mLastRefreshDate = new Date();
	}
	
	public String getReadbleLastUpdatedTime(){
		return "";
	}

	protected Date getLastUpdateTime() {
		return mLastRefreshDate;
	}
	
    /**
     * The reverse of showErrorWithRetry: it shows the progress bar, hides retry and resets the
     * text to loading.
     */
    private void retrying() {
        mRootView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.retry).setVisibility(View.GONE);
        ((TextView) mRootView.findViewById(R.id.current_action)).
            setText(R.string.loading);
    }	

	public void hideIndicator() {
		mRootView.findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
	}
	
    /**
     * Touches are forwarded to the detector, and an event counts as consumed only when the
     * detector reports it handled. supportGesture records that this setup has run.
     */
    protected void initGesture(){
        /** 定义手势检测器实例 */
        gestureDetector = new GestureDetector(new MyGestureDetector());
    	
    	gestureListener = new View.OnTouchListener() {  

    		public boolean onTouch(View v, MotionEvent event) {  
    			if (gestureDetector.onTouchEvent(event)) {  
    				return true;  
    			}  
    			return false;  
    		}  
    	}; 
    	supportGesture = true;
    }
	
	/**
	 * "1" picks the male placeholder and any other value picks the female one. A null sex throws
	 * at equals.
	 */
	protected int getTerminateImage(String sex) {
		if (sex.equals("1")) {
			return R.drawable.defaultpicture_male;
		} else {
			return R.drawable.defaultpicture_female;
		}
	}
    
    /**
     * Returns without showing anything when the context is not an Activity or is already
     * finishing, so no dialog is attached to a closing window.
     */
    protected void showTipDialog(Context context, String tip) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage(tip);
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
	 * A failed refresh or load-more only shows a toast and leaves the current content alone. A
	 * first load falls back to the response cached under uniqueKey: it shows the view with id
	 * viewId, hides the indicator and passes the cached text to showData with the same loadType.
	 * Without a cache it shows the retry state.
	 */
	protected void httpRequestfailed(Context context, int viewId,
			String uniqueKey, Define.LoadType loadType) {
		if (Define.LoadType.PULL_TO_REFRESH == loadType) {
			showErrorTipDialog(R.string.error_network_problem);
		} else if (Define.LoadType.PULL_TO_LOADMORE == loadType) {
			showErrorTipDialog(R.string.error_network_problem);
		} else {
			String result = DbHelper.getCache(context, uniqueKey);
			if (result != null) {
				mRootView.findViewById(viewId).setVisibility(View.VISIBLE);
				hideIndicator();
				showData(result, loadType);
			} else {
				showErrorWithRetry();
			}
		}
	}
    
    protected void doShowData(String jsonData) {
    }

    protected void showData(String jsonData, Define.LoadType loadType) {
    }
    
    /**
     * The tag is passed unchanged to onPositiveButtonClicked or onNegativeButtonClicked, so one
     * fragment can tell several dialogs apart.
     */
    protected void showAlertDialog(Context context, String tip, final int tag) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setMessage(tip);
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
     * alertType is handed to the builder as the maximum input length. The typed text reaches
     * onEditPositiveButtonClicked together with the tag.
     */
    protected void showEditDialog(Context context, String tip, String returnValue, int alertType, final int tag) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        CustomEditDialog.Builder builder = new CustomEditDialog.Builder(context);
        builder.setMessage(tip);
        builder.setReturnValue(returnValue);
        builder.setMaxLen(alertType);
        builder.setTitle(R.string.title_alert);
        builder.setPositiveButton(R.string.ok,
                new CustomEditDialog.OnTestListening() {
                    public void TestListening(DialogInterface dialog, int which, String str) {
                        dialog.dismiss();
                        onEditPositiveButtonClicked(tag, str);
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
     * Tag 1 sets the exit flag and logs out with forever false. Any other tag runs preFinished and
     * then closes the host activity.
     */
    protected void onPositiveButtonClicked(int tag) {
        if (1 == tag) {
            mExit = true;
            setLogout(false);
        } else {
        	preFinished();
        	mActivity.finish();
        }
    }
    
    protected void onEditPositiveButtonClicked(int tag, String str){
    	
    }
    
    protected void preFinished(){
    	
    }
    
    protected void onNegativeButtonClicked(int tag) {
    }
    
    protected void onButtonOfTipDialogClicked(){
        
    }    
    
    public void onClick(View v){
        
    }

	/**
	 * Reads the string through the application context, so it works without this fragment's
	 * resources, and shows the toast at the bottom.
	 */
	public void showNoMore() {
		String content = MyApplication.mContext.getResources().getString(R.string.nomore);
		Toast toast = Toast.makeText(this.mActivity, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();		
		return;
	}
		
	/**
	 * Opens the login screen with request code 1 and an empty extras bundle, so the result comes
	 * back to this fragment's onActivityResult.
	 */
	protected void needReLogin(){
		Intent intent = new Intent(mActivity, LoginActivity.class);
		Bundle bundle = new Bundle();		
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}
	
	protected String getShareTitle(){
		return "";
	}	
	
	protected String getShareLogo(){
		return "";
	}	

	protected String getShareTargetUrl(){
		return "";
	}
	
	/**
	 * The text is wrapped in an underline tag and parsed with Html.fromHtml, so any markup inside
	 * text is interpreted as HTML too.
	 */
	protected void setHtmlLink(TextView tv, String text){
    	String link = "<u>" + text + "</u>";    	
    	tv.setText(Html.fromHtml(link));
	}	

  /**
   * WebWrapperActivity receives the map URL from Helper.getMap under "mUrl", with the inner
   * browser turned off and the localized map title.
   */
  protected void openMap(Context context, String targetAddress) {
  		Intent intent = new Intent(context, WebWrapperActivity.class);
  		String mapUrl = Helper.getMap(context, targetAddress);
  		intent.putExtra("mUrl", mapUrl);
  		intent.putExtra("openInnerBrowser", false);
  		intent.putExtra("title", getResources().getString(R.string.map));
  		startActivity(intent);
  }
    
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener { 
	    @Override  
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  
	            float velocityY) {
	        // A fling that drifts more than 250 px vertically is ignored. Any exception from the
	        // event data is swallowed, and the fling is then reported as unhandled.
	        try { if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)  
	                return false;  
	            // right to left swipe  
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {  
	                // A right-to-left swipe is only logged.
	                Log.i("test", "right");  
	            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {  
	            	Log.i("test", "left");
	        		if (BaseFragment.this.canSwipeLeftToBack()) {
	        			mActivity.finish();
	        		}
	            }  
	        } catch (Exception e) {  
	            // nothing  
	        }  
	  
	        // Always returns false, so the fling never counts as consumed by this listener.
	        return false;  
	    }		
	}

    /**
     * Subclasses return false here to stop a left-to-right swipe from closing the screen.
     */
    protected boolean canSwipeLeftToBack(){
    	return true;
    }

    public void autoRefresh(){
    	
    }
    
    /**
     * Becoming visible re-checks the city and reloads through initData. Becoming hidden only
     * records the flag.
     */
    @Override 
    public void setUserVisibleHint(boolean currWindowVisiable){ 
        super.setUserVisibleHint(currWindowVisiable);
        if(currWindowVisiable){  
        	mIsVisibleToUser = true;
        	processCityChange();
        }else{  
        	mIsVisibleToUser = false;
        }         
    }
    
	@Override
	public void onPause() {
		// Cleared before super.onPause(), so subclasses can tell the first appearance from later
		// ones.
		mFirstAppear = false;
		super.onPause();
	}
	
	/**
	 * initData runs every time, whether or not the city changed. Subclasses read mCityChanged
	 * inside initData to decide whether to refresh.
	 */
	protected void processCityChange(){
		mCityChanged = detectCityChanged();
		initData();		
	}

	@Override
	public void onResume() {
	    // Only the fragment the user can see re-checks the city on resume. Any pending share
	    // result is shown on every resume.
	    if (mIsVisibleToUser) {
	        processCityChange();
	    }
	    showShareResult();
	    super.onResume();
	}
	
	/**
	 * Stores a new Date object. Because detectCityChanged compares by reference, every fragment
	 * will see it as different from what it remembers.
	 */
	protected void markCityChanged(){
    	MyApplication application = MyApplication.getInstance();
        application.setCityChanged(true);
        application.setLastTimeCityChanged(new Date());		
	}
	
	//检查用户是否在别的tab中修改过城市，如果修改了城市则刷新该tab的数据
    protected boolean detectCityChanged(){
    	MyApplication application = MyApplication.getInstance();
    	if (application.isCityChanged()) {
    		Date lastTimeCityChangedGlobal = application.getLastTimeCityChanged();
    		if (localLastTimeCityChanged != lastTimeCityChangedGlobal) {
    			localLastTimeCityChanged = lastTimeCityChangedGlobal;        			
    			return true;
    		}
		}    	
    	return false;
    }    
    
    //查看用户是否已经选择过城市，返回true表示已选过城市
    protected boolean citySelected(){
    	// A missing cityId defaults to "0", which counts as not selected.
    	SharedPreferences set = mActivity.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
    	String cityId = set.getString("cityId", "0");
    	return !"0".equals(cityId);
    }
    
    /**
     * The title view is looked up with an id from the com.alipay.sdk R class, so the root layout
     * must use that id.
     */
    public void setCustomTitle(String text) {
        ((TextView) mRootView
                .findViewById(com.alipay.sdk.R.id.title)).setText(text);
    }    

	protected boolean canShowAccountSystem(){
		// Returns false only when Market.MarketId equals the code of the market type named in
		// Define.EnumMarketType.
		return  Define.EnumMarketType.HuaWei.getCode() != Market.MarketId;
	}    
    
    /**
     * Delegates to Helper.appendCommonUrlPara with the application context, and logs the result of
     * a separate call first.
     */
    public String appendCommonUrlPara(String url){
    	Log.e("devtag", "===" + Helper.appendCommonUrlPara(url, MyApplication.mContext));
    	return Helper.appendCommonUrlPara(url, MyApplication.mContext);
    }
    
    /**
     * Nothing is stored when the fragment has no arguments bundle or the value is null; no bundle
     * is created here.
     */
    protected void putInt(String key, Integer value) {
        if (getArguments() != null && value != null) {
            getArguments().putInt(key, value);
        }
    }
    
	/**
	 * Null views are skipped, and visibility is set only when it would change.
	 */
	public void dissmissView(View... views){
		for(View view : views){
			if (view != null && view.getVisibility() != View.GONE) {
				view.setVisibility(View.GONE);
			}
		}
	}	

	public void showView(View... views){
		for(View view : views){
			if (view != null && view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
		}
	}	    
	
	private void initTipUI(){
		
	}
	
	/**
	 * Passes the back press to the host activity when one is attached.
	 */
	protected void onBackPressed(){
        if(mActivity!=null){
        	mActivity.onBackPressed();
        }	
	}
	
	public void showLog(Object logInfo) {
		Log.d("[lylog]", "  " + logInfo.toString());
	}
	
	protected void showTip(String content, long duration) {
		Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Uses getActivity(), so it needs the fragment to be attached.
	 */
	protected void showTip(String content) {
		Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
	}

	protected void showTip(int resId) {
		String content = getString(resId);
		Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
	}
		
 	protected String getLanguageEnv(){
  		return Helper.getLanguageEnv();
  	}

	/**
	 * Returns a new client on each call. Headers such as the language one must be added to each
	 * client separately.
	 */
	protected AsyncHttpClient initAsyncHttpClient(Context context) {
		return new AsyncHttpClient();
	}

	/**
	 * Sends the language from Helper.getLanguageEnv as the Accept-Language header.
	 */
	protected void addLanguageParameter(AsyncHttpClient client) {
		client.addHeader("Accept-Language", getLanguageEnv());
	}

	/**
	 * The stored hashed password is preferred. Only when it is empty is the stored plain password
	 * trimmed and passed through Security.md5. The device id, session key and username are added
	 * next to it.
	 */
	protected void addAuthPara(RequestParams params) {
		String password = Share.getStringByKey(mActivity, "passwordofmd5").trim();
		if (password.equals("")) {
			password = Security.md5(Share.getStringByKey(mActivity, "password").trim());
		}
		params.put("deviceId", HttpUtil.getDeviceId(mActivity));
		params.put("sessionKey", Share.getStringByKey(mActivity, "sessionkey").trim());
		params.put("username", Share.getStringByKey(mActivity, "username").trim());
		params.put("password", password);
	}
	
    /**
     * With no stored login flag, no request is made and the local exit or logout runs at once.
     * Otherwise a logout request is posted; on success, onExit or onLogout runs whatever resultId
     * holds. When forever is false, MainActivity is then started and this activity finished, even
     * if the JSON could not be parsed. A network failure only shows a toast and leaves the local
     * login state as it was.
     */
    protected void setLogout(boolean forever){
        if(Share.getBooleanByKey(mActivity, "logined")){
	        String url = String
	                .format("%s/http/my?command=logout", "https://www.service-host.example");
	        // The common URL parameters come from the host activity's appendCommonUrlPara, not
	        // from this class's own method.
	        url = mActivity.appendCommonUrlPara(url);
	        showProgress(getResources().getString(R.string.submitting));
			// The body is empty; the common parameters travel in the URL.
			Map<String, Object> params = new HashMap<String, Object>();
	        HttpUtil.sendPost(url, params).execute(
	                new DataCallBack<String>(getActivity(), String.class) {

	                    @Override
	                    public void onSuccess(String result) {
	                        dismissProgress();
	                        try {
	                            JSONObject o = new JSONObject(result);
	                            if ("0".equals(o.getString("resultId"))) {
	                                if (mExit) {
	                                    mActivity.onExit();
	                                }else{
	                                    onLogout();
	                                }
	                            } else {
	                                if (mExit) {
	                                    mActivity.onExit();
	                                }else{
	                                    onLogout();
	                                }
	                            }
	                        } catch (JSONException e) {
	                            e.printStackTrace();
	                        }
	                        if (!forever) {
	                            startActivity(new Intent(getActivity(),
	                                    MainActivity.class));
	                            getActivity().finish();
	                        }
	                    }

	                    @Override
	                    public void onFailure(String resultInfo) {
	                        dismissProgress();
	                        showErrorTipDialog(R.string.error_network_problem);
	                    }
	                });
        }else{
            if (mExit) {
                mActivity.onExit();
            }else{
                onLogout();
            }
        }
    }	
	
	protected void onLogoutDone(){
		
	}
	
    /**
     * Clears the login flag, both stored passwords and the session key, stops push and marks the
     * city as changed so other tabs reload on their next check. onLogoutDone runs last, after the
     * stored state is already cleared.
     */
    protected void onLogout() {
    	MyApplication application = MyApplication.getInstance();
        Share.saveBooleanByKey(mActivity, "logined", false);
        Share.saveStringByKey(mActivity, "password", "");
        Share.saveStringByKey(mActivity, "passwordofmd5", "");
        Share.saveStringByKey(mActivity, "sessionkey", "");
        application.setLogin(false);
        Helper.stopPush(mActivity);        
        this.markCityChanged();
        onLogoutDone();
	}
	
}
