/*
 * Stand-in for the Umeng social SDK's com.umeng.socialize.controller.UMSocialService
 * (not served; plain): holds the share content; no share panel or platform is reached.
 */
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {

	private final String descriptor;
	private String shareContent;
	private UMImage shareMedia;

	UMSocialService(String descriptor) {
		this.descriptor = descriptor;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareMedia(UMImage media) {
		shareMedia = media;
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}
}
