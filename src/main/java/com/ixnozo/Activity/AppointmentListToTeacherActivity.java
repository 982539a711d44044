/*
 * Shows appointments in three tabs (waiting, already confirmed and all), each a separate list
 * fragment with its own status id, paged by a ViewPager under a row of radio buttons. The two
 * widgets are kept in step both ways: selecting a page checks the matching button, and checking a
 * button jumps the pager to its page. The page order in the fragment list must match the cases in
 * onPageSelected and in onCheckedChanged, or tabs and pages fall out of step.
 */
package com.ixnozo.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import com.ixnozo.Adapter.MainVpAdapter;
import com.ixnozo.Fragment.AppointmentListToTeacherFragment;
import com.ixnozo.Fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class AppointmentListToTeacherActivity extends FragmentActivityBase implements View.OnClickListener, ViewPager.OnPageChangeListener,RadioGroup.OnCheckedChangeListener {
	private RadioGroup mRg_apppintment_list_to_teacher_tabs;
	private ViewPager mVp_apppintment_list_to_teacher;
	/**
	 * Position in this list is the pager page index: 0 waiting, 1 already confirmed, 2 all.
	 */
	private List<BaseFragment> mAppointmentListToTeacherFragments = new ArrayList<>();
	private MainVpAdapter mainVpAdapter;
	/**
	 * Last page reported by onPageSelected; it starts at 0 for the waiting tab, and
	 * canSwipeLeftToBack reads it.
	 */
	private int mCurrentTab = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appointmentlisttoteacher);

		super.initGesture();

		mRg_apppintment_list_to_teacher_tabs = (RadioGroup) findViewById(R.id.rg_apppintment_list_to_teacher_tabs);
		mVp_apppintment_list_to_teacher =(ViewPager) findViewById(R.id.vp_apppintment_list_to_teacher);
		mVp_apppintment_list_to_teacher.addOnPageChangeListener(this);// 页面变化监听

		mRg_apppintment_list_to_teacher_tabs.setOnCheckedChangeListener(this);// 设置tab选中监听
		// This check runs onCheckedChanged before initFragments has attached the adapter; the
		// pager opens on its first page, the waiting list, so the button and the page still agree.
		mRg_apppintment_list_to_teacher_tabs.check(R.id.rb_apppintment_list_to_teacher_wait);
		// 进行fragment设置
		initFragments();
	}
	/** 初始化fragment列表 */
	private void initFragments() {
		AppointmentListToTeacherFragment waitToConfirmAppointmentListToTeacherFragment  = new AppointmentListToTeacherFragment();
		// Status ids do not follow page order: page 0 lists status 1, page 1 status 2, and page 2
		// uses status 0 for all appointments.
		waitToConfirmAppointmentListToTeacherFragment.setStatusId(1);
		waitToConfirmAppointmentListToTeacherFragment.setmFragmentTitle((String)getResources().getText(R.string.wait));
		AppointmentListToTeacherFragment alreadyConfirmAppointmentListToTeacherFragment  = new AppointmentListToTeacherFragment();
		alreadyConfirmAppointmentListToTeacherFragment.setStatusId(2);
		alreadyConfirmAppointmentListToTeacherFragment.setmFragmentTitle((String)getResources().getText(R.string.already));
		AppointmentListToTeacherFragment allAppointmentListToTeacherFragment  = new AppointmentListToTeacherFragment();
		allAppointmentListToTeacherFragment.setStatusId(0);
		allAppointmentListToTeacherFragment.setmFragmentTitle((String)getResources().getText(R.string.all));
		
		mAppointmentListToTeacherFragments.add(waitToConfirmAppointmentListToTeacherFragment );
		mAppointmentListToTeacherFragments.add(alreadyConfirmAppointmentListToTeacherFragment );
		mAppointmentListToTeacherFragments.add(allAppointmentListToTeacherFragment );

		// Both switch statements assume pages appear in this list's order, so adding or reordering
		// tabs means changing the list and both switches together.
		mainVpAdapter = new MainVpAdapter(getSupportFragmentManager(),
				mAppointmentListToTeacherFragments);
		mVp_apppintment_list_to_teacher.setAdapter(mainVpAdapter);
	};
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}
	@Override
	public void onPageSelected(int position) {
		// Stored before the switch, so a position outside 0 to 2 still updates it while leaving
		// the buttons unchanged.
		mCurrentTab = position;
		switch (position) {
		case 0:
			mRg_apppintment_list_to_teacher_tabs.check(R.id.rb_apppintment_list_to_teacher_wait);
			break;
		case 1:
			mRg_apppintment_list_to_teacher_tabs.check(R.id.rb_apppintment_list_to_teacher_already);
			break;
		case 2:
			mRg_apppintment_list_to_teacher_tabs.check(R.id.rb_apppintment_list_to_teacher_all);
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		switch (checkedId) {
		case R.id.rb_apppintment_list_to_teacher_wait:
			// Passing false skips the scroll animation, so a tap jumps straight to the page; when
			// the check came from onPageSelected, the pager is already on that page.
			mVp_apppintment_list_to_teacher.setCurrentItem(0, false);
			break;
		case R.id.rb_apppintment_list_to_teacher_already:
			mVp_apppintment_list_to_teacher.setCurrentItem(1, false);
			break;
		case R.id.rb_apppintment_list_to_teacher_all:
			mVp_apppintment_list_to_teacher.setCurrentItem(2, false);
			break;

		default:
			break;
		}
	}


	@Override
	protected boolean canSwipeLeftToBack() {
		// Swipe-to-back is allowed only on the first tab; for example, after paging to "all" (2)
		// this stays false until the user returns to page 0.
		return mCurrentTab == 0;
	}
}
