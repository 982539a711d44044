/*
 * Stand-in for the Umeng social SDK's com.umeng.socialize.sso.SinaSsoHandler (not served; plain):
 * the Sina Weibo share handler.
 */
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {

	public SinaSsoHandler() {
		super(5650);
	}
}
