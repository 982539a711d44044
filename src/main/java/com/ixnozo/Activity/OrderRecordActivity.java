/*
 * Shows order records as swipeable pages whose set depends on the user's saved usertype bit flags,
 * with a RadioGroup of tabs kept in step with the ViewPager. initFragment builds the page list
 * once from usertype and may jump to the tab named by the ORDERRECORDTYPE intent extra; an empty
 * usertype shows a login prompt instead. Tab clicks go through changeViewPagerCurrentItem, which
 * maps a logical tab to a page index according to the page count, and onPageSelected maps a page
 * index back to the tab to check.
 */
package com.ixnozo.Activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;
import android.view.View;
import android.widget.RadioGroup;

import com.ixnozo.Adapter.OrderRecordAdapter;
import com.ixnozo.Fragment.NoPayOrderFragment;
import com.ixnozo.Fragment.WaitTeachRecordFragment;
import com.ixnozo.Fragment.WebWrapperFragment;
import com.ixnozo.common.Helper;
import com.ixnozo.common.Share;

import java.util.ArrayList;
import java.util.List;

public class OrderRecordActivity extends FragmentActivityBase implements OnPageChangeListener {
	private ViewPager mVp_order_record;
	private RadioGroup mRg_order_record;
	private OrderRecordAdapter mOrderRecordAdapter;
	/**
	 * Tag passed to showAlertDialog and checked in onPositiveButtonClicked to route the login
	 * prompt.
	 */
	private int TipTagLogin = 1;
	private List<Fragment> mOrderRecordFragments = new ArrayList<Fragment>();

	final private int ORDERRECORD_WAIT_PAY    = 1; // 待付款中
	final private int ORDERRECORD_WAIT_TEACH  = 2; // 待授课中
	final private int ORDERRECORD_TUTOR_RECORD = 3; // 老师点播
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_record);
		initView();
		initFragment();		
	}

	private void initView(){
		setCustomTitle(R.string.order_record_title_name);
		mVp_order_record= (ViewPager) findViewById(R.id.vp_order_record);
		mRg_order_record = (RadioGroup) findViewById(R.id.rg_order_record);
		mVp_order_record.setOnPageChangeListener(this);
	}

	private void initFragment(){
		String usertype = Share.getStringByKey(getApplicationContext(), "usertype");

		if (!"".equals(usertype)) {
			WebWrapperFragment webWrapperFragment = new WebWrapperFragment();
			webWrapperFragment.mUrl = Helper.getStudentLessonRecordUrl(this);
			// usertype 为位标志，按位 2 与位 1 决定显示的页面
			int type = Integer.valueOf(usertype);
			// Both bits give three pages (web record, unpaid, awaiting teaching); bit 2 alone
			// gives the last two and hides the first tab; bit 1 alone gives only the web page and
			// hides the other two tabs. A value with neither bit, e.g. 4, leaves the pager with no
			// pages.
			if ((type & 2) == 2 &&
					(type & 1) == 1) {
				mOrderRecordFragments.add(webWrapperFragment);
				mOrderRecordFragments.add(new NoPayOrderFragment());
				mOrderRecordFragments.add(new WaitTeachRecordFragment());
			}else if((type & 2) == 2){
				mOrderRecordFragments.add(new NoPayOrderFragment());
				mOrderRecordFragments.add(new WaitTeachRecordFragment());
				mRg_order_record.getChildAt(0).setVisibility(View.GONE);
				mRg_order_record.check(R.id.rb_wait_pay);
			}else if((type & 1) == 1){
				mRg_order_record.getChildAt(1).setVisibility(View.GONE);
				mRg_order_record.getChildAt(2).setVisibility(View.GONE);
				mOrderRecordFragments.add(webWrapperFragment);
			}
			mOrderRecordAdapter = new OrderRecordAdapter(getSupportFragmentManager(), mOrderRecordFragments);
			mVp_order_record.setAdapter(mOrderRecordAdapter);
			// 0 is the default when the extra is absent and leaves the pager on its first page; 1
			// to 3 are the ORDERRECORD_ constants.
			int id = getIntent().getIntExtra("ORDERRECORDTYPE",0);
			if(id!=0){
				changeViewPagerCurrentItem(id);
			}
		} else {
			super.showAlertDialog(OrderRecordActivity.this, getResources().getString(R.string.needlogin), TipTagLogin);
		}



	}

	@Override
	protected void onPositiveButtonClicked(int tag) {
		// The tag matches the one given to showAlertDialog in initFragment.
		if (TipTagLogin == tag) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}
	@Override
	public void onPageSelected(int id) {
		// Page indexes shift with the page count: page 0 is the tutor record tab with 1 or 3
		// pages, but the unpaid tab with 2.
		int size = mOrderRecordFragments.size();
		switch (id) {
			case 0:
				if(size==3){
					mRg_order_record.check(R.id.rb_please_teach);
				}else if (size==2){
					mRg_order_record.check(R.id.rb_wait_pay);
				}else if(size==1){
					mRg_order_record.check(R.id.rb_please_teach);
				}
				break;
			case 1:
				if (size==3){
					mRg_order_record.check(R.id.rb_wait_pay);
				}else if (size==2){
					mRg_order_record.check(R.id.rb_wait_teach);
				}
				break;
			case 2: // 待授课中
				mRg_order_record.check(R.id.rb_wait_teach);
				break;
		}
	}

	/**
	 * Maps each tab button id to its ORDERRECORD_ constant and leaves the page choice to
	 * changeViewPagerCurrentItem.
	 */
	public void myClick(View v) {
		switch (v.getId()) {
			case R.id.rb_wait_pay:
				changeViewPagerCurrentItem(ORDERRECORD_WAIT_PAY);
				break;
			case R.id.rb_wait_teach:
				changeViewPagerCurrentItem(ORDERRECORD_WAIT_TEACH);
				break;
			case R.id.rb_please_teach:  // 老师点播
				changeViewPagerCurrentItem(ORDERRECORD_TUTOR_RECORD);
				break;
			default:
				break;
		}
	}

	/**
	 * Inverse of onPageSelected: ORDERRECORD_WAIT_TEACH is page 2 with three pages and page 1 with
	 * two; with a single page only the tab is checked and the pager stays where it is.
	 */
	private void changeViewPagerCurrentItem(int id){
		int size = mOrderRecordFragments.size();
		switch (id) {
		case ORDERRECORD_WAIT_PAY:
			mRg_order_record.check(R.id.rb_wait_pay);
			if(size==3){
				mVp_order_record.setCurrentItem(1);
			}else if (size==2){
				mVp_order_record.setCurrentItem(0);
			}
			break;
		case ORDERRECORD_WAIT_TEACH:
			mRg_order_record.check(R.id.rb_wait_teach);
			if (size == 3) {
				mVp_order_record.setCurrentItem(2);
			}else if (size == 2){
				mVp_order_record.setCurrentItem(1);
			}
			break;
		case ORDERRECORD_TUTOR_RECORD:  // 老师点播
			// With two pages there is no tutor record page, so page 0 is the unpaid list and its
			// tab is checked instead.
			mRg_order_record.check(size == 2 ? R.id.rb_wait_pay : R.id.rb_please_teach);
			mVp_order_record.setCurrentItem(0);
			break;
		}
	}
}
