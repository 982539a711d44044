/*
 * Stand-in for the Umeng social SDK's com.umeng.socialize.sso.UMSsoHandler (not served; plain):
 * a share platform's handler. addToSocialSDK registers it in the SocializeConfig. This stand-in
 * reaches no platform, so no authorisation is ever running when authorizeCallBack is called.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {

	private final int requestCode;
	private String targetUrl;
	private String title;

	protected UMSsoHandler(int requestCode) {
		this.requestCode = requestCode;
	}

	/** The activity request code its authorisation would use. */
	public int getRequestCode() {
		return requestCode;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
