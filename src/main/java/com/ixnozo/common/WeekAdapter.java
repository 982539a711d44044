/*
 * Supplies seven fixed day labels at positions 0 through 6, each drawn as a centered 12sp
 * TextView.
 */
package com.ixnozo.common;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Weekday header above the tutoring-time grid, Monday first.
 */
public class WeekAdapter extends BaseAdapter {

    private static final String[] WEEK_DAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    private final Context mContext;

    public WeekAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return WEEK_DAYS.length;
    }

    @Override
    public Object getItem(int position) {
        return WEEK_DAYS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView day;
        // Only a recycled TextView is reused. A new view gets its gravity and size once, and the
        // text is set on every call, so a recycled view never keeps another day's label.
        if (convertView instanceof TextView) {
            day = (TextView) convertView;
        } else {
            day = new TextView(mContext);
            day.setGravity(Gravity.CENTER);
            day.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        day.setText(WEEK_DAYS[position]);
        return day;
    }
}
