/*
 * Shares a text string, passed in the launching intent's "shareContent" extra, to Weibo through
 * the Weibo share SDK, and records the outcome on the application object. onCreate registers the
 * app and sends one request that carries a text object. The Weibo client's reply comes back either
 * in onNewIntent or in the launch intent of a recreated activity. In both cases it reaches
 * onResponse, which stores a result description and closes the activity.
 */
package com.ixnozo.Activity.weiboapi;

import android.content.Intent;
import android.os.Bundle;

import com.ixnozo.Activity.FragmentActivityBase;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

public class WeiboEntryActivity extends FragmentActivityBase implements IWeiboHandler.Response  {

	/**
	 * Created and registered in onCreate before any request is sent or any reply is handled;
	 * onNewIntent relies on it being set already.
	 */
	private IWeiboShareAPI  mWeiboShareAPI = null;
	
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this , MyApplication.getInstance().getWeiboAppId() );
        mWeiboShareAPI.registerApp();     
       
        // When the activity is recreated from saved state, the launching intent may carry the
        // Weibo client's reply; if it does, it goes to onResponse and no new request is built.
        if (savedInstanceState != null) {
        	if (mWeiboShareAPI.handleWeiboResponse(getIntent(), this)) {
        		return;
        	}
        }  
        
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = getTextObj();            
        weiboMessage.textObject = textObject;              
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds is used as the request's transaction identifier.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        mWeiboShareAPI.sendRequest(this,request); 
    }
    
    /**
     * Copies the "shareContent" string extra into a new text object; if that key is missing, the
     * text is null.
     */
    private TextObject getTextObj() {
    	TextObject textObject = new TextObject();
    	Bundle bundle = getIntent().getExtras();  
    	String shareContent = bundle.getString("shareContent");  
    	textObject.text = (shareContent);       	
    	return textObject;
    }
    
   
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
        // 来接收微博客户端返回的数据；执行成功，返回 true，并调用
        // {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }
	/**
	 * Stores a localized string for success or cancel, and the SDK's own error message for
	 * failure. A null response, or any other code, stores nothing. The activity finishes in every
	 * case, so control returns to the screen that launched the share.
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
		if (baseResp != null) {
            // 0: success, 1: cancelled, 2: failed
            switch (baseResp.errCode) {
            	case 0:                	                    
            		MyApplication.getInstance().setShareResultDesc( getResources().getString( R.string.sharedsuccessfully) );
                break;
            case 1:
            	MyApplication.getInstance().setShareResultDesc( getResources().getString( R.string.sharecancelled) );
                break;
            case 2:
            	String msg = baseResp.errMsg;
            	MyApplication.getInstance().setShareResultDesc( msg );
                break;
            }
        }	
        this.finish();
	}
	
	
	
}
