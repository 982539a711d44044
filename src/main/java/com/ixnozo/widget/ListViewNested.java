/*
 * ListView subclass with no behavior of its own; its three constructors pass straight through to
 * ListView.
 */
package com.ixnozo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewNested extends ListView {
    public ListViewNested(Context context) {
        super(context);
    }

    public ListViewNested(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewNested(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
