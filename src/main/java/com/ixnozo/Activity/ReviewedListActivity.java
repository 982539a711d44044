/*
 * Rebuilds mData from DbHelper's reviewed-history cursor each time the screen resumes, one map per
 * row holding teacherCode, title and reviewDate. The inner adapter and the click handler both read
 * mData by list position, and the title shows the row count.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnozo.common.Helper;
import com.ixnozo.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Teachers viewed before, as TeacherDetailsActivity records them in DbHelper, newest first. A tap
 * opens the teacher again.
 */
public class ReviewedListActivity extends FragmentActivityBase {
	/**
	 * Shared by the adapter and the click handler; any change must be followed by
	 * notifyDataSetChanged so the list and the positions agree.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private MyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reviewedlist);
		super.initGesture();

		// Created in onCreate, before onResume's first loadHistory calls notifyDataSetChanged on
		// it.
		adapter = new MyAdapter(this);
		ListView listView = (ListView) findViewById(R.id.reviewedlist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String teacherCode = (String) mData.get(position).get("teacherCode");
				Intent detailIntent = new Intent(ReviewedListActivity.this, TeacherDetailsActivity.class);
				detailIntent.putExtra("teacherCode", teacherCode);
				startActivity(detailIntent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on each return, since viewing a teacher moves him to the top.
		loadHistory();
	}

	private void loadHistory() {
		// Cleared first, so each reload replaces the rows instead of appending to them.
		mData.clear();
		DbHelper db = new DbHelper(this);
		Cursor cursor = db.selectReviewedHistory();
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("teacherCode", Helper.checkStringNull(cursor.getString(cursor.getColumnIndex(DbHelper.FIELD_TEACHERCODE))));
			map.put("title", Helper.checkStringNull(cursor.getString(cursor.getColumnIndex(DbHelper.FIELD_TITLE))));
			map.put("reviewDate", Helper.checkStringNull(cursor.getString(cursor.getColumnIndex(DbHelper.FIELD_REVIEW_DATE))));
			mData.add(map);
		}
		// The cursor is closed before the database it came from.
		cursor.close();
		db.close();

		adapter.notifyDataSetChanged();
		// With 3 rows, the title reads the reviewed_history string followed by "(3)".
		setCustomTitle(String.format("%s(%d)", getResources().getString(R.string.reviewed_history), mData.size()));
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row is inflated and its three TextViews are cached in a ViewHolder tag only when
			// no recycled view is given; otherwise the cached holder is reused and only the texts
			// are set.
			if (convertView == null) {
				holder = new ViewHolder();
				// Uses the favoritelistitem layout, whose createdon view here shows reviewDate.
				convertView = mInflater.inflate(R.layout.favoritelistitem, null);
				holder.teacherCode = (TextView) convertView.findViewById(R.id.teachercode);
				holder.teacherName = (TextView) convertView.findViewById(R.id.teachername);
				holder.reviewDate = (TextView) convertView.findViewById(R.id.createdon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.teacherCode.setText((String) mData.get(position).get("teacherCode"));
			holder.teacherName.setText((String) mData.get(position).get("title"));
			holder.reviewDate.setText((String) mData.get(position).get("reviewDate"));

			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView teacherCode;
		public TextView teacherName;
		public TextView reviewDate;
	}
}
