/*
 * Wraps a title-less Dialog whose content is built in code: a horizontal card holding a 36dp
 * spinner and the message, on a white background with rounded corners. The window background is
 * made transparent, so only the card shows. Use it by constructing it, optionally calling
 * setOnCancelListener, then show and dismiss. The listener is read when a cancel happens, so it
 * may be set before or after show.
 */
package com.ixnozo.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Modal "working" indicator: a spinner and a message. Back cancels it and calls the listener;
 * touches outside do nothing.
 */
public class ProgressView {

    /**
     * The callback gets the ProgressView rather than the underlying Dialog.
     */
    public interface OnCancelListener {
        void onCancel(ProgressView progressView);
    }

    private final Dialog mDialog;
    private OnCancelListener mOnCancelListener;

    public ProgressView(Context context, int resId) {
        // resId must name a string resource.
        this(context, context.getString(resId));
    }

    public ProgressView(Context context, String message) {
        mDialog = new Dialog(context);
        // Android requires window features to be requested before setContentView, so this call has
        // to come first.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The same 16dp value is used for the card padding and for the gap between the spinner and
        // the text.
        int padding = dp(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(context, 6));
        layout.setBackground(background);

        ProgressBar progressBar = new ProgressBar(context);
        layout.addView(progressBar, new LinearLayout.LayoutParams(dp(context, 36), dp(context, 36)));

        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.DKGRAY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = padding;
        layout.addView(text, textParams);

        mDialog.setContentView(layout);
        // getWindow can return null, so the check avoids a crash before the transparent background
        // is applied.
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // dismiss() does not count as a cancel, so only Back reaches the listener below.
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // With no listener set, Back just closes the dialog.
                if (mOnCancelListener != null) {
                    mOnCancelListener.onCancel(ProgressView.this);
                }
            }
        });
    }

    public void setOnCancelListener(OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    public void show() {
        mDialog.show();
    }

    /**
     * Safe to call when it is not showing.
     */
    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private static int dp(Context context, int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel. Example: 6dp at density 2.625
        // gives 15.75 + 0.5 = 16.25, which becomes 16.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
