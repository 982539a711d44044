/*
 * Shows one of two pages, chosen by the boolean "Special" intent extra. The first is a plain
 * settings list with a single first-screen entry. The second is a page of switches for
 * incoming-call popups, reading phone state and drawing over other apps. The switches start from
 * permission checks and the "Specially_Setting" preferences, and they change through permission
 * requests, dialog callbacks and the overlay settings screen returning through onActivityResult.
 * onPause writes them back to those preferences. The list page reads its value from the
 * "SETTINGInfos" preferences through getData, and MyAdapter renders mData, which onResume
 * rebuilds.
 */
package com.ixnozo.Activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ixnozo.common.ProgressView;
import com.ixnozo.util.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends FragmentActivityBase {
	private static final String TAG = "SettingActivity";

	private RelativeLayout	mReadPhoneSateSetting;
	private RelativeLayout	mPopupShowSetting;
	private Switch			mReadPhoneStateSwitch;
	private Switch			mPopupShowSwitch;

	/**
	 * Exactly one of mList and mSpecial_body is visible, chosen in onCreate from the Special
	 * extra.
	 */
	private LinearLayout	mList;
	private LinearLayout	mSpecial_body;

	/**
	 * Shown only while mPopupCallSwitch is checked; every handler that changes that switch sets
	 * this visibility at the same time.
	 */
	private LinearLayout   	mSettingList;
	private RelativeLayout  mPopupCallSetting;
	private Switch			mPopupCallSwitch;

	private TextView		mPopupTip;
	private TextView		mReadPhonestateTip;

	public  ProgressView	m_pPregressView;
	/**
	 * Shared by the overlay alert dialog and the overlay settings activity, so
	 * onPositiveButtonClicked, onNegativeButtonClicked and onActivityResult all key on the same
	 * value.
	 */
	private final int       POPUP_REQUEST_CODE = 1;

	private boolean bSetting = false;

	@Override
	public void onStart()
	{
		super.onStart();
		Log.i(TAG, "On Start .....");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		super.initGesture();
		// The switch fields are bound only on the special page, so onPause and
		// onRestoreInstanceState re-read this same extra before touching them; without that guard
		// they would reach unbound switches.
		boolean bSpecial = getIntent().getBooleanExtra("Special", false); // 是否有来电绑定电话分页
		mList = findViewById(R.id.listsetting);
		mSpecial_body = findViewById(R.id.special_setting_body);
		if(bSpecial) {
			mList.setVisibility(View.GONE);
			mSpecial_body.setVisibility(View.VISIBLE);
			setCustomTitle(R.string.specialsetting);
			initSpecialSet();
		}else {
			mList.setVisibility(View.VISIBLE);
			mSpecial_body.setVisibility(View.GONE);
			setCustomTitle(R.string.setting);
		}
		// Runs on both pages, so mData and mAdapter exist even while the list is hidden; onResume
		// relies on mAdapter being set.
		initData();
	}
	
	/**
	 * Binds the special page's views, sets each switch's starting state and attaches the click
	 * handlers; it must run before any code that reads these switch fields.
	 */
	private void initSpecialSet() {
		mSettingList = findViewById(R.id.setting_list);
		mPopupCallSetting =findViewById(R.id.popup_call);
		mPopupShowSetting = findViewById(R.id.popup_setting);
		mReadPhoneSateSetting = findViewById(R.id.read_phonestate_settting);

		mPopupCallSwitch = findViewById(R.id.open_popup_call_switch);
		mPopupShowSwitch = findViewById(R.id.open_popup_show_switch);
		mReadPhoneStateSwitch = findViewById(R.id.open_read_phonestate_switch);
		////对版本大于6.0做区分
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
			// Above M the popup-show switch mirrors the real overlay permission rather than a
			// saved flag.
			if (Settings.canDrawOverlays(this)) {
				mPopupShowSwitch.setChecked(true);
			}
			SharedPreferences entitiesSharedPreferences = getSharedPreferences(
					"Specially_Setting", Context.MODE_PRIVATE);
			// 查找phone_state权限
			boolean haspermission = PermissionUtils.hasSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			// Both conditions are needed: with the permission granted but the saved flag false,
			// the monitoring switch stays unchecked.
			if(haspermission && entitiesSharedPreferences.getBoolean("Incoming_Call_Monitoring",false)){
				mReadPhoneStateSwitch.setChecked(true);
			}

			// The popup-call switch follows only its saved flag here, and the sub-list is revealed
			// with it.
			if(entitiesSharedPreferences.getBoolean("Incoming_Call_Popup_Show",false)){
				mPopupCallSwitch.setChecked(true);
				mSettingList.setVisibility(View.VISIBLE);
			}
		}else{
			//6.0及以下版本隐藏弹窗设置
			mPopupShowSetting.setVisibility(View.GONE);
			// On older versions the overlay row is hidden and different tip texts are shown.
			mPopupTip = findViewById(R.id.popup_tip);
			mPopupTip.setText(R.string.popup_tip1);

			mReadPhonestateTip = findViewById(R.id.read_phonestate_tip);
			mReadPhonestateTip.setText(R.string.open_read_phonestate_tip1);
			boolean haspermission = PermissionUtils.hasSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			// Here holding READ_PHONE_STATE alone turns on both the monitoring and the popup-call
			// switches, and saved preferences are not consulted.
			if(haspermission){
				mReadPhoneStateSwitch.setChecked(true);
				mPopupCallSwitch.setChecked(true);
				mSettingList.setVisibility(View.VISIBLE);
			}
		}

		mPopupCallSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A Switch has already toggled itself when onClick runs, so the sub-list
				// visibility just follows the new checked state.
				if(mPopupCallSwitch.isChecked()){
					mSettingList.setVisibility(View.VISIBLE);
				}else {
					mSettingList.setVisibility(View.GONE);
				}
			}
		});

		mPopupCallSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on the surrounding row toggles the switch by hand, keeping the sub-list
				// visibility in step.
				if(mPopupCallSwitch.isChecked()){
					mPopupCallSwitch.setChecked(false);
					mSettingList.setVisibility(View.GONE);
				}else {
					mPopupCallSwitch.setChecked(true);
					mSettingList.setVisibility(View.VISIBLE);
				}
			}
		});

		mReadPhoneStateSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RequestReadphoneSratePermission();
			}
		});

		mPopupShowSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetPopuppermission();
			}
		});
	}

	/**
	 * Runs after the switch has already toggled. Checking it requests READ_PHONE_STATE only when
	 * it is not yet held, and the answer arrives in onRequestPermissionsResult. Unchecking shows a
	 * tip and re-checks the switch while the permission is still granted, so it cannot be turned
	 * off from here.
	 */
	private void RequestReadphoneSratePermission(){
		if(mReadPhoneStateSwitch.isChecked()){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				boolean hasPermission = PermissionUtils.hasSelfPermission(this,Manifest.permission.READ_PHONE_STATE );
				if (!hasPermission) {
					// Request code 19 must match the check in onRequestPermissionsResult.
					PermissionUtils.requestPermission(this,new String[]{Manifest.permission.READ_PHONE_STATE},19 );
				}
			}
		}else{
			super.showTipDialog( this, getResources().getString(R.string.close_read_phonestate_tip));
			boolean haspermission = PermissionUtils.hasSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			if(haspermission){
				mReadPhoneStateSwitch.setChecked(true);
			}
		}
	}
	/**
	 * Picks the dialog text from the switch's new state; the user's answer comes back through
	 * onPositiveButtonClicked or onNegativeButtonClicked.
	 */
	private void GetPopuppermission(){
		if(!mPopupShowSwitch.isChecked()){
			super.showAlertDialog( this, getResources().getString(R.string.close_popup_call_tip), POPUP_REQUEST_CODE);
		}else{
			super.showAlertDialog( this, getResources().getString(R.string.popup_call_tip), POPUP_REQUEST_CODE);
		}
	}
	@Override
	protected void onPositiveButtonClicked( int requestCode){
		// Opens the system overlay permission screen for this package; the switch is corrected
		// from the real permission in onActivityResult, not here.
		startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:" +  getPackageName())),POPUP_REQUEST_CODE);
	}
	@Override
	protected void onNegativeButtonClicked( int requestCode) {
		super.onNegativeButtonClicked(requestCode);
		// Cancelling undoes the toggle the tap already made: a checked switch tapped to unchecked
		// is checked again.
		mPopupShowSwitch.setChecked(!mPopupShowSwitch.isChecked());
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantResults can be empty when the request is interrupted, so the length check protects
		// index 0.
		if (requestCode == 19 && grantResults.length > 0){
			boolean isGrantedPermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if(isGrantedPermission) {
				mReadPhoneStateSwitch.setChecked(true);
			}else if(grantResults[0] == PackageManager.PERMISSION_DENIED){
				mReadPhoneStateSwitch.setChecked(false);
				// After a denial, this being false usually means the system will no longer prompt,
				// so that case gets a different message from a plain refusal.
				boolean shouldShowRequestPermissionRationale= ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE);
				if(!shouldShowRequestPermissionRationale){
					Toast.makeText(this,getString(R.string.read_phone_state_tip), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(this,getString(R.string.refuse_read_phone_state_tip), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		boolean bSpecial = getIntent().getBooleanExtra("Special", false); // 是否有来电绑定电话分页
		if(bSpecial){
			SharedPreferences sharedPreferences = getSharedPreferences("Specially_Setting",Context.MODE_PRIVATE);
			// Each value goes through its own editor and commit, which writes synchronously before
			// onPause returns.
			sharedPreferences.edit().putBoolean("Incoming_Call_Monitoring", mReadPhoneStateSwitch.isChecked()).commit();
			sharedPreferences.edit().putBoolean("Incoming_Call_Popup_Show",  mPopupCallSwitch.isChecked()).commit();
		}
	}

	@Override
	public void onResume() {
		// mFirstAppear comes from the base class. When it is false, the list data is rebuilt so a
		// first-screen value changed while away is shown on return.
		if(!this.mFirstAppear) {
			mData = getData();
			mAdapter.notifyDataSetChanged();
		} 
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		boolean bSpecial = getIntent().getBooleanExtra("Special", false); // 是否有来电绑定电话分页
		if(bSpecial) {
			// Re-derives the monitoring switch from the live permission instead of any restored
			// view state.
			boolean haspermission = PermissionUtils.hasSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			if (haspermission) {
				mReadPhoneStateSwitch.setChecked(true);
			} else {
				mReadPhoneStateSwitch.setChecked(false);
			}
			//-----------上面是读取phonestate权限，根据情况设置来电绑定电话的值----//
			if (!mPopupShowSwitch.isChecked() && !mReadPhoneStateSwitch.isChecked()) {
				mPopupCallSwitch.setChecked(false);
				mSettingList.setVisibility(View.GONE);
			} else {
				mPopupCallSwitch.setChecked(true);
				mSettingList.setVisibility(View.VISIBLE);

			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on returns from the overlay screen above M. Unlike onRestoreInstanceState, it
		// can turn popup-call off when both other switches are off, but never turns it on.
		if(POPUP_REQUEST_CODE == requestCode && Build.VERSION.SDK_INT>Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(getApplicationContext())) {
				mPopupShowSwitch.setChecked(false);
			}else{
				mPopupShowSwitch.setChecked(true);
			}
			if(!mReadPhoneStateSwitch.isChecked() && !mPopupShowSwitch.isChecked()){
				mPopupCallSwitch.setChecked(false);
				mSettingList.setVisibility(View.GONE);
			}
		}
	}

	protected void showProgress() {
		// Each call creates a new ProgressView and replaces the field; cancelling only logs.
		m_pPregressView = new ProgressView(this, R.string.submitting);
		m_pPregressView.setOnCancelListener(new ProgressView.OnCancelListener() {
			public void onCancel(ProgressView dialog) {
				Log.i("progress", "cancel");
			}
		});
		m_pPregressView.show();
	}
	
	private void initData() {
		ListView listview = (ListView) findViewById(R.id.settinglist);
		mData = getData();
		mAdapter = new MyAdapter(this);
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// itemcode is stored as an Integer by getData; 1, the first-screen entry, is the
				// only code handled.
				int iCode = (Integer)mData.get(index).get("itemcode");
				if(iCode == 1) {
					Intent intent = new Intent(SettingActivity.this, FirstScreenActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	private List<Map<String, Object>> mData;

	/**
	 * Builds a single row whose value is the saved "firstscreenname", an empty string when none
	 * was ever saved.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("itemname", getResources().getString(R.string.firstscreen));
		map.put("itemcode", 1);
		SharedPreferences sharedPreferences = getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
		String firstscreenname;
		firstscreenname = sharedPreferences.getString("firstscreenname", "");
		map.put("itemvalue", firstscreenname);
		list.add(map);
		return list;
	}

	MyAdapter mAdapter;

	/**
	 * Caches a row's two TextViews in the view's tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public TextView itemname;
		public TextView itemvalue;
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads the activity's current mData field, so replacing the list in onResume and then
			// notifying works without a new adapter.
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row map; callers read rows from mData directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// A null convertView means a new row must be inflated; otherwise the holder stored by
			// setTag is reused.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.settingitem, null);
				holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
				holder.itemvalue = (TextView) convertView.findViewById(R.id.itemvalue);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			holder.itemname.setText((String) mData.get(position).get("itemname"));
			holder.itemvalue.setText((String) mData.get(position).get("itemvalue"));

			return convertView;
		}

	}

	public static void main(String[] args) {

	}
	
}
