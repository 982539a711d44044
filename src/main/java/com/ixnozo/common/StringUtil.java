/*
 * Thin wrapper over TextUtils.isEmpty.
 */
package com.ixnozo.common;

import android.text.TextUtils;

public class StringUtil {

    /**
     * true for null and "".
     */
    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }
}
