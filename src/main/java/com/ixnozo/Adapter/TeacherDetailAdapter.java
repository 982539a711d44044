/*
 * Shows time-axis rows with subject, block, match time and an optional comment for each map passed
 * to updateDatas. A row whose "matchTime" equals the row above it keeps its time invisible. An
 * empty comment is removed from the layout altogether. When no list has been set, the adapter
 * reports zero rows.
 */
package com.ixnozo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnozo.Activity.R;
import com.ixnozo.common.StringUtil;

import java.util.List;
import java.util.Map;

public class TeacherDetailAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;

	private List<Map<String, Object>> mData;

	private Context context;
	
	private String lastTime = "";
	
	
	public TeacherDetailAdapter(Context context)
	{
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return position;
	}

	public void updateDatas(List<Map<String, Object>> mData)
	{
		// The list is kept by reference, and notifyDataSetChanged rebinds the visible rows.
		this.mData = mData;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.view_item_time_axis, null);
			holder.subjectName = (TextView) convertView.findViewById(R.id.subjectName);
			holder.blockName = (TextView) convertView.findViewById(R.id.blockName);
			holder.matchTime = (TextView) convertView.findViewById(R.id.matchTime);
			holder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// A null list or a null entry skips binding entirely.
		if (mData != null && mData.get(position) != null)
		{
			Map<String, Object> item = mData.get(position);
			
			
			holder.subjectName.setText((String) item.get("subjectName"));
			holder.blockName.setText((String) item.get("blockName"));
			
			String currentTime =  (String) item.get("matchTime");
			// A row whose time equals the previous row's in the list keeps its text but is INVISIBLE,
			// so a run of rows with one time shows it once and stays aligned. Which row counts as
			// previous follows the list order, not the order in which getView is called.
			Map<String, Object> prevItem = position > 0 ? mData.get(position - 1) : null;
			String prevTime = prevItem != null ? (String) prevItem.get("matchTime") : null;
			// For example, times A, A, B give a visible time on row 0, an invisible one on row 1,
			// and a visible one on row 2; row 0, or a row whose previous entry is null, always
			// shows its time.
			if (prevTime != null && prevTime.equals(currentTime)) {
				holder.matchTime.setVisibility(View.INVISIBLE);
				holder.matchTime.setText( currentTime);
			}else {
				holder.matchTime.setVisibility(View.VISIBLE);
				holder.matchTime.setText( currentTime);
			}
			lastTime = currentTime;
			
			
			String tvComment = (String) item.get("comment");
			// When StringUtil.isEmpty reports the comment empty, GONE frees the comment's space
			// rather than just hiding it, and the text is cleared so that a reused view carries no
			// old comment.
			if (StringUtil.isEmpty(tvComment)) {
				holder.tvComment.setVisibility(View.GONE);
				holder.tvComment.setText("");
			} else {
				holder.tvComment.setVisibility(View.VISIBLE);
				holder.tvComment.setText(tvComment);
			}
		}
		return convertView;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Caches the row's four text views, found once when the row is inflated.
	 */
	public final class ViewHolder
	{
		public TextView subjectName;
		public TextView blockName;
		public TextView matchTime;
		public TextView tvComment;
	}
}
