package com.ixnozo.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Download progress dialog of the update screen (0-100); only back cancels it.
 */
public class CommonProgressDialog extends ProgressDialog {

    public CommonProgressDialog(Context context) {
        super(context);
        setMax(100);
        setCanceledOnTouchOutside(false);
    }
}
