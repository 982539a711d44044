/*
 * Stand-in for the Umeng social SDK's com.umeng.socialize.sso.SmsHandler (not served; plain):
 * the SMS share handler.
 */
package com.umeng.socialize.sso;

public class SmsHandler extends UMSsoHandler {

	public SmsHandler() {
		super(5659);
	}
}
