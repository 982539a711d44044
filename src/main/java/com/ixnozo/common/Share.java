/*
 * Reads and writes single string, int and boolean values by key, committing each write
 * synchronously. Every call reopens the file and stores it in a static field, which clear() then
 * reuses.
 */
package com.ixnozo.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over one private preferences file, "com.ixnozo". Keys must be non-null: an
 * empty key is ignored, and a null one throws.
 */
public class Share {

    /**
     * Set by every save and get call. clear() works on this cached instance, so it throws if
     * nothing has been saved or read yet in the process.
     */
    private static SharedPreferences mShareConfig;

    public static void saveStringByKey(Context context, String key, String str_value) {
        // A null context makes the save a silent no-op.
        if (context != null) {
            if (key.length() <= 0) {
                return;
            }
        } else {
            return;
        }

        mShareConfig = context.getSharedPreferences("com.ixnozo", Context.MODE_PRIVATE);
        if (mShareConfig != null) {
            SharedPreferences.Editor ed = mShareConfig.edit();
            ed.putString(key, str_value);
            // commit writes to disk on the calling thread, and its success result is ignored.
            ed.commit();
        }
    }

    public static void saveIntByKey(Context context, String key, int int_value) {
        if (context != null) {
            if (key.length() <= 0) {
                return;
            }
        } else {
            return;
        }

        mShareConfig = context.getSharedPreferences("com.ixnozo", Context.MODE_PRIVATE);
        if (mShareConfig != null) {
            SharedPreferences.Editor ed = mShareConfig.edit();
            ed.putInt(key, int_value);
            ed.commit();
        }
    }

    public static void saveBooleanByKey(Context context, String key, boolean bool_value) {
        if (context != null) {
            if (key.length() <= 0) {
                return;
            }
        } else {
            return;
        }

        mShareConfig = context.getSharedPreferences("com.ixnozo", Context.MODE_PRIVATE);
        if (mShareConfig != null) {
            SharedPreferences.Editor ed = mShareConfig.edit();
            ed.putBoolean(key, bool_value);
            ed.commit();
        }
    }

    /**
     * Unlike the savers, this method does not check for a null context, so a null context throws.
     * An empty key returns null, while a missing value returns the empty string.
     */
    public static String getStringByKey(Context context, String key) {
        if (key.length() > 0) {
            mShareConfig = context.getSharedPreferences("com.ixnozo", Context.MODE_PRIVATE);
            if (mShareConfig != null) {
                return mShareConfig.getString(key, "");
            }
        } else {
            return null;
        }
        return null;
    }

    public static int getIntByKey(Context context, String key) {
        if (key.length() > 0) {
            mShareConfig = context.getSharedPreferences("com.ixnozo", Context.MODE_PRIVATE);
            if (mShareConfig != null) {
                // -1 also stands for a missing key, so a stored -1 cannot be told apart from no
                // value.
                return mShareConfig.getInt(key, -1);
            }
        } else {
            return -1;
        }
        return -1;
    }

    public static boolean getBooleanByKey(Context context, String key) {
        if (key.length() > 0) {
            mShareConfig = context.getSharedPreferences("com.ixnozo", Context.MODE_PRIVATE);
            if (mShareConfig != null) {
                // false is returned both for a missing key and for an empty key.
                return mShareConfig.getBoolean(key, false);
            }
        } else {
            return false;
        }
        return false;
    }

    public static void clear() {
        SharedPreferences.Editor ed = mShareConfig.edit();
        ed.clear();
        ed.commit();
    }

}
