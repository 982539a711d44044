/*
 * Part of the Android-PullToRefresh stand-in: the header (or footer) shown while pulling and
 * while refreshing, a main text and an optional "last updated" line.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Text only here; the library's loading layout also shows an image and a progress spinner.
 */
class LoadingLayout extends LinearLayout implements ILoadingLayout {

	private final TextView mText;
	private final TextView mSubText;

	private CharSequence mPullLabel;
	private CharSequence mReleaseLabel;
	private CharSequence mRefreshingLabel;
	private PullToRefreshBase.State mShownState = PullToRefreshBase.State.RESET;

	LoadingLayout(Context context, PullToRefreshBase.Mode mode) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);

		mText = new TextView(context);
		mText.setGravity(Gravity.CENTER);
		addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mSubText = new TextView(context);
		mSubText.setGravity(Gravity.CENTER);
		mSubText.setVisibility(View.GONE);
		addView(mSubText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		if (mode == PullToRefreshBase.Mode.PULL_FROM_END) {
			mPullLabel = "上拉加载更多";
			mReleaseLabel = "松开加载更多";
		} else {
			mPullLabel = "下拉刷新";
			mReleaseLabel = "松开刷新";
		}
		mRefreshingLabel = "正在加载...";
		setVisibility(View.GONE);
	}

	void reset() {
		show(PullToRefreshBase.State.RESET);
	}

	void pullToRefresh() {
		show(PullToRefreshBase.State.PULL_TO_REFRESH);
	}

	void releaseToRefresh() {
		show(PullToRefreshBase.State.RELEASE_TO_REFRESH);
	}

	void refreshing() {
		show(PullToRefreshBase.State.REFRESHING);
	}

	private void show(PullToRefreshBase.State state) {
		mShownState = state;
		switch (state) {
			case PULL_TO_REFRESH:
				mText.setText(mPullLabel);
				break;
			case RELEASE_TO_REFRESH:
				mText.setText(mReleaseLabel);
				break;
			case REFRESHING:
			case MANUAL_REFRESHING:
				mText.setText(mRefreshingLabel);
				break;
			default:
				break;
		}
		// Shown or hidden outright here; the library keeps the header offscreen and reveals it by
		// scrolling as the finger pulls.
		setVisibility(state == PullToRefreshBase.State.RESET ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		mSubText.setText(label);
		mSubText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		mPullLabel = pullLabel;
		if (mShownState == PullToRefreshBase.State.PULL_TO_REFRESH) {
			mText.setText(pullLabel);
		}
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
		if (mShownState == PullToRefreshBase.State.REFRESHING) {
			mText.setText(refreshingLabel);
		}
	}
}
