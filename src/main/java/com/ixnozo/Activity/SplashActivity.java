/*
 * Runs SignCheck with a fixed key string on launch; if the check fails, only a toast is shown and
 * no layout is set. Otherwise it waits until the photo view is posted, then shows the agreement
 * popup unless the "agreement" preference is already true. Accepting saves that flag, initialises
 * the SDK, prints the launch URI and calls doNext; declining kills the process; any dismissal
 * finishes the activity. doNext either opens MainActivity at once when the app is marked running,
 * or sets running and sends SPLASH_DONE after 100 ms so mHandler opens MainActivity and finishes.
 */
package com.ixnozo.Activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnozo.common.Helper;
import com.ixnozo.common.Share;
import com.ixnozo.common.SignCheck;

public class SplashActivity extends FragmentActivityBase {
	public MyApplication app;
    public static final int SPLASH_DONE = 1;
    /**
     * Handles only SPLASH_DONE; the message comes from the splashhandler posted by doNext.
     */
    private Handler mHandler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
              if(msg.what == SPLASH_DONE) {
            	   Log.v(COMMON_TAG,"handleMessage before jumpToHome");
                   jumpToHome();
                   Log.v(COMMON_TAG,"handleMessage after jumpToHome");
                   finish();
                   Log.v(COMMON_TAG,"handleMessage SplashActivity.this.finish();");
                   app.doLog("SplashActivity.this.finish");
              }
         }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Assigned before the sign check so that onStart can log through app even when the check
    	// fails.
    	app = MyApplication.getInstance();
    	boolean isSignSucc = checkSign();
    	//只有在签名校验通过后才能继续工作
    	if (isSignSucc) {
	        // Remove title bar
	      requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.splash);
	        showPopWindow();
    	}

    }
    
    //用来检测签名是否正确
    private boolean checkSign(){
    	String key = "D5:90:E6:39:9A:A1:DF:A7:26:26:58:12:7F:BF:E5:BB:94:EA:9B:8A";
    	boolean ret = true;
    	SignCheck check = new SignCheck(this,key);
    	// Whether the app continues depends only on check(); on failure the user sees the
    	// official-version message.
    	if(!check.check()){
    		ret = false;
    		Toast.makeText(this, getString(R.string.pleasedownloadofficialversion), Toast.LENGTH_LONG).show();
    	}
    	return ret;
    }
    
    private void showPopWindow() {
        // 获取需要在其中安装的视图
        View v =  findViewById(R.id.photo);
        // Posting to the view's queue delays the popup until the view is attached, because
        // showAtLocation needs a window to anchor to.
        v.post(new Runnable() {
			
			@Override
			public void run() {
				createAgreementWindow();
			}
		});
    }
    
    private void doNext(){
    	 
         MyApplication app = MyApplication.getInstance();
         
         // If the app is already marked running, the splash skips the delay and goes straight to
         // MainActivity.
         if(app.isRunning()){
              app.doLog("SplashActivity app running");
              Log.v(COMMON_TAG,"before jumpToHome");
              jumpToHome();
              Log.v(COMMON_TAG,"after jumpToHome");
              this.finish();
              Log.v(COMMON_TAG,"after jumpToHome and after finish this");
              return;
         }
         
         app.doLog("SplashActivity app NOT running");
         // Set before the delayed post, so a second splash started within the 100 ms takes the
         // direct path above.
         app.running = true;
         
         new Handler().postDelayed(new splashhandler(), 100);
    }
    @Override
	public void onStart(){
		super.onStart();
		app.doLog("splashactivity onStart");
	}
    
    class splashhandler implements Runnable{    

        public void run(){         
             // Sends SPLASH_DONE back through mHandler, so jumpToHome and finish run on the main
             // thread.
             mHandler.obtainMessage(SPLASH_DONE).sendToTarget();
       }

   }

   private void jumpToHome(){
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        SplashActivity.this.startActivity(intent);
        Bundle bundle = MyApplication.getInstance().getBundle();
        if(bundle != null){
          	bundle.getBoolean("fromPush");
        }
   }
	
	/**
	 * 该方法告诉你如何通过URL获取数据以及如何拿到数据
	 */
	protected void parseUri() {
		// Reads the launching intent's URI, with the "d" query parameter taken as the id, and
		// prints each part; it does nothing when there is no data URI.
		Intent intent = getIntent();
		String scheme = intent.getScheme();
		Uri uri = intent.getData();
		System.out.println("scheme:" + scheme);
		if (uri != null) {
			String host = uri.getHost();
			String dataString = intent.getDataString();
			String id = uri.getQueryParameter("d");
			String path = uri.getPath();
			String path1 = uri.getEncodedPath();
			String queryString = uri.getQuery();
			System.out.println("host:" + host);
			System.out.println("dataString:" + dataString);
			System.out.println("id:" + id);
			System.out.println("path:" + path);
			System.out.println("path1:" + path1);
			System.out.println("queryString:" + queryString);
		}
	}
	
    /**
     * 显示popwindow
     */
    public void createAgreementWindow() {
    	// A true value means the user has already accepted, so the popup is skipped and doNext
    	// runs directly.
    	boolean showWindow = Share.getBooleanByKey(getApplicationContext(),"agreement");
    	if(!showWindow) {
    		// 一个自定义的布局，作为显示的内容
    		View contentView = LayoutInflater.from(this).inflate(R.layout.agreement_popup, null);
    		
    		final PopupWindow pop =new PopupWindow(contentView,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    		
    		pop.setContentView(contentView);
    		
    		pop.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
    		pop.setOutsideTouchable(true);
    		pop.setFocusable(true);
    		pop.setTouchable(true);

    		pop.showAtLocation(getWindow().getDecorView(),Gravity.CENTER, 0, 0);
    		pop.setAnimationStyle(R.style.pop_anim);
    		//如果想让点击外部也关闭window就需要以下代码
		    pop.setTouchInterceptor(new View.OnTouchListener() {

		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            // ACTION_OUTSIDE closes the popup; returning false lets the popup handle every
		            // other touch as usual.
		            if(event.getAction()==MotionEvent.ACTION_OUTSIDE)
		            {
		                pop.dismiss();
		            }
		            return false;
		        }
		    });
		    // Every dismissal finishes the splash, so the OK handler must call doNext before
		    // dismiss to start MainActivity or queue SPLASH_DONE.
		    pop.setOnDismissListener(new PopupWindow.OnDismissListener()  
		    {  
		           public void onDismiss()   
		        {  
		            finish();
		          }   
		    } );  
		    
		    TextView contentLink = (TextView) contentView.findViewById(R.id.serviceagreement);
		    super.setHtmlLink(contentLink,getResources().getString(R.string.serviceagreement));
		    contentLink.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					viewServiceAgreement();
					
				}
		    });
		    
		    contentLink = (TextView) contentView.findViewById(R.id.privacyagreement);
		    super.setHtmlLink(contentLink,getResources().getString(R.string.privacyagreement));
		    contentLink.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					viewPrivacyAgreement();
					
				}
		    });
    		
    		//确定按钮
    		Button button = (Button) contentView.findViewById(R.id.ok);
    		button.setOnClickListener(new View.OnClickListener()    
    		{   
    		    public void onClick(View v)   
    		    {   
    		    	// The flag is saved first so the next launch skips the popup; the SDK starts
    		    	// only after consent.
    		    	Share.saveBooleanByKey(getApplicationContext(),"agreement",true);
    		    	MyApplication.getInstance().initSdk();
   		    		parseUri();
   		    		doNext();
   		    		pop.dismiss();  
    		}  
    		}); 
    		//不同意按钮
    		TextView cancel = (TextView) contentView.findViewById(R.id.cancel);
    		cancel.setOnClickListener(new View.OnClickListener()    
    		{   
    		    public void onClick(View v)   
    		    {   
    		    	pop.dismiss(); 
    		    	// Declining dismisses the popup and ends the whole process, not just this
    		    	// activity.
    		    	android.os.Process.killProcess(android.os.Process.myPid());
    		    }  
    		}); 
    		
    		
    	}else{
    		doNext();
    	}
    }
    
	private void viewServiceAgreement(){
		  Intent intent = new Intent(this,WebWrapperActivity.class);
	      // Opens the URL from Helper in WebWrapperActivity, with openInnerBrowser set and the
	      // agreement name as title; viewPrivacyAgreement does the same for the privacy text.
	      intent.putExtra("mUrl", Helper.getServiceAgreement(this));
	      intent.putExtra("openInnerBrowser", true);
	      intent.putExtra("title", getResources().getString(R.string.serviceagreement));
	      this.startActivity(intent);
	}
	
	private void viewPrivacyAgreement(){
		  Intent intent = new Intent(this,WebWrapperActivity.class);
	      intent.putExtra("mUrl", Helper.getPrivacyAgreement(this));
	      intent.putExtra("openInnerBrowser", true);
	      intent.putExtra("title", getResources().getString(R.string.privacyagreement));
	      this.startActivity(intent);
	}
    
}
