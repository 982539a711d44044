/*
 * Pages over a fixed list of BaseFragment and takes each page title from getmFragmentTitle. A page
 * that leaves the pager's range is hidden instead of detached, and instantiateItem shows it again,
 * so each fragment stays attached with its views. Both steps go through the FragmentManager given
 * to the constructor, each in its own commit.
 */
package com.ixnozo.Adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixnozo.Fragment.BaseFragment;

import java.util.List;

public class MainVpAdapter extends FragmentPagerAdapter {
    private FragmentManager mFm;
    private List<BaseFragment> mainFragments;

    public MainVpAdapter(FragmentManager fm, List<BaseFragment> fragments) {
        super(fm);
        this.mFm = fm;
        this.mainFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mainFragments.get(position);
    }

    @Override
    public int getCount() {
        return mainFragments.size();
    }

    /**
     * 重新显示之前被隐藏的fragment
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass finds the fragment already added under this pager's tag, or adds the one
        // from getItem, and show reverses an earlier hide.
        BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
        mFm.beginTransaction().show(fragment).commit();
        return fragment;
    }

    /**
     * 另外还要重写destroyItem，避免页面滑动destroy当前fragment方法将fragment destroy掉
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The fragment is looked up by position in the list rather than taken from object, and the
        // superclass is not called, so the fragment is never detached.
        Fragment fragment = mainFragments.get(position);
        mFm.beginTransaction().hide(fragment).commit();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mainFragments.get(position).getmFragmentTitle();
    }
}
