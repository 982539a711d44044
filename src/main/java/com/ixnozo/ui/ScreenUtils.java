package com.ixnozo.ui;

import android.widget.Toast;

import com.ixnozo.Activity.MyApplication;

public class ScreenUtils {

    /**
     * A short toast on the application context, so it needs no screen.
     */
    public static void showDefaultToast(String text) {
        Toast.makeText(MyApplication.mContext, text, Toast.LENGTH_SHORT).show();
    }
}
