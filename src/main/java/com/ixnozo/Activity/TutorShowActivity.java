/*
 * Shows a swipeable set of photo, audio and video items passed in through the intent, with one
 * fragment per item, and keeps the title matching the media type of the page in view. initView
 * reads the serialized TutorShowBean list and a start index. It then builds a fragment for each
 * known media code, hands the list to a MainVpAdapter and selects the start page. After that,
 * onPageSelected updates the title as the user swipes. The page listener is attached after
 * setCurrentItem, so the starting title comes from the loop in initView, not from onPageSelected.
 */
package com.ixnozo.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.ixnozo.Adapter.MainVpAdapter;
import com.ixnozo.Fragment.AudioShowFragment;
import com.ixnozo.Fragment.BaseFragment;
import com.ixnozo.Fragment.PhotoShowFragment;
import com.ixnozo.Fragment.VideoShowFragment2;
import com.ixnozo.common.Define;
import com.ixnozo.common.TutorShowBean;

import java.util.ArrayList;
import java.util.List;

public class TutorShowActivity extends FragmentActivityBase implements ViewPager.OnPageChangeListener{

	private ViewPager vp_tutor_show;
	
	/**
	 * Fragments are added in bean order; a bean whose code matches none of the three media types
	 * gets no fragment.
	 */
	private List<BaseFragment> mBaseFragments = new ArrayList<BaseFragment>();

	private List<TutorShowBean> tutorShowBeans;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutor_show);
		initView();
	}
	
	private void initView() {
		
		// Default title, replaced in the loop when the bean at currentItem has a known media code.
		setCustomTitle(R.string.tutor_show_title);
		
		vp_tutor_show = (ViewPager)findViewById(R.id.vp_tutor_show);
		
		Intent intent = getIntent();
		// Falls back to -1 when the extra is absent; then no index equals currentItem and the
		// default title stays.
		int currentItem = intent.getIntExtra("currentItem", -1);
		// The caller supplies this list, and its order decides the page order.
		tutorShowBeans = (List<TutorShowBean>) intent.getSerializableExtra("tutorShowBeans");
		
		for (int i = 0; i < tutorShowBeans.size(); i++) 
		{
			TutorShowBean tutorShowBean = tutorShowBeans.get(i);
			int code = tutorShowBean.getCode();
			String id = tutorShowBean.getId();
			// Only the starting item sets the title here; for example, currentItem 2 with a video
			// bean at index 2 sets show_video.
			if (i ==currentItem) {
				if (Define.MeduimType.Photo.getCode() == code) {
					setCustomTitle(R.string.show_photo);
				} else if (Define.MeduimType.Audio.getCode() == code) {
					setCustomTitle(R.string.show_audio);
				} else if (Define.MeduimType.Vidoe.getCode() == code) {
					setCustomTitle(R.string.show_video);
				}
			}
			
			if (Define.MeduimType.Photo.getCode() == code) {
					PhotoShowFragment photoShowFragment = new PhotoShowFragment();
					photoShowFragment.setCodeAndId(code, id);
					mBaseFragments.add(photoShowFragment);
				} else if (Define.MeduimType.Audio.getCode() == code) {
					AudioShowFragment audioShowFragment = new AudioShowFragment();
					audioShowFragment.setCodeAndId(code, id);
					mBaseFragments.add(audioShowFragment);
				} else if (Define.MeduimType.Vidoe.getCode() == code) {
					VideoShowFragment2 videoShowFragment = new VideoShowFragment2();
					videoShowFragment.setCodeAndId(code, id);
					mBaseFragments.add(videoShowFragment);
				}
		}
		
		MainVpAdapter tutorShowAdapter = new MainVpAdapter(getSupportFragmentManager(), mBaseFragments);
		vp_tutor_show.setAdapter(tutorShowAdapter);
		vp_tutor_show.setCurrentItem(currentItem);
		vp_tutor_show.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Page positions index tutorShowBeans directly, which relies on every bean having produced
		// a fragment; a bean with an unknown code would make later positions and beans drift
		// apart.
		int tempCode = tutorShowBeans.get(position).getCode();
		if (Define.MeduimType.Photo.getCode() == tempCode) {
			setCustomTitle(R.string.show_photo);
		} else if (Define.MeduimType.Audio.getCode() == tempCode) {
			setCustomTitle(R.string.show_audio);
		} else if (Define.MeduimType.Vidoe.getCode() == tempCode) {
			setCustomTitle(R.string.show_video);
		}
	}
}
