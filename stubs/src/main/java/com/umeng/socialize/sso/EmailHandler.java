/*
 * Stand-in for the Umeng social SDK's com.umeng.socialize.sso.EmailHandler (not served; plain):
 * the e-mail share handler.
 */
package com.umeng.socialize.sso;

public class EmailHandler extends UMSsoHandler {

	public EmailHandler() {
		super(5660);
	}
}
