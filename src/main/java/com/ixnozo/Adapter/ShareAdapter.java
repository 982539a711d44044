/*
 * Builds rows for share targets, where each map holds an "ItemText" label and an "ItemImage"
 * drawable resource id. Rows are inflated once and reused through a ShaveViewHolder kept in the
 * tag. The list is held by reference, so after changing it the caller has to notify the adapter.
 */
package com.ixnozo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnozo.Activity.R;

import java.util.List;
import java.util.Map;

public class ShareAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;

	/**
	 * getCount reads the size directly, so this list must be non-null, and each "ItemImage" must
	 * be an Integer because it is unboxed to int.
	 */
	private List<Map<String, Object>> mShareData;

	public ShareAdapter(Context context, List<Map<String, Object>> mDta)
	{
		mInflater = LayoutInflater.from(context);
		this.mShareData = mDta;
	}

	@Override
	public int getCount()
	{
		return mShareData.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position, not the map at that position.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ShaveViewHolder holder = null;
		if (convertView == null)
		{
			holder = new ShaveViewHolder();
			convertView = mInflater.inflate(R.layout.shareitem, null);
			holder.itemname = (TextView) convertView.findViewById(R.id.ItemText);
			holder.icon = (ImageView) convertView.findViewById(R.id.ItemImage);
			// The holder is kept in the tag so that reused rows skip the two findViewById lookups.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ShaveViewHolder) convertView.getTag();
		}
		holder.itemname.setText((String) mShareData.get(position).get("ItemText"));
		// An id of 0 skips setImageResource and clears the ImageView, so a recycled row
		// shows no previous image.
		int imageID = (Integer) mShareData.get(position).get("ItemImage");
		if (imageID != 0)
		{
			holder.icon.setImageResource(imageID);
		}
		else
		{
			holder.icon.setImageDrawable(null);
		}
		return convertView;
	}

	/**
	 * Caches a row's icon and label views, filled once when the row is inflated.
	 */
	public final class ShaveViewHolder
	{
		public ImageView icon;
		public TextView itemname;
	}
}
