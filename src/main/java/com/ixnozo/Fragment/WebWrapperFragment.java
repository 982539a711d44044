/*
 * Shows a web page from mUrl inside a WebView, optionally behind a login check, and can reload it
 * with a server-issued session key and city id. Three panels (web content, login prompt and
 * loading indicator) are switched by showWebview, showNeedLogin and showLoading. initData does the
 * one-time setup when the activity exists and the page is visible, and on later calls it reloads
 * only after a city change. The login button opens LoginActivity, and a successful result triggers
 * loadNewUrl, which fetches a session key through getContent and hands it to openUrl and
 * openBrowser.
 */
package com.ixnozo.Fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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
import com.ixnozo.Activity.R;
import com.ixnozo.common.MyWebChromeClient;
import com.ixnozo.common.Share;
import com.ixnozo.http.DataCallBack;
import com.ixnozo.http.HttpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebWrapperFragment extends BaseFragment {
	private WebView webView = null;
	/**
	 * Request code for LoginActivity, matched again in onActivityResult.
	 */
	private int LESSONRECORD_REQUSER_CODE = 1;
	private boolean mActivityCreate;
    private boolean mIsInitData = false;
    /**
     * mNeedLogin, mUrl and mTitle are never assigned here. mUrl must be non-null before initData
     * runs, because openUrl calls contains on it.
     */
    public boolean mNeedLogin = false;
    public String mUrl;
    public String mTitle;
    /**
     * Taken from the session-key response and added to the URL next to the key.
     */
    private int mCityId;
    private String mSessionkey;
    /**
     * Set when a later initData sees a city change. It makes showData fetch a new session instead
     * of just revealing the page.
     */
    private boolean mIsChangeUser = false;

    
	@Override
	public View initView() {
		return mLayoutInflater.inflate(R.layout.recordlesson_layout,null);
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

	/**
	 * When login is required and the user is logged out, it shows the login prompt. When the user
	 * is logged in, it reloads if the user or city changed and otherwise reveals the page. Without
	 * the login requirement it always reveals the page.
	 */
	protected void showData(){
   	       boolean bLogined = Share.getBooleanByKey(getContext(), "logined");
   	       if(mNeedLogin){
   	         if(!bLogined){
   	    		 showNeedLogin();
   	    	}
   	         else {
   	        	if(mIsChangeUser) {
   	        		loadNewUrl();
   	            }
   	            else {
   	            	showWebview();
   	            }
   		   }
   	    	}
   	    	else {
   	    		showWebview();
   	    	}
	}
	
	public void showWebview(){
		mRootView.findViewById(R.id.aboutdata).setVisibility(View.VISIBLE);
    	mRootView.findViewById(R.id.fullscreen_login).setVisibility(View.GONE);
	}

	public void showNeedLogin(){
		 mRootView.findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.GONE);
		 mRootView.findViewById(R.id.aboutdata).setVisibility(View.GONE);
  	     mRootView.findViewById(R.id.fullscreen_login).setVisibility(View.VISIBLE);
	}
	
	public void showLoading(){
		 mRootView.findViewById(R.id.fullscreen_loading_indicator).setVisibility(View.VISIBLE);
		 mRootView.findViewById(R.id.aboutdata).setVisibility(View.GONE);
  	     mRootView.findViewById(R.id.fullscreen_login).setVisibility(View.GONE);
	}
	
	/**
	 * Clears the change flag before the request, so a later showData does not start a second
	 * reload.
	 */
	public void loadNewUrl() {
		showLoading();
		mIsChangeUser = false;
		getContent();
	}
	
	@Override
	public void initData() {
		super.initData();
		// The first pass wires up the view and opens the page. Later visible passes only react to
		// the base class's city-changed flag.
		if(mActivityCreate && mIsVisibleToUser)
        {
			if(!mIsInitData)
			{
				mIsInitData = true;
				
				showData();	

				webView = (WebView)mRootView.findViewById(R.id.webView);
				// The back key steps back through the page history while the WebView has any, and
				// only then falls through to normal back handling.
				webView.setOnKeyListener(new View.OnKeyListener() {
					
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if ((event.getAction() == KeyEvent.ACTION_DOWN)&& (keyCode == KeyEvent.KEYCODE_BACK)&& webView.canGoBack()) {
							webView.goBack();
							return true;
						}
						return false;
					}
				});
				
				webView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Touches near the top of the screen stay with the web view
						if ((event.getAction() == MotionEvent.ACTION_DOWN)&& event.getRawY() < 510)
						{
							webView.requestDisallowInterceptTouchEvent(true);
						}
						return false;
					}
				});
				
			
	            setCustomTitle(mTitle);
	            // The first load passes an empty key, so openUrl builds the logged-out URL with
	            // LogoutFromApp=1.
	            boolean bLogined = Share.getBooleanByKey(getContext(), "logined");
	            if(mNeedLogin){
		   	         if(!bLogined)
		   	        	showNeedLogin();
		   	         else {
		   	        	openUrl("");
		   	        }
			   	    }
			   	else {
			   		openUrl("");
			   	    }
				   
				   mRootView.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(mActivity, LoginActivity.class);
						startActivityForResult(intent, LESSONRECORD_REQUSER_CODE);
					}
				});
			}
			else {
				if(mCityChanged){
					mIsChangeUser = true;
					showData();
				}
			}
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login reloads. A cancelled login leaves the prompt as it was.
        if (requestCode == LESSONRECORD_REQUSER_CODE
        		&& resultCode == Activity.RESULT_OK) {
        	    loadNewUrl();
        }
	}
	
	@Override
	protected void retry() {
		getContent();
	}

	/**
	 * Asks the server for a session key. A network failure shows the retry view, whose retry calls
	 * this method again.
	 */
	public void getContent(){
	    String urlString=super.appendCommonUrlPara(String.format("%s/http/my", "https://www.tutorhub.example"));
	    HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("command", "getsessionkey");
	    HttpUtil.sendPost(urlString, params).execute(new DataCallBack<String>(getContext(), String.class) {
        @Override
        public void onSuccess(String t) {
            showData(t);
        }
        @Override
        public void onFailure(String error) {
            super.onFailure(error);
			showErrorWithRetry();
        	}
        });	
	}
	
	/**
	 * A "0" result opens the page with the session key and city id. Any other result opens the
	 * logged-out URL, and a parse error shows the retry view.
	 */
	private void showData(String response){
		LinearLayout loading = null;
		loading = (LinearLayout)mRootView.findViewById(R.id.aboutdata);
		try{
			 JSONObject jObject = new JSONObject(response);
			 String result = jObject.getString("resultId");
			 if("0".equals(result))
			  {	 
				 hideIndicator();
				 String strSessionKey = jObject.getString("sessionKey");
				 mCityId = jObject.getInt("cityId");
				 openUrl(strSessionKey);
			  }
			  else {
				  hideIndicator();
				  openUrl("");
			      }
			} catch (JSONException e) {
				e.printStackTrace();
				showErrorWithRetry();
		}
	}
	
	private void openUrl(String sessionKey){
		String params;
		String url;
		// The separator depends on whether mUrl already has a query. For example, "/lesson" with
		// key K and city 5 becomes "/lesson?sessionKey=K&cityid=5&canGoBack=true", while
		// "/lesson?a=1" would get "&" instead.
		if(sessionKey.equals("")){
			params = !mUrl.contains("?") ?"?":"&";
			url = String.format("%s%sLogoutFromApp=1", mUrl,params);
			mSessionkey = "";
		}
		else {
			params = !mUrl.contains("?") ?"?":"&";
			url = String.format("%s%ssessionKey=%s&cityid=%s",mUrl,params,sessionKey,mCityId);
			params = "&canGoBack=true";
			url = url + params;
			// Kept for the POST body in openBrowser. A load with an empty key clears it above.
			mSessionkey = sessionKey;
		}
		openBrowser(url);
	}
		
	private void openBrowser(String url) {
			// Settings are applied on every load, before the request is sent.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			String postData = "sessionKey=" + mSessionkey;
			webView.postUrl(url, postData.getBytes());
			webView.loadUrl(url);
			webView.setWebChromeClient(new MyWebChromeClient(mActivity));
			webView.setWebViewClient(new WebViewClient() {
				// Links with other schemes are handed to the system
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (!url.startsWith("http:") && !url.startsWith("https:")) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try {
							startActivity(i);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						return true;
					}
					return false;
				}
				
				// Reveals the web content panel once a page finishes loading.
				public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    LinearLayout loading = null;
                    loading = (LinearLayout)mRootView.findViewById(R.id.aboutdata);
		            loading.setVisibility(View.VISIBLE);
                     }
			});
		}   
}
