/*
 * Shows the More tab: a list of seven fixed menu entries, each of which opens its own screen when
 * tapped. getData builds the entries in order, MyAdapter renders their text, and the click
 * listener maps each list position to a target activity. The order in getData and the switch cases
 * must therefore change together. Pressing back asks for exit confirmation through showAlertDialog
 * instead of leaving directly.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherActivity extends ActivityBase 
{
	/**
	 * 用来在listview中保存数据的item
	 * */
	private List<Map<String, Object>> mData;

	public static void main(String[] args)
	{
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.otherlist);
		setCustomTitle(R.string.tab_main_more);
		loadSetting();
		ListView list = (ListView) findViewById(R.id.otherlist);

		//获取数据 
		mData = getData();
		// mData must be set before the adapter is attached, since getCount reads mData.size().
		MyAdapter adapter = new MyAdapter(this);
		
		//设置ListView的条目
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Positions follow getData's order; a position of 7 or more opens nothing.
				switch (position)
				{
		        /*
		    	 * position == 0 查看记录
				 * position == 1 城市选择
				 * position == 2 设置
				 * position == 3 联系我们
				 * position == 4 查看更新
				 * position == 5 关于
				 * position == 6 意见反馈
		    	 * 
		    	 * */
					case 0:
						Intent intent3 = new Intent(OtherActivity.this, ReviewedListActivity.class);
				    	startActivity(intent3);
						break;
					case 1:
						Intent intent = new Intent(OtherActivity.this, CityListActivity.class);
				    	startActivity(intent);
						break;
					case 2:
						Intent intent2 = new Intent(OtherActivity.this, SettingActivity.class);
				    	startActivity(intent2);
						break;
					case 3:
						Intent intent1 = new Intent(OtherActivity.this, ContactUsActivity.class);
				    	startActivity(intent1);
						break;
					case 4:
						Intent intent4 = new Intent(OtherActivity.this, UpdateActivity.class);
				    	startActivity(intent4);
						break;
					case 5:
						Intent intent6 = new Intent(OtherActivity.this, AboutActivity.class);
				    	startActivity(intent6);
						break;
					case 6:
						Intent intent5 = new Intent(OtherActivity.this, FeedbackActivity.class);
				    	startActivity(intent5);
						break;
				}
			}
		}
		);
	}
	
	private void loadSetting()
	{
		
	}
	
	/**
	 * 
	 * 返回包含所有菜单条目数据的列表
	 * */
	private List<Map<String, Object>> getData() 
	{
		//条目的数据
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		
		//“浏览记录”条目数据
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.reviewedhistory);
		CharSequence str1 = this.getResources().getText(R.string.reviewed_history);
		map.put("ItemText", str1);
		list.add(map);
		
		//“城市选择”条目数据
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.selectcity);
		map.put("ItemText", getResources().getString(R.string.select_city));
		list.add(map);
		
		//“设置”条目数据
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.setting);
		map.put("ItemText", getResources().getString(R.string.setting));
		list.add(map);
		
		//“联系我们”条目数据
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.contactus);
		map.put("ItemText", getResources().getString(R.string.contactus_info));
		list.add(map);
		
		//“检查更新”条目数据
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.update);
		map.put("ItemText", getResources().getString(R.string.checkupdate));
		list.add(map);
		
		//“关于”条目数据
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.grid_about);
		map.put("ItemText", getResources().getString(R.string.about));
		list.add(map);
		
		//“意见反馈”条目数据
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.feedback);
		map.put("ItemText", getResources().getString(R.string.feedback));
		list.add(map);
		
		return list;
	}
	
	/**
	 * Caches the row's TextView on the recycled view, so getView skips findViewById when a row is
	 * reused.
	 */
	public final class ViewHolder 
	{
		public TextView itemname;
	}
	
	public class MyAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		public MyAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}
		public int getCount() 
		{
			return mData.size();
		}
		public Object getItem(int position) 
		{
			// Returns the position itself rather than the entry map.
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		/**
		 * Inflates a row only when no recycled view is given; otherwise it reuses the holder from
		 * the view's tag. Either way it then sets the entry's text.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.otherlistitem, null);
				holder.itemname = (TextView)convertView.findViewById(R.id.itemname);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.itemname.setText((String)mData.get(position).get("ItemText"));
			return convertView;
		}
	};

	@Override
	public void onClick(View v)
	{
		final int viewId = v.getId();

		// Only the back view is handled; other clicks do nothing.
		if(viewId == R.id.back)
		{
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Reacts only to the first back-key event, not to repeats from a held key, and passes flag
		// 1 with the confirm-exit text.
		if( (keyCode == KeyEvent.KEYCODE_BACK) 
			&& (event.getRepeatCount () == 0) 
			)
		{
			int flag=1;
			showAlertDialog(this, (String)this.getResources().getText(R.string.confirmexit),flag);
			return false;
		}
		return false;
	}

}
