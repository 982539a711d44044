/*
 * Fills a pull-to-refresh list in the host activity with items parsed from a JSON string that is
 * handed in through setmString. The host sets the string and then calls showData with its
 * activity. showData finds the list by id in that activity, attaches a new MyAdapter, rebuilds
 * mData from the "listShow" array and notifies the adapter. Each row shows a description, a date
 * and a Picasso-loaded thumbnail whose tag holds the item URL, and clicks on the thumbnail go to
 * the activity.
 */
package com.ixnozo.Fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnozo.Activity.R;
import com.ixnozo.common.Helper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowFragment extends Fragment {
	private Activity mActivity;
    /**
     * Rows shared with MyAdapter, each a map of the id, description, publishedOn, thumbPath and
     * url strings; showData replaces the whole list on every call.
     */
    private List<Map<String,Object>> mData;
    /**
     * Raw JSON text; showData does nothing while it is null.
     */
    private String mString;

	public String getmString() {
		return mString;
	}

	public void setmString(String mString) {
		this.mString = mString;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.teacherdetailsshow, container, false);
    }

    @Override
    public void onPause() { super.onPause(); }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the activity so the adapter can use it as the click listener; showData overwrites
        // it with the activity it is given.
        this.mActivity = activity;
    }

    public void showData(final Activity activity) {
        this.mActivity = activity;

        if (mString != null){
            ListView mListView = ((PullToRefreshListView)activity.findViewById(R.id.lListView)).getRefreshableView();
            MyAdapter adapter = new MyAdapter(mActivity);

			// mData is created before setAdapter because getCount reads mData.size().
			mData = new ArrayList<Map<String,Object>>();
			mListView.setAdapter(adapter);
				JSONArray jsonarray;
				// A missing key or bad JSON stops parsing at that item; rows added before it stay,
				// and the adapter is still notified.
				try {
					JSONObject jsonobject = new JSONObject(mString);
					jsonarray = (JSONArray)jsonobject.get("listShow");
					int len = jsonarray.length();
					for (int i=0; i<len;i++){
						JSONObject jobj = (JSONObject)jsonarray.opt(i);
						
						String id = Helper.checkStringNull(jobj.getString("id"));
						String description = Helper.checkStringNull(jobj.getString("description"));
						String publishedOn = Helper.checkStringNull(jobj.getString("publishedOn"));
						String thumbPath = Helper.checkStringNull(jobj.getString("thumbPath"));
						String url = Helper.checkStringNull(jobj.getString("url"));
						
						Map<String,Object>map=new HashMap<String,Object>();

						map.put("id", id);
						map.put("description", description);
						map.put("publishedOn", publishedOn);		
						map.put("thumbPath", thumbPath);	
						map.put("url", url);		
						mData.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			adapter.notifyDataSetChanged();
		}
    }


    public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		Context mContext;
		public MyAdapter(Context context){
			this.mContext = context;
			mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			// Returns the position rather than the row map; callers read mData directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new row inflates its layout and caches its child views in a
			// ViewHolder tag, and a reused row reads them back from the tag.
			if (convertView == null) {
				holder=new ViewHolder(); 
				convertView = mInflater.inflate(R.layout.teacherdeailstutorshowlistitem, null);
				holder.description =(TextView)convertView.findViewById(R.id.description);
				holder.publishedOn=(TextView)convertView.findViewById(R.id.publishedOn);
				holder.status=(TextView)convertView.findViewById(R.id.status);
				holder.photo=(ImageView)convertView.findViewById(R.id.photo);
	           	holder.buttonGoPay=(Button)convertView.findViewById(R.id.gopay);

	            convertView.setTag(holder);
			}else {
	            holder = (ViewHolder) convertView.getTag();
	        }
			String id = (String)mData.get(position).get("id");

            holder.description.setText((String)mData.get(position).get("description"));
            holder.publishedOn.setText((String)mData.get(position).get("publishedOn"));
            String url = (String)mData.get(position).get("url");
            // The item URL is stored on the image's tag so the activity's click handler can tell
            // which item was tapped.
            holder.photo.setTag(url);

            // The host activity must implement View.OnClickListener, or this cast throws
            // ClassCastException.
            holder.photo.setOnClickListener((View.OnClickListener)mActivity);
			String path = (String)mData.get(position).get("thumbPath");
			// Picasso loads the thumbnail path into the possibly recycled image view, so each row
			// shows its own image.
			Picasso.with(mContext).load(path)
			.into(holder.photo);

			return convertView;
		}
	}

	/**
	 * Holds a row's child views so getView can skip repeated findViewById calls.
	 */
	public final class ViewHolder {
		public TextView description;
		public TextView publishedOn;
		public TextView status;
		public ImageView photo;
		public Button buttonGoPay;
	}

}
