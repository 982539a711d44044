package com.ixnozo.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

/**
 * Lays the city buttons out in rows, starting a new row when one is full.
 */
public class CitiesLayout extends FlexboxLayout {
    public CitiesLayout(Context context) {
        super(context);
        setFlexWrap(FlexWrap.WRAP);
    }

    public CitiesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlexWrap(FlexWrap.WRAP);
    }

    public CitiesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFlexWrap(FlexWrap.WRAP);
    }
}
