/*
 * LinearLayout that acts as its own click listener and reports a caller-set index to an
 * OnHorizontalScrollViewItemClickListener when tapped, so items built in a loop can share one
 * listener.
 */
package com.ixnozo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MyLiLinearLayout extends LinearLayout implements View.OnClickListener{
	/**
	 * Set by the caller through setIndex and passed unchanged to the listener; it is 0 until set.
	 */
	private int index;
	
	public interface OnHorizontalScrollViewItemClickListener {
		void onHorizontalScrollViewItemClick(int position);
	}
	public OnHorizontalScrollViewItemClickListener onHorizontalScrollViewItemClickListener;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public MyLiLinearLayout(Context context) {
		super(context);
		// Each constructor registers the view as its own click handler; a later setOnClickListener
		// call replaces it and stops the index reports.
		MyLiLinearLayout.this.setOnClickListener(this);
	}
	public MyLiLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		MyLiLinearLayout.this.setOnClickListener(this);
	}
	public MyLiLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		MyLiLinearLayout.this.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// Without a listener the click is ignored.
		if (onHorizontalScrollViewItemClickListener != null) {
			int index = MyLiLinearLayout.this.getIndex();
			onHorizontalScrollViewItemClickListener.onHorizontalScrollViewItemClick(index);
		}
	}
	public void setOnHorizontalScrollViewItemClickListener(
			OnHorizontalScrollViewItemClickListener listener) {
		this.onHorizontalScrollViewItemClickListener = listener;
	}
}
