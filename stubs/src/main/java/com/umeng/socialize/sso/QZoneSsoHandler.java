/*
 * Stand-in for the Umeng social SDK's com.umeng.socialize.sso.QZoneSsoHandler (not served; plain):
 * the QQ zone share handler.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {

	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
		super(5657);
	}
}
