/*
 * Hosts the app's four-tab main screen and decides which tab opens first. onCreate builds the tabs
 * and the map from index to radio button, then asks the server for its latest version. The reply
 * either raises an update dialog or leads to begin, which picks the first tab from a push bundle
 * or from saved settings. Radio checks drive onCheckedChanged, which switches the TabHost and
 * keeps the shown index in currentView. Horizontal flings step that index with wrap-around.
 * mTabChanged records any tab change, so a late version-check failure does not override the user's
 * choice.
 */
package com.ixnozo.Activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.galhttprequest.GalHttpRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ixnozo.common.Define;
import com.ixnozo.common.Helper;
import com.ixnozo.common.Host;
import com.ixnozo.common.Share;

import java.util.HashMap;

import cz.msebera.android.httpclient.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener {
	/**
	 * 底部选项卡的标签
	 */
    private static final String TAB_TAG_SEARCH = "tab_tag_search";
    private static final String TAB_TAG_TEACHER = "tab_tag_teacher";
    private static final String TAB_TAG_MY = "tab_tag_my";
    private static final String TAB_TAG_STUDENT = "tab_tag_student";
    private static final String TAB_TAG_MORE = "tab_tag_more";
    
	private String newVerSummary="";
	/**
	 * Download address from the version reply. The update dialog's OK button reads it later and
	 * hands it to UpdateActivity as update_url.
	 */
	private String url = "";
	private int mFirstScreenId = 0;
	/**
	 * mPreView holds the tab index from before the latest change and currentView the index now
	 * shown, 0 to 3 in the order initTab adds the tabs.
	 */
	int mPreView=0;
    int currentView=0;
    
    private MyApplication app;

    private GestureDetector gestureDetector;  
    View.OnTouchListener gestureListener;  
    public static HomeActivity gHomeActivity;
    /**
     * Number of tabs added by initTab, which is 4 here; swipes keep currentView within 0 to
     * maxTabIndex - 1.
     */
    private static int maxTabIndex = 0; 
    /**
     * Set by any radio check; once it is true, version-check failures no longer call begin.
     */
    private boolean mTabChanged=false;
    
    private RadioGroup mRadioGroup;
    private TabHost mTabHost;
    /**
     * Maps the index strings "0" to "3" to radio-button ids; initTabIndex fills it.
     */
    private HashMap<String, Integer> tabMap; 
    Button radioTeacher;

    public static void main(String[] args) {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = (MyApplication) getApplication();
        app.doLog("HomeActivity onCreate");
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);  
        initUI(); // UI
        // Runs after initUI because its callbacks may call begin, which needs the tab map and the
        // radio group.
        GetContent(); // 获取服务器版本信息
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Requests the server's version JSON asynchronously, with the common URL parameters and the
     * device language as Accept-Language; the URL goes through Host.route first.
     */
    private void GetContent() {
    	String url = "https://%s/http/version";
    	String hosturl = "www.tutorapp.example";
    	url = String.format(url, hosturl);
    	url = Helper.appendCommonUrlPara(url, this);
		String languageCountry = Helper.getLanguageEnv();
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Accept-Language", languageCountry);
    	client.get(Host.route(url), new AsyncHttpResponseHandler() {
    		@Override
    		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
    			// Decodes the body with the platform default charset.
    			String text = new String(response);
    			getServerVerCode(text);
    		}
    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
    			
    			// Skips begin once the user has picked a tab, so a failed check does not move
    			// them.
    			if (!mTabChanged){
    				begin();
    			}

    		}
    	});
    }

    /**
     * Sends the same version request through GalHttpRequest, without the language header or
     * Host.route; its callbacks hand results on in the same way.
     */
    private void GetContent0() {
    	String url = "https://%s/http/version";
    	String hosturl = "www.tutorapp.example";
    	url = String.format(url, hosturl);
    	url = Helper.appendCommonUrlPara(url, this);

        GalHttpRequest request = GalHttpRequest.requestWithURL(HomeActivity.this, url);
        request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
            @Override
            public void textLoaded(String response)
            {
            	getServerVerCode(response);
            }
    
            @Override
            public void failed(String reason)
            {
            	if (!mTabChanged){
            		begin();
            	}

            }
        });
    }
    private int newVerCode = 0;
    private String newVerName = "";
    /**
     * Reads versionCode, versionName, versionSummary and fileUrl. Bad JSON or any missing key
     * throws JSONException, which falls back to begin unless a tab was already chosen. Keys read
     * before the failing one keep their new values. Always returns true.
     */
    private boolean getServerVerCode(String response) {
		JSONObject jo;
		try {
			jo = new JSONObject(response);
			
			newVerCode  = jo.getInt("versionCode");
			newVerName = jo.getString("versionName");
			newVerSummary = jo.getString("versionSummary");
			url = jo.getString("fileUrl");
			
			doUpdate();
		} catch (JSONException e) {
			e.printStackTrace();
			if (!mTabChanged){
				begin();
			}
		}
		return true;
	}
	private void doUpdate(){
    	// 获取当前版本的版本号
        int vercode = Define.getVerCode(this);

        // For example, a server code of 12 against an installed 11 shows the dialog, while 11
        // against 11 goes straight to begin.
        if ( newVerCode > vercode ){
        	String tip = getResources().getString(R.string.newversionsumary);
        	// The string resource takes the version name, then the summary, as its two format
        	// arguments.
        	tip = String.format(tip, newVerName, newVerSummary);
        	showAlertDialog(this, tip);
        }
        else {
        	begin();
        }
    }
	/**
	 * OK opens UpdateActivity with the server URL and direct download on, and does not call begin.
	 * Cancel dismisses the dialog and continues with begin.
	 */
	protected void showAlertDialog(Context context, String msg) {
		final CustomDialog.Builder customBuilder = new CustomDialog.Builder(
				context);
		customBuilder.setMessage(msg);
		customBuilder.setTitle(R.string.title_alert);
		customBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(HomeActivity.this, UpdateActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("update_url", url);
						bundle.putBoolean("update_directDownLoad", true);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});

		customBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						begin();
					}
				});

		customBuilder.create().show();
	}
	private void initUI(){
        app.setHome(HomeActivity.this);
        initTab();
		// tabMap must exist before any checkTabByIndex call, including the calls made from begin
		// and from onStart.
		initTabIndex();
        
        	// Static handle to the live instance; onDestroy clears it.
        	HomeActivity.gHomeActivity = this;
        	// dispatchTouchEvent feeds every touch to this detector, so it must exist before the
        	// first touch arrives.
        	gestureDetector = new GestureDetector(new MyGestureDetector()); 
        	
            gestureListener = new View.OnTouchListener() {  
                public boolean onTouch(View v, MotionEvent event)  
                {  
                    return gestureDetector.onTouchEvent(event);  
                }  
            };

        // Push starts at creation only when the stored logined flag is true.
        boolean logined = Share.getBooleanByKey(getApplicationContext(), "logined");  
        if (logined){
        	startPush();
        }
	}
	public void startPush(){
		Helper.startPush(this);
	}
    /**
     * Called after the version check ends without an update; passing false lets the remembered
     * first screen apply.
     */
    private void begin() {
	    Boolean fromOnStart = false;
	    showFirstScreen(fromOnStart);
    }
    @Override  
    public void onStart() {
        super.onStart();
	    // Passing true means that on start only a push bundle can pick the tab; the remembered
	    // screen waits for begin.
	    Boolean fromOnStart = true;
        showFirstScreen(fromOnStart);
    }
    
    @Override  
    protected void onNewIntent(Intent intent)  
    {  
       // Makes getIntent return the newest intent when this instance is reused rather than
       // recreated.
       setIntent(intent);  
    } 
    
    @Override
    protected void onDestroy() {
        // Clears the static handle only if it still points at this instance, so a newer
        // HomeActivity keeps its reference.
        if (gHomeActivity == this) {
            gHomeActivity = null;
        }
        super.onDestroy();
    }

    private void initTab()
    {
        mRadioGroup = (RadioGroup) findViewById(R.id.main_tab);     
        mRadioGroup.setOnCheckedChangeListener(this);
        mRadioGroup.setOnClickListener(this);
        
        mTabHost = getTabHost();
         
        Drawable icon = getResources().getDrawable(R.drawable.arrow2); 
        Intent tmpIntent = new Intent(this, MainActivity.class);
        // Tabs are added in the order search, my, student, more. These positions are the indices 0
        // to 3 that tabMap, onCheckedChanged and the swipe code use.
        mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_SEARCH).setIndicator("", icon).setContent(tmpIntent));
        
        
        icon = getResources().getDrawable(R.drawable.arrow2); 
        tmpIntent = new Intent(this, MyActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_MY).setIndicator("", icon).setContent(tmpIntent));
        
        icon = getResources().getDrawable(R.drawable.arrow2); 
        tmpIntent = new Intent(this, StudentListActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_STUDENT).setIndicator("", icon).setContent(tmpIntent));
        
        icon = getResources().getDrawable(R.drawable.arrow2); 
        tmpIntent = new Intent(this, OtherActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_TAG_MORE).setIndicator("", icon).setContent(tmpIntent));
        
        maxTabIndex = mTabHost.getTabWidget().getTabCount();
    }
    
    /**
     * Fling limits in pixels and pixels per second: at least 120 of horizontal travel, at most 250
     * of vertical drift, and a horizontal speed above 200.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;  
    private static final int SWIPE_MAX_OFF_PATH = 250;  
    private static final int SWIPE_THRESHOLD_VELOCITY = 200; 

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener  
    {         
        @Override  
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)  
        {  
        	getTabHost();
            try{
                // A fling that drifts more than 250 px vertically is not treated as a tab swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)  
                    return false;  
                // right to left swipe  
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE  
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)  
                {  
                    Log.i("test", "right");  
                    // A right-to-left fling moves to the next tab and wraps from the last back to
                    // 0. For example, x going from 400 to 250 travels 150 > 120 and qualifies when
                    // faster than 200 px/s.
                    if(currentView == maxTabIndex - 1)
                    	currentView = 0;
                    else
                    	currentView ++;
                    // Checking the radio button fires onCheckedChanged, which switches the tab and
                    // sets currentView again.
                    checkTabByIndex(currentView);
                } // left to right swipe  
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE  
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)  
                {  
                    Log.i("test", "left");  
                    // A left-to-right fling steps back and wraps from 0 to the last tab.
                    if(currentView == 0)
                    	currentView = maxTabIndex - 1;
                    else
                    	currentView --;
                    checkTabByIndex(currentView);
                }   
            }  
            catch (Exception e)  
            {  // nothing  
            }  
              
            // Always returns false, so the fling is never reported as consumed and
            // dispatchTouchEvent does not cancel it; any exception thrown above is swallowed.
            return false;  
        }  
    }  

    /**
     * Picks the opening tab. A push bundle with fromPush true selects the student tab (2) for a
     * new student order or the my tab (1) for an appointment; other business types change nothing.
     * Without a push, the remembered screen applies only when called from begin, not from onStart.
     */
    private void showFirstScreen(Boolean fromOnStart)
    {
	    MyApplication app = (MyApplication)getApplication();
	    Bundle bundlePush = app.getBundle();
	    if (null != bundlePush){  // from push
		    app.doLog("setFirstScreen according to push");
		    boolean fromPush = bundlePush.getBoolean("fromPush");
		    if (true == fromPush){
			    app.doLog("true == fromPush");
			    // A missing businessType reads as 0.
			    int businessType = bundlePush.getInt("businessType", 0);
			    if (Define.PushBusinessType.NewStudentOrder.getCode() == businessType){
				    int radioIndex = 2;
				    checkTabByIndex(radioIndex);
			    }
			    else if (Define.PushBusinessType.Appointment.getCode() == businessType){
				    int radioIndex = 1;
				    checkTabByIndex(radioIndex);
			    }
		    }else{  // from menu
			    if (!fromOnStart){
				    setFirstScreenByRemember();
			    }
		    }
	    }else{ // from normal way
		    if (!fromOnStart){
			    setFirstScreenByRemember();
		    }
	    }
    }
    private void setFirstScreenByRemember(){
	    // Runs only while the application's tabSelected flag is unset, and sets it, so later begin
	    // calls leave the tab alone.
	    if (!app.isTabSelected()){
		    int radioIndex = 0;
		    SharedPreferences setting = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
		    // A firstscreenid of 1, the default 3 or any value other than 2 gives tab 0; only 2
		    // gives tab 2.
		    int itemCode = setting.getInt("firstscreenid",3);
		    mFirstScreenId = itemCode;
		    if (1==mFirstScreenId){
			    radioIndex = 0;
		    }
		    else if (2==mFirstScreenId){
			    radioIndex = 2;
		    }
		    app.setTabSelected(true);
		    checkTabByIndex(radioIndex);
	    }
    }
    private void initTabIndex(){
    		tabMap = new HashMap<String, Integer>();
    		tabMap.put("0", R.id.radio_button_search);   
    		tabMap.put("1", R.id.radio_button_my);
    		tabMap.put("2", R.id.radio_button_student);
    		tabMap.put("3", R.id.radio_button_more);
    }

    /**
     * An index outside 0 to 3 finds no map entry, and unboxing the null throws
     * NullPointerException. Checking the button triggers onCheckedChanged, which does the actual
     * tab switch.
     */
    public void checkTabByIndex(int tabIndex){
    		String s = String.valueOf(tabIndex);
    		int id = this.tabMap.get(s);
    		mRadioGroup.check(id);
    }
    
    /**
     * Checking the radio button as well fires onCheckedChanged, keeping currentView in step with
     * the shown tab.
     */
    public void setSearchTab(){
    	mTabHost.setCurrentTabByTag(this.TAB_TAG_SEARCH);
    	mRadioGroup.check(R.id.radio_button_search);              
    }
    
    public void setMyTab(){
    	mTabHost.setCurrentTabByTag(this.TAB_TAG_MY);
    	mRadioGroup.check(R.id.radio_button_my);                
    }
    
    public void setTeacherListTab(){
    }
    
    
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
    	mTabChanged = true;
    	// mPreView captures the tab shown before this switch. An unknown id leaves both the tab
    	// and currentView unchanged.
    	mPreView = mTabHost.getCurrentTab();
        switch (checkedId) {
        case R.id.radio_button_search:
            mTabHost.setCurrentTabByTag(this.TAB_TAG_SEARCH);
            currentView = 0;
            break;
        case R.id.radio_button_my:
            mTabHost.setCurrentTabByTag(this.TAB_TAG_MY);
            currentView = 1;
            break;
        case R.id.radio_button_student:
            mTabHost.setCurrentTabByTag(this.TAB_TAG_STUDENT);
            currentView = 2;
            break;
        case R.id.radio_button_more:
            mTabHost.setCurrentTabByTag(this.TAB_TAG_MORE);
            currentView = 3;
            break;
        }
    }

    @Override  
    public boolean dispatchTouchEvent(MotionEvent ev) {  
        // When the detector reports the event handled, the event becomes ACTION_CANCEL before
        // normal dispatch, so child views drop their gesture.
        if (gestureDetector.onTouchEvent(ev)) {  
            ev.setAction(MotionEvent.ACTION_CANCEL);  
        }  
  
        return super.dispatchTouchEvent(ev);  
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.radio_button_student == id){
			// A tap on the student button while that tab was already showing asks
			// StudentListActivity to handle a tap on its own tab.
			if (2 == mPreView){
				mTabHost.setCurrentTabByTag(this.TAB_TAG_STUDENT);
				Activity act = getCurrentActivity();
				if (act instanceof StudentListActivity){
					((StudentListActivity)act).clickSelfTab();
				}
			}
		}
		// Records the shown index for the next click.
		mPreView = currentView;
	}
}
