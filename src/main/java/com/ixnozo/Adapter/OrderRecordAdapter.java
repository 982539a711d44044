/*
 * Pages over a fragment list supplied by the caller. destroyItem is left empty, so a page that
 * scrolls out of range stays attached in the fragment manager together with its views, and
 * scrolling back to it reuses the same instance.
 */
package com.ixnozo.Adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 订单记录的适配器
 */
public class OrderRecordAdapter extends FragmentPagerAdapter {
    /**
     * Held by reference, so the count and the pages follow any later change to the caller's list.
     */
    private List<Fragment> mOrderRecordFragments;

    public OrderRecordAdapter(FragmentManager fm, List<Fragment> fs) {
        super(fm);
        this.mOrderRecordFragments = fs;
    }

    @Override
    public Fragment getItem(int position) {
        return mOrderRecordFragments.get(position);
    }

    @Override
    public int getCount() {
        return mOrderRecordFragments.size();
    }

    //不销毁fragment
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
