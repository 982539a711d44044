/*
 * Stand-in for the Umeng social SDK's com.umeng.socialize.controller.UMServiceFactory
 * (not served; plain).
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService(descriptor);
	}
}
