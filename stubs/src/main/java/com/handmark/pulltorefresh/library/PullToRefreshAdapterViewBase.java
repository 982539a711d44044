/*
 * Part of the Android-PullToRefresh stand-in (com.handmark.pulltorefresh.library.
 * PullToRefreshAdapterViewBase): the list variants. The list gets exactly one header row (it holds
 * the pull header), so list positions count from 1 for the first adapter row, as in the real library.
 * Scrolling to the last row and stopping there starts a pull-up refresh (BOTH / PULL_FROM_END).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class PullToRefreshAdapterViewBase<T extends ListView> extends PullToRefreshBase<T>
		implements AbsListView.OnScrollListener {

	private boolean mLastItemVisible;

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
		getRefreshableView().setOnScrollListener(this);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		getRefreshableView().setOnScrollListener(this);
	}

	@Override
	void placeHeaderLayout(View header) {
		FrameLayout frame = new FrameLayout(getContext());
		frame.addView(header, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		getRefreshableView().addHeaderView(frame, null, false);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		// Stopping at the last row starts a pull-up refresh here; the library only calls its
		// OnLastItemVisibleListener at that point.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mLastItemVisible) {
			startPullUpRefresh();
		}
	}

	@Override
	protected boolean isReadyForPullStart() {
		T list = getRefreshableView();
		if (list.getAdapter() == null || list.getAdapter().isEmpty()) {
			return true;
		}
		if (list.getFirstVisiblePosition() <= 1) {
			View first = list.getChildAt(0);
			return first != null && first.getTop() >= list.getPaddingTop();
		}
		return false;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		T list = getRefreshableView();
		if (list.getAdapter() == null || list.getAdapter().isEmpty()) {
			return true;
		}
		int lastVisible = list.getLastVisiblePosition();
		if (lastVisible >= list.getCount() - 1) {
			View last = list.getChildAt(lastVisible - list.getFirstVisiblePosition());
			return last != null && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
		}
		return false;
	}
}
