/*
 * Stand-in for com.shizhefei.view.indicator.ScrollIndicatorView (shizhefei/ViewPagerIndicator,
 * not served): a horizontally scrolling row of tabs made by the adapter; a tap on a tab selects
 * it, the selected tab is styled by the transition listener and underlined by the scroll bar.
 */
package com.shizhefei.view.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

public class ScrollIndicatorView extends HorizontalScrollView {

	interface OnTabClickListener {
		void onTabClick(int position);
	}

	private final TabLayout tabLayout;
	private OnTransitionTextListener transitionListener;
	private ColorBar scrollBar;
	private OnTabClickListener tabClickListener;
	private int currentItem;

	public ScrollIndicatorView(Context context) {
		this(context, null);
	}

	public ScrollIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabLayout = new TabLayout(context);
		addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnTransitionListener(OnTransitionTextListener listener) {
		transitionListener = listener;
		updateTabs();
	}

	public void setScrollBar(ColorBar bar) {
		scrollBar = bar;
		tabLayout.invalidate();
	}

	void setOnTabClickListener(OnTabClickListener listener) {
		tabClickListener = listener;
	}

	/** Replaces the tabs with the adapter's. */
	void setTabs(IndicatorViewPager.IndicatorFragmentPagerAdapter adapter) {
		tabLayout.removeAllViews();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View tab = adapter.getViewForTab(i, null, tabLayout);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tabClickListener != null) {
						tabClickListener.onTabClick(position);
					}
				}
			});
			tabLayout.addView(tab);
		}
		updateTabs();
	}

	void setCurrentItem(int position) {
		currentItem = position;
		updateTabs();
		post(new Runnable() {
			@Override
			public void run() {
				View tab = tabLayout.getChildAt(currentItem);
				if (tab != null) {
					smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
				}
			}
		});
	}

	private void updateTabs() {
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			View tab = tabLayout.getChildAt(i);
			tab.setSelected(i == currentItem);
			if (transitionListener != null) {
				// Only 1 or 0 reaches the listener here, so the tab styling jumps once a page is
				// selected. The library also passes the fractions in between while a page is being
				// dragged.
				transitionListener.onTransition(tab, i, i == currentItem ? 1f : 0f);
			}
		}
		tabLayout.invalidate();
	}

	/** The row of tabs; draws the scroll bar under the selected one. */
	private class TabLayout extends LinearLayout {

		private final Paint paint = new Paint();

		TabLayout(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			View tab = getChildAt(currentItem);
			if (scrollBar != null && tab != null) {
				paint.setColor(scrollBar.getColor());
				int barHeight = scrollBar.getHeight(getHeight());
				// The bar is redrawn straight under the selected tab, whereas in the library it
				// slides between tabs as the pager scrolls.
				canvas.drawRect(tab.getLeft(), getHeight() - barHeight, tab.getRight(), getHeight(), paint);
			}
		}
	}
}
