/*
 * Stand-in for Android-PullToRefresh's com.handmark.pulltorefresh.library.ILoadingLayout
 * (chrisbanes/Android-PullToRefresh, not served): the texts of the pull header and footer.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

	void setLastUpdatedLabel(CharSequence label);

	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);
}
