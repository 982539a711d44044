/*
 * Binds a list of maps, one per popular teacher, into rows that show the "shortTitle" text and a
 * thumbnail loaded with Picasso from "urlThumbnail". Callers must fill the public
 * popularTeacherList before the adapter is used, because getCount reads it directly, and rows are
 * recycled through a view holder stored in each view's tag.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class PopularTeacherAdapter extends BaseAdapter {

	public ArrayList<HashMap<String, Object>> popularTeacherList;
	private LayoutInflater mInflater;
	Context mContext;

	public PopularTeacherAdapter(Context context) { // 初始化
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public int getCount() {
		return popularTeacherList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public final class ViewHolderPopularTeacher {
		public TextView itemname;
		public ImageView photo;
	}

	public View getView(int position, View convertView, ViewGroup parent) { // 实现列表的显示
		ViewHolderPopularTeacher holder = null;
		// A new row is inflated only when no recycled view is offered; otherwise its cached holder
		// is reused.
		if (convertView == null) {
			holder = new ViewHolderPopularTeacher();
			convertView = mInflater.inflate(R.layout.popularteacheritem, null);
			holder.itemname = (TextView) convertView
					.findViewById(R.id.ItemText);
			holder.photo = (ImageView) convertView
					.findViewById(R.id.ItemImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderPopularTeacher) convertView.getTag();
		}

		holder.itemname.setText((String) popularTeacherList.get(position)
				.get("shortTitle")); // 设置名称
		String url = (String) popularTeacherList.get(position).get(
				"urlThumbnail"); // 获得图片的url
		// An empty URL cancels any Picasso load still pending for the recycled ImageView, so an
		// earlier row's image cannot land here after the default picture is set.
		if (url.equals("")) {
			Picasso.with(mContext).cancelRequest(holder.photo);
			holder.photo.setImageResource(R.drawable.defaultpicture_male);
		} else {
			Picasso.with(mContext).load(url).into(holder.photo);
		}
		return convertView;
	}

}
