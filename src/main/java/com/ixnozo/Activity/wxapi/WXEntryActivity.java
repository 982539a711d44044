/*
 * Receives the WeChat app's replies to login and share requests this app sent earlier. onCreate
 * and onNewIntent both pass the incoming intent to IWXAPI.handleIntent, which calls onReq or
 * onResp. A successful login hands the auth code to setWeChatBindResult, while a successful share,
 * a cancel or a denial stores a message through setShareResultDesc. Every response ends the
 * activity.
 */
package com.ixnozo.Activity.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.ixnozo.Activity.FragmentActivityBase;
import com.ixnozo.Activity.MyApplication;
import com.ixnozo.Activity.R;
import com.ixnozo.common.Define;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信客户端回调activity示例
 */
public class WXEntryActivity extends FragmentActivityBase implements IWXAPIEventHandler {
    /**
     * Matched against resp.getType() inside onResp's ERR_OK branch.
     */
    private static final int RETURN_MSG_TYPE_LOGIN = 1; // 登录
    private static final int RETURN_MSG_TYPE_SHARE = 2; // 分享
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    
	private Button gotoBtn, regBtn, launchBtn, checkBtn;

	/**
	 * Read from the application singleton when the instance is constructed.
	 */
	private String appId = MyApplication.getInstance().getWeChatOpenAppId();
    private IWXAPI api;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	
    	this.setContentView(R.layout.about);

        // The third argument is the SDK's checkSignature flag.
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.handleIntent(getIntent(), this);
        
    }


    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest delivery.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    // 微信发送的请求将回调到onReq方法
    @Override
    public void onReq(BaseReq req) {
        // Both handlers are empty, so requests started from WeChat cause no action.
        switch (req.getType()) {
        case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
            goToGetMsg();		
            break;
        case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
            goToShowMsg((ShowMessageFromWX.Req) req);
            break;
        default:
            break;
        }
    }

    // 如果第三方程序向微信发送了sendReq的请求，那么onResp会被回调
    @Override
    public void onResp(BaseResp resp) {
        // The outer switch tests the error code; only ERR_OK looks at the response type.
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
        	// Declared in the switch's shared scope, so the later cases reuse this variable after
        	// assigning it.
        	String result = "";
        	
            switch (resp.getType()) {
            case RETURN_MSG_TYPE_LOGIN:
            	//这里先对code封装下，然后再走我们的逻辑,BaseActivity中的各个其它第三方登录注册的code都在这里设置
            	WXEntryActivity.super.setWeChatBindResult(((SendAuth.Resp) resp).code);
            	
                break;
                
            case RETURN_MSG_TYPE_SHARE:
                result = getResources().getString(R.string.sharedsuccessfully);
                
                MyApplication.getInstance().setShareResultDesc(result);
                break;

            default:
                break;
            }

            
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
        	// The cancel text depends on the action the app recorded: Login gives actioncancelled
        	// and any other action gives sharecancelled. The action is then reset to Nothing so a
        	// later cancel does not reuse it.
        	int action = MyApplication.getInstance().getThirdPartyAction();
        	
        	if (Define.ThirdPartyAction.Login.getCode() == action)
        		result = getResources().getString(R.string.actioncancelled);
        	else
        		result = getResources().getString(R.string.sharecancelled);
        	
        	MyApplication.getInstance().setThirdPartyAction(Define.ThirdPartyAction.Nothing.getCode());
        	MyApplication.getInstance().setShareResultDesc(result);
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
        	// A denial always reports the share-failure text, whatever the request was.
        	result = getResources().getString(R.string.failedtoshare);
            MyApplication.getInstance().setShareResultDesc(result);
            break;
        default:
            break;
        }
        
        // Runs after every response, including unhandled codes.
        finish();
    }

    private void goToGetMsg() {
    }
    
    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
    }
}
