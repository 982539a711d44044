/*
 * Shows subject categories from the public subjectCategoryList, where each map gives an "ItemText"
 * label and a "urlIcon" image address that Picasso loads into the row. The list must be assigned
 * before the list view asks for its count. Rows are reused through ViewHolderPopularTeacher kept
 * in the view's tag.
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class SubjectCategoryAdapter extends BaseAdapter
{
	Context mContext ;
	/**
	 * Callers assign this list directly, and it is read by reference on each getView.
	 */
	public ArrayList<HashMap<String, Object>> subjectCategoryList;
	private LayoutInflater mInflater;

	public SubjectCategoryAdapter(Context context)
	{
		mInflater = LayoutInflater.from(context);
		this.mContext = context;
	}

	@Override
	public int getCount()
	{
		return subjectCategoryList.size();
	}

	@Override
	public Object getItem(int position)
	{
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
		ViewHolderPopularTeacher holder = null;
		if (convertView == null)
		{
			holder = new ViewHolderPopularTeacher();
			convertView = mInflater.inflate(R.layout.subjectcategoryitem, null);
			holder.itemname = (TextView) convertView.findViewById(R.id.ItemText);
			holder.photo = (ImageView) convertView.findViewById(R.id.ItemImage);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolderPopularTeacher) convertView.getTag();
		}
		holder.itemname.setText((String) subjectCategoryList.get(position).get("ItemText"));
		String uri = (String) subjectCategoryList.get(position).get("urlIcon");
		// "urlIcon" must be a non-null String; when it is empty, the bundled drawable is shown
		// instead of a download.
		if (uri.equals(""))
		{
			// Cancelling the pending load for this reused ImageView keeps an image requested for
			// an earlier row from arriving later and replacing the fallback drawable.
			Picasso.with(mContext).cancelRequest(holder.photo);
			holder.photo.setImageResource(R.drawable.subject_category_1);
		}
		else
		{
			// Picasso replaces any earlier request on the same ImageView, so a reused row ends up
			// with this row's icon.
			Picasso.with(mContext).load(uri).into(holder.photo);
		}
		return convertView;
	}

	public final class ViewHolderPopularTeacher
	{
		public TextView itemname;
		public ImageView photo;
	}
}
