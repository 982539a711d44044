/*
 * Draws an on/off switch as a rounded track with a white round knob, and keeps its state in
 * mSwitchStatus. A tap reaches performClick, which toggles the state only while the view is
 * enabled, redraws, and reports the new value to the listener. setSwitchStatus changes the state
 * and redraws without reporting it. onDraw reads the state and the enabled flag to pick the track
 * colour, the fade and the knob side.
 */
package com.ixnozo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch. A tap flips it and tells the listener; setSwitchStatus only sets it. A disabled
 * switch ignores taps.
 */
public class SwitchView extends View {

    public interface OnSwitchChangeListener {
        void onSwitchChanged(boolean open);
    }

    private static final int COLOR_ON = Color.parseColor("#4CD964");
    private static final int COLOR_OFF = Color.parseColor("#E5E5E5");

    private boolean mSwitchStatus;
    private OnSwitchChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SwitchView(Context context) {
        super(context);
        // Without this, touches are not turned into clicks, so a tap never reaches performClick.
        // Each constructor sets it.
        setClickable(true);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public boolean getSwitchStatus() {
        return mSwitchStatus;
    }

    public void setSwitchStatus(boolean status) {
        mSwitchStatus = status;
        invalidate();
    }

    public void setOnSwitchChangeListener(OnSwitchChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // super.performClick below runs whether or not the view is enabled, so a registered
        // OnClickListener still fires on a disabled switch.
        if (isEnabled()) {
            // The state flips before the listener is called, so both the callback and
            // getSwitchStatus see the new value.
            mSwitchStatus = !mSwitchStatus;
            invalidate();
            if (mListener != null) {
                mListener.onSwitchChanged(mSwitchStatus);
            }
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 51 by 31 dp, and resolveSize keeps that only as far as the parent's spec
        // allows. For example, at density 2 an unspecified spec gives 102 by 62 px.
        int width = resolveSize((int) (51 * density), widthMeasureSpec);
        int height = resolveSize((int) (31 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float radius = h / 2f;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mSwitchStatus ? COLOR_ON : COLOR_OFF);
        if (!isEnabled()) {
            // The knob's setColor further down replaces this alpha as well, so only the track is
            // faded.
            mPaint.setAlpha(128);
        }
        mRect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);

        // The knob is 6% of the height smaller than the track radius: with h = 62 it is 31 − 3.72
        // = 27.28.
        float knobRadius = radius - h * 0.06f;
        // With left 0, w 102 and radius 31, the knob centre is at 71 when on and at 31 when off.
        float cx = mSwitchStatus ? left + w - radius : left + radius;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, knobRadius, mPaint);
    }
}
