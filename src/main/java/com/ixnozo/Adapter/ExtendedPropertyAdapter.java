/*
 * Shows the name of each ExtendedPropertyItemBean in the public mList array as one TextView row.
 * mList has to be assigned before the list asks for its count. Rows are inflated once and then
 * reused through a ViewHolder kept in the view's tag.
 */
package com.ixnozo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnozo.Activity.R;
import com.ixnozo.entity.ExtendedPropertyItemBean;

public class ExtendedPropertyAdapter extends BaseAdapter
{
	Context mContext ;

    /**
     * Callers assign this array directly, and nothing here calls notifyDataSetChanged, so callers
     * do that after they replace it.
     */
    public ExtendedPropertyItemBean[] mList;

	private LayoutInflater mInflater;

	public ExtendedPropertyAdapter(Context context)
	{
		mInflater = LayoutInflater.from(context);
		this.mContext = context;
	}

	@Override
	public int getCount()
	{
		return mList.length;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself, not the bean at that position.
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
		ViewHolder holder = null;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.extendedpropertyiteminsellerlist,
					null);
			holder.itemname = (TextView) convertView.findViewById(R.id.ItemText);
			// Storing the holder in the tag lets a recycled row skip the findViewById lookup.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

        holder.itemname.setText(mList[position].name);
		return convertView;
	}

	public final class ViewHolder
	{
		public TextView itemname;
	}
}
