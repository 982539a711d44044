/*
 * Stand-in for com.shizhefei.view.indicator.IndicatorViewPager (shizhefei/ViewPagerIndicator,
 * not served): ties a ScrollIndicatorView to an androidx ViewPager. A tab tap selects its page and a
 * page change selects its tab. The pages are fragments made lazily by a FragmentPagerAdapter in
 * the given FragmentManager, so the shown page gets setUserVisibleHint(true) and the others false.
 */
package com.shizhefei.view.indicator;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class IndicatorViewPager {

	private final ScrollIndicatorView indicatorView;
	private final ViewPager viewPager;
	private IndicatorFragmentPagerAdapter adapter;

	public IndicatorViewPager(ScrollIndicatorView indicatorView, final ViewPager viewPager) {
		this.indicatorView = indicatorView;
		this.viewPager = viewPager;
		indicatorView.setOnTabClickListener(new ScrollIndicatorView.OnTabClickListener() {
			@Override
			public void onTabClick(int position) {
				viewPager.setCurrentItem(position);
			}
		});
		// Replaces the listener of an earlier IndicatorViewPager on the same pager.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				IndicatorViewPager.this.indicatorView.setCurrentItem(position);
			}
		});
	}

	public void setAdapter(IndicatorFragmentPagerAdapter adapter) {
		this.adapter = adapter;
		adapter.owner = this;
		viewPager.setAdapter(adapter.pagerAdapter);
		indicatorView.setTabs(adapter);
		indicatorView.setCurrentItem(viewPager.getCurrentItem());
	}

	private void onDataSetChanged() {
		adapter.pagerAdapter.notifyDataSetChanged();
		indicatorView.setTabs(adapter);
		indicatorView.setCurrentItem(viewPager.getCurrentItem());
	}

	public static abstract class IndicatorFragmentPagerAdapter {

		/** Tells pages of different adapters and data sets apart (see getItemId). */
		private static int lastGeneration;

		private final FragmentManager fragmentManager;
		private final PagerAdapterImpl pagerAdapter;
		private IndicatorViewPager owner;
		private int generation = ++lastGeneration;
		private Fragment currentFragment;

		public IndicatorFragmentPagerAdapter(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
			this.pagerAdapter = new PagerAdapterImpl(fragmentManager);
		}

		public abstract int getCount();

		public abstract View getViewForTab(int position, View convertView, ViewGroup container);

		public abstract Fragment getFragmentForPage(int position);

		/** Rebuilds the tabs and the pages (with new fragments) from the adapter. */
		public void notifyDataSetChanged() {
			generation = ++lastGeneration;
			if (owner != null) {
				owner.onDataSetChanged();
			} else {
				pagerAdapter.notifyDataSetChanged();
			}
		}

		/** The fragment of the page shown now. */
		public Fragment getCurrentFragment() {
			return currentFragment;
		}

		private class PagerAdapterImpl extends FragmentPagerAdapter {

			PagerAdapterImpl(FragmentManager fm) {
				super(fm);
			}

			@Override
			public Fragment getItem(int position) {
				return getFragmentForPage(position);
			}

			@Override
			public int getCount() {
				return IndicatorFragmentPagerAdapter.this.getCount();
			}

			/** Unique per adapter and data set, so a rebuild never reuses an older page's fragment. */
			@Override
			public long getItemId(int position) {
				return ((long) generation << 32) | position;
			}

			@Override
			public int getItemPosition(@NonNull Object object) {
				return PagerAdapter.POSITION_NONE;
			}

			@Override
			public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
				super.setPrimaryItem(container, position, object);
				currentFragment = (Fragment) object;
			}

			/** After the pager's update, removes the fragments of older adapters or data sets. */
			@Override
			public void finishUpdate(@NonNull ViewGroup container) {
				super.finishUpdate(container);
				String prefix = "android:switcher:" + container.getId() + ":";
				FragmentTransaction transaction = null;
				for (Fragment fragment : fragmentManager.getFragments()) {
					String tag = fragment == null ? null : fragment.getTag();
					if (tag == null || !tag.startsWith(prefix)) {
						continue;
					}
					long itemId;
					try {
						itemId = Long.parseLong(tag.substring(prefix.length()));
					} catch (NumberFormatException e) {
						continue;
					}
					if ((int) (itemId >>> 32) != generation) {
						if (transaction == null) {
							transaction = fragmentManager.beginTransaction();
						}
						transaction.remove(fragment);
						if (fragment == currentFragment) {
							currentFragment = null;
						}
					}
				}
				if (transaction != null) {
					transaction.commitNowAllowingStateLoss();
				}
			}
		}
	}
}
