/*
 * Fixed three-row adapter for a gender filter. The labels come from string resources, and the
 * codes "0", "1" and "2" sit at the same index in a parallel list. getItem returns the label,
 * while getView puts the matching code into the row's tag.
 */
package com.ixnozo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnozo.Activity.R;

import java.util.ArrayList;
import java.util.List;

public class TeacherGenderAdapter extends BaseAdapter {
	private Context context;
	private List<String> sexFilterList;
	private List<String> sexCodeList;

	public TeacherGenderAdapter(Context context) {

		this.context = context;

		// The two lists must be filled in the same order: the label at index i pairs with the code
		// at index i.
		sexFilterList = new ArrayList<String>();
		sexCodeList = new ArrayList<String>();
		sexFilterList.add(this.context.getResources().getString(
				R.string.nopreference));
		sexCodeList.add("0");
		sexFilterList
				.add(this.context.getResources().getString(R.string.male));
		sexCodeList.add("1");
		sexFilterList.add(this.context.getResources().getString(
				R.string.female));
		sexCodeList.add("2");

	}

	@Override
	public int getCount() {
		return sexFilterList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the display label, not the code; the code can only be read from the row view's
		// tag.
		return sexFilterList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.filter_item, null);
		}

		// The tag is set again on every bind, so a recycled view always carries the code of its
		// current row.
		convertView.setTag(sexCodeList.get(position));

		TextView txt = (TextView) convertView.findViewById(R.id.filter_item_txt);
		txt.setText(sexFilterList.get(position));

		return convertView;
	}

}
