/*
 * Draws the 29 labels in equal-height rows and maps each touch's y position to the row under it,
 * telling the listener the row's key only when the row changes. dispatchTouchEvent sets the shared
 * choose index and showBackground flag and calls invalidate, and onDraw reads both to highlight
 * the chosen row and tint the bar while a finger is down.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical index bar of the city list. Touching or sliding over it reports the key under the
 * finger: "*" located city, "0" recent cities, "#" hot cities, then the letters A-Z.
 */
public class MyLetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	/**
	 * KEYS and LABELS run in parallel: row i draws LABELS[i] and reports KEYS[i], so both arrays
	 * must keep the same length and order.
	 */
	private static final String[] KEYS = { "*", "0", "#", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",
			"Z" };
	private static final String[] LABELS = { "定位", "最近", "热门", "A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
			"X", "Y", "Z" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/**
	 * Index of the highlighted row; -1 when no finger is down, so no row matches in onDraw.
	 */
	private int choose = -1;
	private boolean showBackground = false;
	private Paint paint = new Paint();

	public MyLetterListView(Context context) {
		super(context);
	}

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyLetterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showBackground) {
			canvas.drawColor(Color.parseColor("#40000000"));
		}
		int height = getHeight();
		int width = getWidth();
		// Before layout the view has no size, and there is nothing to draw.
		if (height <= 0 || width <= 0) {
			return;
		}
		float singleHeight = (float) height / KEYS.length;
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
				getResources().getDisplayMetrics());
		for (int i = 0; i < KEYS.length; i++) {
			paint.reset();
			paint.setAntiAlias(true);
			// Text is 11sp unless the rows are too short, in which case it is capped at 80% of the
			// row height so labels don't overlap; e.g. a 290 px bar has 10 px rows and text of at
			// most 8 px.
			paint.setTextSize(Math.min(textSize, singleHeight * 0.8f));
			paint.setColor(i == choose ? Color.parseColor("#1E88E5") : Color.parseColor("#666666"));
			paint.setFakeBoldText(i == choose);
			float x = width / 2f - paint.measureText(LABELS[i]) / 2f;
			// ascent is negative, so subtracting half of ascent+descent moves the baseline down
			// until the glyphs' middle sits on the row's centre.
			float y = singleHeight * i + singleHeight / 2f - (paint.ascent() + paint.descent()) / 2f;
			canvas.drawText(LABELS[i], x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldChoose = choose;
		// y as a fraction of the height, times 29; e.g. y=150 on a 290 px bar gives 15, which is
		// key "M". The clamp keeps a finger dragged above or below the view on the first or last
		// row.
		int c = (int) (y / getHeight() * KEYS.length);
		if (c < 0) {
			c = 0;
		} else if (c >= KEYS.length) {
			c = KEYS.length - 1;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			showBackground = true;
			// Fires only on a change of row, so sliding within one row reports once.
			if (oldChoose != c) {
				choose = c;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(KEYS[c]);
				}
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			showBackground = false;
			choose = -1;
			invalidate();
			break;
		}
		// Consuming every event keeps MOVE and UP coming to this view for the whole gesture.
		return true;
	}
}
