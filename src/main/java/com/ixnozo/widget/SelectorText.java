/*
 * TextView with an arrow on its right that points up and turns the text green when chosen, and
 * resets to black text with a down arrow when a new text is set through setSelectText.
 */
package com.ixnozo.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixnozo.Activity.R;

public class SelectorText extends TextView {
    /**
     * Both drawables are static, so every instance shares them and each new instance reloads and
     * replaces them for all.
     */
    private static Drawable triangleDown;
    private static Drawable triangleUp;
    private boolean isChoosed = false;

    public SelectorText(Context context) {
        super(context);
        triangleDown = context.getResources().getDrawable(R.drawable.triangle_down);
        triangleUp = context.getResources().getDrawable(R.drawable.triangle_up);
        // setCompoundDrawables uses the bounds already set on a drawable, so they are sized to the
        // drawable's minimum before the arrow is attached.
        triangleDown.setBounds(0, 0, triangleDown.getMinimumWidth(), triangleDown.getMinimumHeight());
        triangleUp.setBounds(0, 0, triangleUp.getMinimumWidth(), triangleUp.getMinimumHeight());
        setCompoundDrawables(null, null, triangleDown, null);
    }

    public SelectorText(Context context, AttributeSet attrs) {
        super(context, attrs);
        triangleDown = context.getResources().getDrawable(R.drawable.triangle_down);
        triangleUp = context.getResources().getDrawable(R.drawable.triangle_up);
        // This constructor gives both arrows square bounds taken from their minimum height.
        triangleDown.setBounds(0, 0, triangleDown.getMinimumHeight(), triangleDown.getMinimumHeight());
        triangleUp.setBounds(0, 0, triangleUp.getMinimumHeight(), triangleUp.getMinimumHeight());
        setCompoundDrawables(null, null, triangleDown, null);
    }

    public void setChoosed(boolean isChoosed) {
        this.isChoosed = isChoosed;
        if (isChoosed) {
            setTextColor(Color.parseColor("#5c9f14"));
            setCompoundDrawables(null, null, triangleUp, null);
        } else {
            // Deselecting only swaps the arrow back; the green text color stays until
            // setSelectText sets black.
            setCompoundDrawables(null, null, triangleDown, null);
        }
    }

    public boolean isChoosed() {
        return isChoosed;
    }

    public void setSelectText(String text) {
        // Applies a chosen value: black text, the down arrow and the not-chosen state.
        setTextColor(Color.BLACK);
        setText(text);
        setCompoundDrawables(null, null, triangleDown, null);
        isChoosed = false;
    }
}
