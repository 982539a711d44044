/*
 * ListView that measures itself tall enough to show every row, for use inside a parent that
 * scrolls.
 */
package com.ixnozo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListhViewAdjustHeight extends ListView {
    public ListhViewAdjustHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListhViewAdjustHeight(Context context) {
        super(context);
    }

    public ListhViewAdjustHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // A MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is a size
        // that fits; with AT_MOST the list grows to its full content height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
