/*
 * Stand-in for the Umeng social SDK's com.umeng.socialize.bean.SocializeConfig (not served; plain):
 * the shared share settings: removed platforms, the SSO handlers added, the mail subject.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public class SocializeConfig {

	private static final SocializeConfig INSTANCE = new SocializeConfig();

	private final EnumSet<SHARE_MEDIA> removedPlatforms = EnumSet.noneOf(SHARE_MEDIA.class);
	private final List<UMSsoHandler> ssoHandlers = new ArrayList<UMSsoHandler>();
	private String mailSubject;

	private SocializeConfig() {
	}

	public static SocializeConfig getSocializeConfig() {
		return INSTANCE;
	}

	public void removePlatform(SHARE_MEDIA... platforms) {
		removedPlatforms.addAll(Arrays.asList(platforms));
	}

	public void setSsoHandler(UMSsoHandler handler) {
		ssoHandlers.remove(handler);
		ssoHandlers.add(handler);
	}

	public void setMailSubject(String subject) {
		mailSubject = subject;
	}

	/** The handler whose authorisation uses this activity request code, or null. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		for (UMSsoHandler handler : ssoHandlers) {
			if (handler.getRequestCode() == requestCode) {
				return handler;
			}
		}
		return null;
	}
}
