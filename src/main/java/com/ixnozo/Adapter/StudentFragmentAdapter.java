/*
 * Feeds an IndicatorViewPager with tabs labelled by each map's "name" and builds a new
 * StudentFragmentItem for each page. Each page is configured from the map's "query", "needLogin",
 * "isWebview" and "urlNearbyStudent" values. Home data from setHomeData goes to the first tab's
 * fragment only the first time that fragment is built, and every later build gets null. When home
 * data is empty or unset, refreshData is not called, so the fragments get no configuration here.
 * setHomeData therefore has to come before the first page is created.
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
import com.ixnozo.Fragment.StudentFragmentItem;
import com.shizhefei.view.indicator.IndicatorViewPager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * viewPager的适配器
 */
public class StudentFragmentAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {
    private ArrayList<HashMap<String, Object>> tabItems;
    private onPageChangeListener listener;
    /**
     * Set once tab 0 has received the home data and never reset, not even by updateFragmentPage,
     * so the first tab of a replacement list does not receive it again.
     */
    private boolean mIsInitFirstTab;
    private String mHomeData;

    public StudentFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * 更新数据
     *
     * @param tabItems 修改后的数据
     */
    public void updateFragmentPage(ArrayList<HashMap<String, Object>> tabItems) {
        // The list is kept by reference, and notifyDataSetChanged makes the indicator rebuild its
        // tabs and pages from it.
        this.tabItems = tabItems;
        notifyDataSetChanged();
    }

    public void setListener(StudentFragmentAdapter.onPageChangeListener listener) {
        this.listener = listener;
    }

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
        textView.setText((String) tabItems.get(position).get("name"));
        // Width is the text width times 1.3 plus 16 px; for example, a 60 px label gets 94 px.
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
        // left plus width is the right edge of the text, measured from the drawing origin.
        int width = bounds.left + bounds.width();
        return width;
    }

    @Override
    public Fragment getFragmentForPage(int position) {
        if (tabItems == null || tabItems.size() <= position || tabItems.get(position) == null)
            return null;

        String name = (String) tabItems.get(position).get("name");
        String query = (String) tabItems.get(position).get("query");
        // "needLogin" and "isWebview" must hold Boolean values, because they are unboxed here.
        boolean needLogin = (boolean) tabItems.get(position).get("needLogin");
        boolean isWebview = (boolean) tabItems.get(position).get("isWebview");
        String urlNearbyStudent = (String) tabItems.get(position).get("urlNearbyStudent");
        StudentFragmentItem fragment = new StudentFragmentItem();

        if (!TextUtils.isEmpty(mHomeData)) {
            //首页数据只交给第一次创建的第一个tab
            if (position == 0 && !mIsInitFirstTab) {
                mIsInitFirstTab = true;
                fragment.refreshData(position, name, query, needLogin, mHomeData, isWebview, urlNearbyStudent);
            } else {
                //其它情况加载数据
                fragment.refreshData(position, name, query, needLogin, null, isWebview, urlNearbyStudent);
            }
        }
        return fragment;
    }


    /**
     * A callback that takes a page position.
     */
    interface onPageChangeListener {
        void onChanged(int position);
    }

}
