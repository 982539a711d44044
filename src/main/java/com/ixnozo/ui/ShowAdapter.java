/*
 * Binds a list of maps to rows that show a description, a published-on text and a thumbnail that
 * Picasso loads from the "thumbPath" value. mData is a public field that the caller sets, and it
 * must be assigned before the list asks for the count, because getCount reads its size. Rows are
 * recycled, and each keeps its view lookups in a ViewHolder stored as its tag.
 */
package com.ixnozo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnozo.Activity.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class ShowAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * The values under the keys read in getView are cast to String, so a value of another type
     * throws ClassCastException.
     */
    public List<Map<String,Object>> mData;
    Context mContext;
    
    public ShowAdapter(Context context){
      this.mContext=context;
      this.mInflater=LayoutInflater.from(context);
    }



    @Override

    public int getCount() {


        return mData.size();

    }



    @Override

    public Object getItem(int position)
    {

        // Returns the position, not the row's map.
        return position;

    }



    @Override

    public long getItemId(int position) {

        return position;

    }



    @Override

    public View getView(final int position, View convertView, ViewGroup parent){

    	ViewHolder viewHolder=null;
        // Views are looked up once for each new row, and recycled rows take them from the stored
        // holder.
        if (convertView==null) {

            convertView=mInflater.inflate(R.layout.teacherdeailstutorshowlistitem, null);
            viewHolder=new ViewHolder();

            viewHolder.description=(TextView)convertView.findViewById(R.id.description);
            viewHolder.publishedOn=(TextView)convertView.findViewById(R.id.publishedOn);
            viewHolder.status=(TextView)convertView.findViewById(R.id.status);
            viewHolder.photo=(ImageView)convertView.findViewById(R.id.photo);
            viewHolder.buttonGoPay=(Button)convertView.findViewById(R.id.gopay);

            convertView.setTag(viewHolder);

        } else {
            viewHolder=(ViewHolder)convertView.getTag();

        }
        String getresourceId=(String) mData.get(position).get("id") ;
        
        viewHolder.description.setText((String)mData.get(position).get("description"));
        viewHolder.publishedOn.setText((String)mData.get(position).get("publishedOn"));
        
        String getresourceUrl=(String) mData.get(position).get("url");
        // The photo's tag records which position it was last bound to.
        viewHolder.photo.setTag(position);
       

		String getpathString=(String) mData.get(position).get("thumbPath");
		
		
		// Picasso ties the load to the ImageView, so a recycled row's earlier request is replaced
		// by this one.
		Picasso.with(mContext)
		  .load(getpathString)
		  .into(viewHolder.photo);
		

		return convertView;


    }

  
    public final class ViewHolder {

        public TextView description;
        public TextView publishedOn;
        public TextView status;
        public ImageView photo;
        public Button buttonGoPay;

    }



}
