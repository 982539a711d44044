/*
 * An EditText subclass that passes each of the three standard view constructors straight to
 * EditText, so it can be used in layouts or built in code.
 */
package com.ixnozo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The search box of the city list: a plain EditText.
 */
public class ExpandableEditText extends EditText {
    public ExpandableEditText(Context context) {
        super(context);
    }

    public ExpandableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
