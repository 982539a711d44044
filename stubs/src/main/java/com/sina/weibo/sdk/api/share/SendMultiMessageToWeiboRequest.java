/*
 * Stand-in for the old Weibo share API's com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest
 * (not served): a share request; the message classes come from the served Weibo SDK.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {

	public String transaction;
	public WeiboMultiMessage multiMessage;

	public SendMultiMessageToWeiboRequest() {
	}
}
