/*
 * Shows contact details and bank account listings fetched as JSON from the contact-us endpoint.
 * getContent starts an asynchronous request. On success, showData renders the reply and the text
 * is cached under the key ContactUs. On failure, the cached copy is rendered instead, and a retry
 * prompt appears only when no cache exists. showData fills the contact text views, turns the phone
 * string into rows in mPhoneList through getPhonesByList, and appends bank entries to mBankData.
 * The two inner adapters read those lists directly, so each list has to be filled before its
 * adapter is attached.
 */
package com.ixnozo.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galhttprequest.GalHttpRequest;
import com.ixnozo.common.Helper;
import com.ixnozo.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends ActivityBase{
MyAdapter adapter;
BankAdapter mAdapterBank;
/**
 * Phone rows, each a map with the single key itemvalue; it stays null until showData runs, and
 * MyAdapter.getCount reads its size.
 */
private List<Map<String,Object>>  mPhoneList;
/**
 * Bank rows keyed bankName, account, accountName and branchName; showData only appends to it and
 * BankAdapter reads it by position.
 */
private List<Map<String,Object>>  mBankData;
private ListView listViewBank;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, since window features cannot be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contactus);
        super.initGesture();
        
        this.setCustomTitle(R.string.contactus_info);
        

        adapter = new MyAdapter(this);
        mAdapterBank =new BankAdapter(this);
                
        listViewBank = (ListView)findViewById(R.id.banklist);
    	// Created before getContent so showData has a list to append to and BankAdapter has a list
    	// to size.
    	mBankData = new ArrayList<Map<String,Object>>();

    	
        getContent();
    
    }
	@Override
	public void retry() {
		// Reissues the same request that onCreate starts.
		getContent();
	}
	
	private void getContent() {
		String url = "https://%s/http/contactus";
		url = String.format(url,"www.tutorapp.example");
		// Adds the shared query parameters from the base class before the request is built.
		url = super.appendCommonUrlPara(url);
		GalHttpRequest request = GalHttpRequest.requestWithURL(this,url);
		request.startAsynRequestString(
			new GalHttpRequest.GalHttpLoadTextCallBack() {
				@Override
				public void textLoaded(String text) {
					showData(text);
					ContactUsActivity.this.findViewById(R.id.contactdata).setVisibility(View.VISIBLE);
					ContactUsActivity.this.hideIndicator();
					// The raw text is cached only after it has been shown and only if it parses,
					// so a failed request later replays the last good response.
					try {
						// The returned array is discarded; the call only checks that a banks array
						// is present, so a reply without one throws here and is not cached.
						new JSONObject(text).getJSONArray("banks");
						DbHelper.addCache(ContactUsActivity.this,  "ContactUs",text);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void failed(String error) {
					// fall back to the cached response when the request fails
					String content = DbHelper.getCache(ContactUsActivity.this,  "ContactUs");
					// Null means no reply has been cached yet, so there is nothing to show.
					if ( content != null){
						ContactUsActivity.this.findViewById(R.id.contactdata).setVisibility(View.VISIBLE);
						ContactUsActivity.this.hideIndicator();
						showData(content);
					}
					else
						ContactUsActivity.this.showErrorWithRetry();
				}
		});
	}
	private void showData(String string) {
		JSONObject result;
		// Starts empty so that if parsing fails before phone is read, the check below still passes
		// and getPhonesByList gets "": splitting it yields one empty piece, which is skipped, so
		// the phone list has no rows.
		String phone="";
		try {
			result = new JSONObject(string);
		
				// the server sends the literal text "null" for missing values
				String contactName = result.getString("contactName");
				if(!contactName.equals("null"))
				{
					TextView textViewContactName=(TextView) findViewById(R.id.contactname);
					textViewContactName.setText(contactName);
				}
				phone = result.getString("phone");
				String mobile = result.getString("mobile");
				if(!mobile.equals("null"))
				{
					TextView textViewMobile=(TextView) findViewById(R.id.mobile);
					textViewMobile.setText(mobile);
				}				
				String email = result.getString("email");
				if(!email.equals("null"))
				{
					TextView textViewEmail=(TextView) findViewById(R.id.email);
					textViewEmail.setText(email);
				}					
				String qq = result.getString("qq");
				if(!qq.equals("null"))
				{
					TextView textViewQq=(TextView) findViewById(R.id.qq);
					textViewQq.setText(qq);
				}										
				// A missing banks key throws JSONException, which the catch below absorbs; a
				// failure partway through the loop keeps the rows already appended.
				JSONArray items = (JSONArray)result.get("banks");
			
			    for (int i = 0; i < items.length(); i++) {
				   JSONObject item = (JSONObject) items.opt(i);
				   String bankName = Helper.checkStringNull(item.getString("bankName"));
				  
				   String account = Helper.checkStringNull(item.getString("account"));
				   String accountName = Helper.checkStringNull(item.getString("accountName"));
				   String branchName = Helper.checkStringNull(item.getString("branchName"));
				   
				   Map<String, Object> map = new HashMap<String, Object>();
				   map.put("bankName", bankName);
				   map.put("account", account);
				   map.put("accountName", accountName);
				   map.put("branchName", branchName);
	
				   mBankData.add(map);

			   }
		}   catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The phone list is built only when phone is not the literal text null; otherwise the list
		// is set INVISIBLE, which hides it but keeps its space in the layout.
		if(!phone.equals("null"))
		{
			 ListView list = (ListView) findViewById(R.id.phonelist);
			
			// Assigned before the adapter is set, because MyAdapter.getCount reads mPhoneList and
			// the click handler indexes it by row position.
			mPhoneList =  getPhonesByList(phone);
			MyAdapter adapter = new MyAdapter(this);
		        list.setAdapter(adapter);
			Helper.setListViewHeightBasedOnChildren(list);
		 list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					 
				String itemValue = (String)mPhoneList.get(arg2).get("itemvalue");
				// ACTION_DIAL opens the dialer with the number filled in and places no call
				// itself.
				Intent myIntentDial = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+itemValue)); 
				startActivity(myIntentDial);				  
			}
				
	    });	        
		}
		else
		{
			ListView list = (ListView) findViewById(R.id.phonelist);
        	list.setVisibility(View.INVISIBLE);			
		}
		
		// Attached after the parsing above, so the list shows every bank row appended to
		// mBankData.
		listViewBank.setAdapter(mAdapterBank);
		
		Helper.setListViewHeightBasedOnChildren(listViewBank);
        
	}
    public static void main(String[] args) {
    	
    }
    

    // splits the space-separated phone numbers into list items
    private List<Map<String,Object>>  getPhonesByList(String phones) {
    	
    	String[] phoneArray = phones.split(" "); 
    	List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
    	for (int i=0;i<phoneArray.length;i++){
 		  // Example: "123  456" splits into "123", "", "456"; the empty piece is dropped, giving
 		  // two rows, and trimming also strips other whitespace such as a trailing newline.
 		  if (phoneArray[i].trim().equals("")) continue;
 		  Map<String, Object> map = new HashMap<String, Object>(); 
 		  map.put("itemvalue", phoneArray[i].trim());
 		  list.add(map);
 	  }      	
        return list;
    }    
  
