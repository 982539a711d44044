/*
 * Posts the text from the shareContent extra to Weibo through the Weibo SDK, then closes once the
 * SDK reports an outcome. onCreate registers the app with an AuthInfo built from the constants
 * below. On the first launch in a process the share starts from onInitSuccess; on later launches
 * it starts straight from onCreate, because the static isInit is already true. The SDK's reply
 * comes back through onActivityResult to onComplete, onError or onCancel.
 */
package com.ixnozo.Activity.weiboapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixnozo.Activity.FragmentActivityBase;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

public class ShareActivity extends FragmentActivityBase
        implements View.OnClickListener, WbShareCallback {
    private static final String APP_KY = MyApplication.getInstance().getWeiboAppId();
    private static final String REDIRECT_URL = "http://www.sina.com";
    private static final String SCOPE =

            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog,invitation_write";

    private IWBAPI mWBAPI;
    /**
     * Static, so it outlives this activity and stays true for the rest of the process after the
     * first successful init.
     */
    private static boolean isInit = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        

        AuthInfo authInfo = new AuthInfo(this, APP_KY, REDIRECT_URL, SCOPE) ;
        mWBAPI = WBAPIFactory.createWBAPI(this);
        mWBAPI.registerApp(this, authInfo, new SdkListener() {
            @Override
            public void onInitSuccess() {
                // Sharing here only while isInit is still false means only the first
                // initialisation in the process shares from this callback.
                if (!isInit) {
                    doWeiboShare();
                    isInit = true;
                }
            }

            @Override
            public void onInitFailure(Exception e) {
            }
        });


        mWBAPI.setLoggerEnable(true);


        // Later launches share straight away, since the SDK has already reported a successful
        // init.
        if (isInit) {
            doWeiboShare();

        }

    }


    @Override
    public void onClick(View v) {
        doWeiboShare();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the returned intent to the SDK, which calls back one of this class's
        // WbShareCallback methods.
        mWBAPI.doResultIntent(data, this);
    }

    private void doWeiboShare() {
        WeiboMultiMessage message = new WeiboMultiMessage();

        TextObject textObject = new TextObject();

        textObject.text = getIntent().getExtras().getString("shareContent");

        message.textObject = textObject;
        mWBAPI.shareMessage(this, message, false);

    }


    @Override
    public void onComplete() {
        // The result text is left on MyApplication for another screen to read after this one
        // closes.
        MyApplication.getInstance().setShareResultDesc(getResources()
                .getString(R.string.sharedsuccessfully));
    	
    	finish();
    }

    @Override
    public void onError(UiError uiError) {
        
        MyApplication.getInstance().setShareResultDesc(getResources()
                .getString(R.string.failedtoshare));
    	
        finish();
    }

    @Override
    public void onCancel() {
    	// Cancelling leaves the stored share result unchanged, unlike success and error.
    	finish();
    }
    
    

}
