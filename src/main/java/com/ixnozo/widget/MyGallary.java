/*
 * Gallery that intercepts a drag only when it is mainly horizontal and moves exactly one item per
 * fling, leaving vertical drags to its child views.
 */
package com.ixnozo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyGallary extends Gallery {

    private float gTouchStartX;
    private float gTouchStartY;

    public MyGallary(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs,defStyle);
    }

    public MyGallary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGallary(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                gTouchStartX = ev.getX();
                gTouchStartY = ev.getY();
                // The down event is also fed to the Gallery's own touch handling, because once a
                // later move is intercepted the Gallery receives only the moves and needs this
                // starting point.
                super.onTouchEvent(ev);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Example: moving 30 px sideways and 10 px down gives 20 < 30, so the gesture is
                // taken; at 30 sideways and 20 down it stays with the child.
                float dx = Math.abs(ev.getX() - gTouchStartX);
                float dy = Math.abs(ev.getY() - gTouchStartY);
                // 横向滑动时拦截
                if (dy * 2 < dx) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // A fling to the right steps back one item and a fling to the left steps forward one, in
        // place of the Gallery's momentum scroll.
        if (e2.getX() > e1.getX()) {
            this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        } else {
            this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        }
        return false;
    }

}
