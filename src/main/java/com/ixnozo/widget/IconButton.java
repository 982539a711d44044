package com.ixnozo.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A button showing an icon beside its label (set with setCompoundDrawables).
 */
public class IconButton extends MyButton {

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
