/*
 * Stand-in for the Umeng social SDK's com.umeng.socialize.sso.UMQQSsoHandler (not served; plain):
 * the QQ share handler.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		super(5658);
	}
}
