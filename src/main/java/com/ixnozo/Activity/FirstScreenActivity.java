/*
 * Reads the saved firstscreenid into m_Selected, builds three fixed items and lists them through
 * MyAdapter, which highlights the item whose code matches. A tap writes that item's code and label
 * and closes the screen at once. The highlight is therefore drawn only from the value read in
 * onCreate and never changes while the screen is open.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnozo.common.Define;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the tab the home screen opens on. The pick is saved in "SETTINGInfos" as firstscreenid
 * (1 home tab, 2 student tab, 3 the tab shown last, as MainActivity and HomeActivity read it) and
 * firstscreenname (shown by SettingActivity).
 */
public class FirstScreenActivity extends FragmentActivityBase {
	MyAdapter adapter;
	private int m_Selected;
	private List<Map<String, Object>> mData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.firstscreen);
		super.initGesture();
		setCustomTitle(R.string.firstscreen);

		SharedPreferences preference = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
		// With nothing saved, 3 is used, so the "last viewed" item is highlighted.
		m_Selected = preference.getInt("firstscreenid", 3);

		mData = getData();
		adapter = new MyAdapter(this);

		ListView listView = (ListView) findViewById(R.id.firstscreenlist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// The map stores the code as Object; makeItem boxed an int, so the Integer cast
				// holds.
				int itemcode = (Integer) mData.get(position).get("itemcode");
				String itemvalue = (String) mData.get(position).get("itemvalue");

				SharedPreferences preference = FirstScreenActivity.this
						.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
				// Two separate synchronous commits, both done before finish.
				preference.edit().putInt("firstscreenid", itemcode).commit();
				preference.edit().putString("firstscreenname", itemvalue).commit();

				// SettingActivity rereads the name when it resumes.
				FirstScreenActivity.this.finish();
			}
		});
	}

	/**
	 * List position equals the row's position in the ListView, which is how the click and the
	 * adapter find the item.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(makeItem(1, getResources().getString(R.string.tab_main_home)));
		list.add(makeItem(2, getResources().getString(R.string.tab_main_student)));
		list.add(makeItem(3, "上次浏览的页面"));
		return list;
	}

	private Map<String, Object> makeItem(int itemcode, String itemvalue) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("itemcode", itemcode);
		map.put("itemvalue", itemvalue);
		return map;
	}

	public final class ViewHolder {
		public TextView itemname;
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
			// getItem returns the position, not the map; the click listener and getView read mData
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row keeps its holder in the tag, so findViewById runs once per row view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.positionitem, null);
				holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The text here and the background below are set on every call, because a recycled row
			// still shows its earlier item's label and colour.
			holder.itemname.setText((String) mData.get(position).get("itemvalue"));

			// Highlight the saved choice
			if (m_Selected == (Integer) mData.get(position).get("itemcode")) {
				convertView.setBackgroundColor(Define.SELECTED_ITEM_COLOR);
			} else {
				convertView.setBackgroundColor(Color.WHITE);
			}

			return convertView;
		}
	}
}