/**
 * Phone list rows; getItem returns the position rather than the row map, so the click handler
 * reads mPhoneList directly.
 */
public class MyAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	    public MyAdapter(Context context) {
	        this.mInflater = LayoutInflater.from(context);
	    }
	    public int getCount() {
	        return mPhoneList.size();
	    }
	    public Object getItem(int position) {
	        return position;
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        // Inflates a row only when no recycled view is given, keeping its TextView in a
	        // ViewHolder tag so reused rows skip findViewById.
	        if (convertView == null) {
	            holder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.phoneitem_contactus,null);
	            holder.itemname = (TextView)convertView.findViewById(R.id.itemname);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder)convertView.getTag();
	        }
	        holder.itemname.setText((String)mPhoneList.get(position).get("itemvalue"));
	        
	        return convertView;
	    }
	} 

	public final class ViewHolder {
	    public TextView itemname;
	}	
	
/**
 * Bank rows built the same way as MyAdapter, with four text fields per row filled from mBankData
 * by position.
 */
public class BankAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    public BankAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }
    public int getCount() {
        return mBankData.size();
    }
    public Object getItem(int position) {
        return position;
    }
    public long getItemId(int position) {
        return position;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
       	BankViewHolder holder;
        if (convertView == null) {
            holder = new BankViewHolder();
            convertView = mInflater.inflate(R.layout.banklistitem,null);
            holder.bankName = (TextView)convertView.findViewById(R.id.bankName);
            holder.account = (TextView)convertView.findViewById(R.id.account);
            holder.accountName=(TextView)convertView.findViewById(R.id.accountName);
            holder.branchName=(TextView)convertView.findViewById(R.id.branchName);
            convertView.setTag(holder);
        } else {
            holder = (BankViewHolder)convertView.getTag();
        }
        holder.bankName.setText((String)mBankData.get(position).get("bankName"));
        holder.account.setText((String)mBankData.get(position).get("account"));
        holder.accountName.setText((String)mBankData.get(position).get("accountName"));
        holder.branchName.setText((String)mBankData.get(position).get("branchName"));

        return convertView;
    }
} 

public final class BankViewHolder {
    public TextView bankName;
    public TextView account;
    public TextView accountName;
    public TextView branchName;
}         
}
