/*
 * Works out which distribution channel the build came from, reading it once from the APP_CHANNEL
 * manifest meta-data, and turns it into a market code. MarketId is computed when the class loads.
 * The application context must already be set by then, or the channel falls back to "dev".
 */
package com.ixnozo.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ixnozo.Activity.MyApplication;

public class Market {

	public static String app_channel;
	public static int MarketId = getAppChannelCode();

	private static int getAppChannelCode() {
		int code = Define.EnumMarketType.Dev.getCode();
		// Unknown names fall to the Dev default. So does the "dev" fallback, which matches no case
		// because the comparison is case-sensitive.
		switch (getAppChannel()) {
			case "XiaoMi":
				code = Define.EnumMarketType.XiaoMi.getCode();
				break;
			case "ThreeSixZero":
				code = Define.EnumMarketType.ThreeSixZero.getCode();
				break;
			case "Baidu":
				code = Define.EnumMarketType.Baidu.getCode();
				break;
			case "Tencent":
				code = Define.EnumMarketType.Tencent.getCode();
				break;
			case "Oppo":
				code = Define.EnumMarketType.Oppo.getCode();
				break;
			case "Vivo":
				code = Define.EnumMarketType.Vivo.getCode();
				break;
			case "HuaWei":
				code = Define.EnumMarketType.HuaWei.getCode();
				break;
			case "OfficalSite":
				code = Define.EnumMarketType.OfficalSite.getCode();
				break;
			case "Google":
				code = Define.EnumMarketType.Google.getCode();
				break;
			case "Dev":
				break;

		}

		return code;
	}

	public static String getAppChannel() {
		// The lookup runs only while no channel is cached, so the first non-empty result is kept
		// for the life of the process.
		if (TextUtils.isEmpty(Market.app_channel)) {
			Market.app_channel = Market.getAppMetaData(MyApplication.mContext, "APP_CHANNEL");
		}
		if (TextUtils.isEmpty(Market.app_channel)) {
			Market.app_channel = "dev";
		}
		return Market.app_channel;
	}

	public static String getAppMetaData(Context ctx, String key) {
		if (ctx == null || TextUtils.isEmpty(key)) {
			return null;
		}
		String resultData = null;
		// Any failure, such as a package lookup error, is swallowed and yields null.
		try {
			PackageManager packageManager = ctx.getPackageManager();
			if (packageManager != null) {
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
				if (applicationInfo != null) {
					if (applicationInfo.metaData != null) {
						resultData = applicationInfo.metaData.getString(key);
					}
				}

			}
		} catch (Exception e) {

		}

		return resultData;
	}
}
