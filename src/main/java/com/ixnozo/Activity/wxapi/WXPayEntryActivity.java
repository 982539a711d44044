/*
 * Receives WeChat Pay results and rebroadcasts them inside the app. Intents delivered at creation
 * or later through onNewIntent go to IWXAPI.handleIntent, which calls onResp. For a pay response,
 * the error code is broadcast under the WeChatPayResult action and the activity finishes; requests
 * from WeChat are ignored.
 */
package com.ixnozo.Activity.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.ixnozo.Activity.FragmentActivityBase;
import com.ixnozo.Activity.MyApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends FragmentActivityBase implements IWXAPIEventHandler{
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
	private IWXAPI api; 
	
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		api = WXAPIFactory.createWXAPI(this, MyApplication.getInstance().getWeChatOpenAppId());
		
        api.handleIntent(getIntent(), this);
	}

	//微信发送的请求将回调到onReq方法
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	//微信发送的reponse将回调到onResp方法
	@Override
	public void onResp(BaseResp resp) {

		// Responses of other types leave the activity open.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
		{
			Intent result = new Intent("WeChatPayResult");
			Bundle data = new Bundle();
			
			// Carries the SDK's raw errCode, such as BaseResp.ErrCode.ERR_OK on success, for
			// receivers to interpret.
			data.putInt("resultId", resp.errCode);
			result.putExtras(data);
			sendBroadcast(result);
			finish();
		}
	}
}
