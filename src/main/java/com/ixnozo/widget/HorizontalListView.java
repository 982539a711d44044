/*
 * Builds one child view per adapter item whenever the adapter is set or its data changes, dropping
 * the old children and the scroll offset. onMeasure gives each child its natural width and a
 * height bounded by the view, and onLayout places the children side by side, shifted left by
 * mScrollX. The gesture detector turns drags into scrollByX, which clamps the offset to the
 * content width recorded at the last layout. It turns taps into item clicks by hit-testing the
 * children.
 */
package com.ixnozo.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of the adapter's items from left to right that scrolls sideways; a tap on an item goes
 * to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Pixels the row is shifted left; 0 shows the first item at the left edge.
     */
    private int mScrollX;
    /**
     * Total width of all children as of the last layout; scrolling is clamped against it.
     */
    private int mContentWidth;
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetViews();
        }

        @Override
        public void onInvalidated() {
            resetViews();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector receive the later scroll and
                // tap events.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, so the offset grows and the
                // content moves left.
                scrollByX((int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int x = (int) e.getX();
                int y = (int) e.getY();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()
                            && y >= child.getTop() && y < child.getBottom()) {
                        // The child index matches the adapter position because resetViews adds one
                        // child per item, in order.
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        resetViews();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void resetViews() {
        // Every child is rebuilt with a null convertView, so the cost grows with the item count.
        removeAllViewsInLayout();
        mScrollX = 0;
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A child may be at most as tall as the view, unless the parent sets no height limit.
        int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An unspecified width lets each child take its own natural width.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        // With an exact height the parent's value stands; otherwise the row is as tall as its
        // tallest child, and 0 when it is empty.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            setMeasuredDimension(getMeasuredWidth(), maxChildHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int x = -mScrollX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            child.layout(x, 0, x + width, child.getMeasuredHeight());
            x += width;
        }
        // x ends at the shifted right edge, so adding mScrollX back gives the unshifted total. For
        // example, widths 100 and 150 with mScrollX 40 leave x at 210, and the total is 250.
        mContentWidth = x + mScrollX;
    }

    private void scrollByX(int dx) {
        // Example: content 250 wide in a 200-wide view allows offsets 0 to 50, so a drag of 80
        // from 0 stops at 50.
        int max = Math.max(0, mContentWidth - getWidth());
        int newScroll = Math.max(0, Math.min(max, mScrollX + dx));
        if (newScroll != mScrollX) {
            mScrollX = newScroll;
            // Child positions are set only in onLayout, so a new layout pass is what moves them.
            requestLayout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }
}
