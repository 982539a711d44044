/*
 * Stand-in for the Umeng social SDK's com.umeng.socialize.weixin.controller.UMWXHandler
 * (not served; plain): the WeChat (or, with setToCircle(true), WeChat Moments) share handler.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

	private static final int REQUEST_CODE = 10086;

	private boolean toCircle;

	public UMWXHandler(Context context, String appId, String appSecret) {
		super(REQUEST_CODE);
	}

	public void setToCircle(boolean toCircle) {
		this.toCircle = toCircle;
	}
}
