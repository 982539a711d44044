package com.ixnozo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

/**
 * Lays the city buttons out in rows, starting a new row when one is full, each button padded and spaced apart from the next.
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

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        int gap = Math.round(4 * getResources().getDisplayMetrics().density);
        child.setPadding(3 * gap, gap, 3 * gap, gap);
        ((MarginLayoutParams) child.getLayoutParams()).setMargins(gap, gap, gap, gap);
    }
}
