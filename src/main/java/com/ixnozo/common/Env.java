/*
 * Reports whether the device runs API level 23 or lower.
 */
package com.ixnozo.common;

import android.os.Build;

public class Env {
    public static boolean isLowVersion(){
        return Build.VERSION.SDK_INT <= 23;
    }
}
