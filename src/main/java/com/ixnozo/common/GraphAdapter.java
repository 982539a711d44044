/*
 * Feeds a grid view from the single shared SetTutorTimeActivity.graphData; the adapter keeps no
 * cell state of its own, so every count, value and toggle reads or writes that shared object.
 * setData and reverseItem change it and then call notifyDataSetChanged so the grid redraws. Each
 * cell's label comes only from its row (position / COLUMN_COUNT), and its colours come from that
 * cell's marked flag.
 */
package com.ixnozo.common;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnozo.Activity.SetTutorTimeActivity;

/**
 * The tutoring-time grid of SetTutorTimeActivity: 3 rows (morning, afternoon, evening) by 7
 * weekday columns, shown row by row from SetTutorTimeActivity.graphData. A marked cell is drawn
 * filled; reverseItem toggles one.
 */
public class GraphAdapter extends BaseAdapter {

    /**
     * Indexed by position / COLUMN_COUNT, so these three labels cover positions 0 to 20 and no
     * more.
     */
    private static final String[] PERIODS = {"上午", "下午", "晚上"};
    private static final int COLUMN_COUNT = 7;
    private static final int MARKED_COLOR = Color.parseColor("#4CAF50");
    private static final int UNMARKED_COLOR = Color.parseColor("#EEEEEE");

    private final Context mContext;

    public GraphAdapter(Context context) {
        mContext = context;
    }

    /**
     * Loads the schedule string from the server into the grid; text that GraphData refuses
     * (or none) leaves the grid as it was.
     */
    public void setData(String data) {
        if (data != null) {
            SetTutorTimeActivity.graphData.setData(data);
        }
        // Runs even when data is null, so the grid still redraws from whatever graphData holds.
        notifyDataSetChanged();
    }

    public void reverseItem(int position) {
        GraphData graphData = SetTutorTimeActivity.graphData;
        // Reads the current flag and writes back its opposite, so calling this twice on one cell
        // restores it.
        graphData.setIsFree(position, !graphData.isFree(position));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return SetTutorTimeActivity.graphData.getDataSize();
    }

    @Override
    public Object getItem(int position) {
        return SetTutorTimeActivity.graphData.isFree(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell;
        // Only a TextView can be recycled; any other view, or none, gets a fresh cell with fixed
        // styling.
        if (convertView instanceof TextView) {
            cell = (TextView) convertView;
        } else {
            cell = new TextView(mContext);
            // Converts 40dp to pixels for the current screen density, giving every cell the same
            // height.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                    mContext.getResources().getDisplayMetrics());
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        boolean marked = SetTutorTimeActivity.graphData.isFree(position);
        // Example: position 9 gives 9 / 7 = 1, so the cell shows "下午"; the column (9 % 7 = 2) does
        // not affect the text.
        cell.setText(PERIODS[position / COLUMN_COUNT]);
        cell.setBackgroundColor(marked ? MARKED_COLOR : UNMARKED_COLOR);
        cell.setTextColor(marked ? Color.WHITE : Color.GRAY);
        return cell;
    }
}
