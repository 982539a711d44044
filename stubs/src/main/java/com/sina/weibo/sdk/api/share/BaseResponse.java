/*
 * Stand-in for the old Weibo share API's com.sina.weibo.sdk.api.share.BaseResponse (not served;
 * Weibo 11.x has no api.share package): a share result, errCode 0 ok / 1 cancelled / 2 failed.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

	public int errCode;
	public String errMsg;
	public String transaction;

	BaseResponse() {
	}
}
