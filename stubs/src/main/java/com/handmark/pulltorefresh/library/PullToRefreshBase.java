/*
 * Stand-in for Android-PullToRefresh's com.handmark.pulltorefresh.library.PullToRefreshBase
 * (chrisbanes/Android-PullToRefresh, not served): a vertical layout holding the refreshable view,
 * a loading header above it and a loading footer below it.
 *
 * Pulling down at the top (or up at the end, in BOTH / PULL_FROM_END) past the header height and
 * releasing starts a refresh; setRefreshing(true) starts a pull-down refresh from code. A refresh
 * calls the refresh listener once and lasts until onRefreshComplete().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	/** The finger moves this many pixels for each pixel of pull. */
	private static final float FRICTION = 2.0f;
	/** How long demo() shows the pull header. */
	private static final int DEMO_DURATION = 600;

	private final T mRefreshableView;
	private final LoadingLayout mHeaderLayout;
	private final LoadingLayout mFooterLayout;
	private final int mTouchSlop;
	private final int mReleaseDistance;

	private Mode mMode = Mode.PULL_FROM_START;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private State mState = State.RESET;

	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private OnPullEventListener<T> mOnPullEventListener;

	private float mInitialX;
	private float mInitialY;
	private boolean mIsBeingDragged;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mReleaseDistance = Math.round(60 * context.getResources().getDisplayMetrics().density);

		mHeaderLayout = new LoadingLayout(context, Mode.PULL_FROM_START);
		mFooterLayout = new LoadingLayout(context, Mode.PULL_FROM_END);

		// The XML attributes go to the refreshable view as well (as in the real library), but it
		// keeps its own id and stays visible inside this layout.
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setVisibility(View.VISIBLE);

		addViewInternal(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		addViewInternal(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		placeHeaderLayout(mHeaderLayout);

		// The library's XML attribute ptrMode (res/values/attrs.xml): 1 pull from start, 2 from end, 3 both.
		for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
			if ("ptrMode".equals(attrs.getAttributeName(i))) {
				int mode = attrs.getAttributeIntValue(i, 1);
				setMode(mode == 3 ? Mode.BOTH : mode == 2 ? Mode.PULL_FROM_END : Mode.PULL_FROM_START);
			}
		}
	}

	/** Creates the view that scrolls the content. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the content is scrolled to its top, so a pull down may start. */
	protected abstract boolean isReadyForPullStart();

	/** True when the content is scrolled to its end, so a pull up may start. */
	protected abstract boolean isReadyForPullEnd();

	/** Puts the header above the refreshable view; the list variants put it into their header row. */
	void placeHeaderLayout(View header) {
		super.addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private void addViewInternal(View child, ViewGroup.LayoutParams params) {
		super.addView(child, -1, params);
	}

	/** Children given to this view (e.g. from XML) go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mRefreshableView instanceof ViewGroup) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
		}
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
		mCurrentMode = mode == Mode.BOTH ? Mode.PULL_FROM_START : mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public final void setOnPullEventListener(OnPullEventListener<T> listener) {
		mOnPullEventListener = listener;
	}

	/** Sets the texts of both the header and the footer. */
	public final ILoadingLayout getLoadingLayoutProxy() {
		return new ILoadingLayout() {
			@Override
			public void setLastUpdatedLabel(CharSequence label) {
				mHeaderLayout.setLastUpdatedLabel(label);
				mFooterLayout.setLastUpdatedLabel(label);
			}

			@Override
			public void setPullLabel(CharSequence pullLabel) {
				mHeaderLayout.setPullLabel(pullLabel);
				mFooterLayout.setPullLabel(pullLabel);
			}

			@Override
			public void setRefreshingLabel(CharSequence refreshingLabel) {
				mHeaderLayout.setRefreshingLabel(refreshingLabel);
				mFooterLayout.setRefreshingLabel(refreshingLabel);
			}
		};
	}

	final boolean isRefreshing() {
		return mState == State.REFRESHING || mState == State.MANUAL_REFRESHING;
	}

	/** Ends the refresh in progress (if any) and hides the header and footer. */
	public final void onRefreshComplete() {
		if (isRefreshing()) {
			setState(State.RESET);
		}
	}

	/**
	 * Starts a refresh from code, from the start (pull-down) unless the mode only allows the end,
	 * and calls the refresh listener. Does nothing while a refresh is in progress.
	 */
	public final void setRefreshing(boolean doScroll) {
		if (!isRefreshing()) {
			mCurrentMode = mMode.permitsPullFromStart() ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
			setState(State.MANUAL_REFRESHING);
		}
	}

	/** Briefly shows the pull header (or footer) as a hint; starts no refresh. */
	public final boolean demo() {
		if (mState != State.RESET) {
			return false;
		}
		final LoadingLayout layout;
		if (mMode.permitsPullFromStart() && isReadyForPullStart()) {
			layout = mHeaderLayout;
		} else if (mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
			layout = mFooterLayout;
		} else {
			return false;
		}
		layout.pullToRefresh();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mState == State.RESET) {
					layout.reset();
				}
			}
		}, DEMO_DURATION);
		return true;
	}

	/** Starts a refresh from the end, as a pull up past the last row does. */
	final void startPullUpRefresh() {
		if (!isRefreshing() && mMode.permitsPullFromEnd()) {
			mCurrentMode = Mode.PULL_FROM_END;
			setState(State.REFRESHING);
		}
	}

	private LoadingLayout currentLayout() {
		return mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout : mHeaderLayout;
	}

	private void setState(State state) {
		mState = state;
		switch (state) {
			case RESET:
				mHeaderLayout.reset();
				mFooterLayout.reset();
				break;
			case PULL_TO_REFRESH:
				currentLayout().pullToRefresh();
				break;
			case RELEASE_TO_REFRESH:
				currentLayout().releaseToRefresh();
				break;
			case REFRESHING:
			case MANUAL_REFRESHING:
				currentLayout().refreshing();
				break;
		}
		if (mOnPullEventListener != null) {
			mOnPullEventListener.onPullEvent(this, mState, mCurrentMode);
		}
		if (state == State.REFRESHING || state == State.MANUAL_REFRESHING) {
			callRefreshListener();
		}
	}

	private void callRefreshListener() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (mCurrentMode == Mode.PULL_FROM_END) {
				mOnRefreshListener2.onPullUpToRefresh(this);
			} else {
				mOnRefreshListener2.onPullDownToRefresh(this);
			}
		}
	}

	/** Starts a drag when the finger has moved far enough vertically at the top or the end. */
	private void checkForDragStart(MotionEvent event) {
		if (isRefreshing()) {
			return;
		}
		float dy = event.getY() - mInitialY;
		float dx = event.getX() - mInitialX;
		if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return;
		}
		if (dy > 0 && mMode.permitsPullFromStart() && isReadyForPullStart()) {
			mCurrentMode = Mode.PULL_FROM_START;
			mIsBeingDragged = true;
		} else if (dy < 0 && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
			mCurrentMode = Mode.PULL_FROM_END;
			mIsBeingDragged = true;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mInitialX = event.getX();
				mInitialY = event.getY();
				mIsBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged) {
					checkForDragStart(event);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mInitialX = event.getX();
				mInitialY = event.getY();
				mIsBeingDragged = false;
				return isReadyForPullStart() || isReadyForPullEnd();
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged) {
					checkForDragStart(event);
				}
				if (mIsBeingDragged) {
					float pulled = Math.abs(event.getY() - mInitialY) / FRICTION;
					State newState = pulled >= mReleaseDistance ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
					if (newState != mState) {
						setState(newState);
					}
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;
					if (mState == State.RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP) {
						setState(State.REFRESHING);
					} else if (mState == State.PULL_TO_REFRESH || mState == State.RELEASE_TO_REFRESH) {
						setState(State.RESET);
					}
					return true;
				}
				break;
		}
		return false;
	}
}
