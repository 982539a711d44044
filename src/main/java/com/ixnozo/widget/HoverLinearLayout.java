/*
 * LinearLayout that stops its ancestors from intercepting touches, so gestures starting inside it
 * stay with its children.
 */
package com.ixnozo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class HoverLinearLayout extends LinearLayout {
    public HoverLinearLayout(Context context) {
        this(context, null);
    }

    public HoverLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HoverLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HoverLinearLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Requested on every event, including ACTION_DOWN, because a parent resets the disallow
        // request when a new gesture begins.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }
}
