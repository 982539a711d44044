/*
 * Hosts one TeacherListFragment in a ViewPager. The fragment receives the launching intent's
 * extras, plus a flag marking that it was opened from this screen.
 */
package com.ixnozo.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.ixnozo.Adapter.MainVpAdapter;
import com.ixnozo.Fragment.BaseFragment;
import com.ixnozo.Fragment.TeacherListFragment;

import java.util.ArrayList;
import java.util.List;

public class TeacherListActivity extends FragmentActivityBase{

	private List<BaseFragment> mTeacherListFragments;
	private ViewPager mVp_teacher_list;
	private MainVpAdapter mainVpAdapter;
	
	/**
	 * Distinct public codes from 1 to 6, one per filter kind, for other classes to refer to.
	 */
	public static final int MSG_FILTER_GENDER = 1;
	public static final int MSG_FILTER_INDENTITY = 2;
	public static final int MSG_FILTER_DISTRICTION = 3;
	public static final int MSG_FILTER_SUBJECT = 4;
	public static final int MSG_FILTER_UNIVERISITY = 5;
	public static final int MSG_FILTER_SORT = 6;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_teacher_list);
		
		mVp_teacher_list = (ViewPager)findViewById(R.id.vp_teacher_list);
		
		mTeacherListFragments = new ArrayList<BaseFragment>();
		TeacherListFragment mTeacherListFragment = new TeacherListFragment();
		// The flag is put on the activity's own intent before getExtras is read, so the bundle
		// given to the fragment already contains it.
		Intent intent = getIntent();
		intent.putExtra("is_from_teacher_list_activity", true);
		Bundle bundle = intent.getExtras();
		mTeacherListFragment.setArguments(bundle);
		mTeacherListFragments.add(mTeacherListFragment);
		
		// The adapter gets a one-element list, so the pager has exactly one page.
		mainVpAdapter = new MainVpAdapter(getSupportFragmentManager(), mTeacherListFragments);
		mVp_teacher_list.setAdapter(mainVpAdapter);
	}
}
