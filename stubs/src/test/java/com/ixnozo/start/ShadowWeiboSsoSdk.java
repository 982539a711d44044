package com.ixnozo.start;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the phone's native library of the served Weibo SDK (libsharewind.so, Android builds only), which its sign-on
 * part loads when first used and a JVM cannot load: this replaces only that loading, as Robolectric stands in for the
 * platform's own native code; the rest of the SDK runs as served. Registered for every run in robolectric.properties.
 */
@Implements(className = "com.weibo.ssosdk.WeiboSsoSdk", isInAndroidSdk = false)
public class ShadowWeiboSsoSdk {
	@Implementation
	protected static void __staticInitializer__() {
	}
}
