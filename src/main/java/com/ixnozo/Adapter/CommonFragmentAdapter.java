/*
 * Supplies tabs and pages to an IndicatorViewPager from a list of maps given to
 * updateFragmentPage; each map's "ItemText" labels its tab and, with "ItemCode" and "ItemType",
 * decides its page. An "ItemCode" of "-1" builds a HomeFragment fed with the string from
 * setHomeData, and any other code builds a TeacherListFragment. setHomeData does not notify the
 * pager, so it has to be called before the home page is created for that page to receive it. Until
 * updateFragmentPage is called the count is zero.
 */
package com.ixnozo.Adapter;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixnozo.Activity.R;
import com.ixnozo.Fragment.BaseFragment;
import com.ixnozo.Fragment.HomeFragment;
import com.ixnozo.Fragment.TeacherListFragment;
import com.shizhefei.view.indicator.IndicatorViewPager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * viewPager的适配器
 */
public class CommonFragmentAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {
    /**
     * Home page content, handed only to a HomeFragment created after it is set and only when it is
     * non-empty.
     */
    private String mHomeData;
    private ArrayList<HashMap<String, Object>> tabItems;

    public CommonFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * 更新数据
     *
     * @param tabItems 修改后的数据
     */
    public void updateFragmentPage(ArrayList<HashMap<String, Object>> tabItems) {
        // The list is kept by reference, and notifyDataSetChanged makes the indicator and pager
        // query getCount again and rebuild their tabs and pages.
        this.tabItems = tabItems;
        notifyDataSetChanged();
    }

    /**
     * 设置首页内容
     *
     * @param mHomeData 首页内容
     */
    public void setHomeData(String mHomeData) {
        this.mHomeData = mHomeData;
    }

    @Override
    public int getCount() {
        return tabItems == null ? 0 : tabItems.size();
    }

    @Override
    public View getViewForTab(int position, View convertView, ViewGroup container) {
        if (convertView == null) {
            convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.tab_guide, container, false);
        }
        TextView textView = (TextView) convertView;
        textView.setText((String) tabItems.get(position).get("ItemText"));
        // Width is the measured text width times 1.3 plus 16 px; for example, a 100 px label gets
        // 146 px.
        textView.setWidth((int) (getTextWidth(textView) * 1.3F) + 16);
        return convertView;
    }

    private int getTextWidth(TextView textView) {
        if (textView == null) {
            return 0;
        }
        Rect bounds = new Rect();
        String text = textView.getText().toString();
        Paint paint = textView.getPaint();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // left plus width equals the right edge, so the width is measured from the drawing origin
        // and includes any gap before the first glyph.
        int width = bounds.left + bounds.width();
        return width;
    }

    @Override
    public Fragment getFragmentForPage(int position) {
        // An out-of-range position or a null entry yields no fragment instead of an exception.
        if (tabItems == null || tabItems.size() <= position || tabItems.get(position) == null)
            return null;
        String ItemCode = (String) tabItems.get(position).get("ItemCode");
        String ItemText = (String) tabItems.get(position).get("ItemText");
        // "ItemType" must hold an Integer, because it is unboxed to int here.
        int ItemType = (int) tabItems.get(position).get("ItemType");
        BaseFragment fragment;
        //首页
        if ("-1".equals(ItemCode)) {
            fragment = new HomeFragment();
            //获取首页数据
            if (!TextUtils.isEmpty(mHomeData)) {
                //更新Fragment数据
                ((HomeFragment) fragment).refreshData(mHomeData);
            }
        } else {
            fragment = TeacherListFragment.newInstance(ItemText, ItemCode, ItemType);
        }
        return fragment;
    }

}
