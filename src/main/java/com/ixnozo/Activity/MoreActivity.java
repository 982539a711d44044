package com.ixnozo.Activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixnozo.Fragment.OtherFragment;

public class MoreActivity extends FragmentActivityBase {

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.moreactivity);
		LoadFragment();
		super.initGesture();
	}

	/**
	 * The activity shows only OtherFragment, added into R.id.fragment when onCreate runs and none is restored there.
	 */
	private void LoadFragment() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.fragment) != null) {
			return;
		}
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fragment, new OtherFragment());
		ft.commit();
	}
}
