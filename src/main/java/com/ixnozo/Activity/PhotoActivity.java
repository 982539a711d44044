package com.ixnozo.Activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.ixnozo.common.Helper;
import com.squareup.picasso.Picasso;

/**
 * Shows one large photo, given by the "url" extra (the teacher's urlOfLargePhoto).
 */
public class PhotoActivity extends FragmentActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photoview);
		super.initGesture();

		String url = "";
		if (getIntent().getExtras() != null) {
			url = Helper.checkStringNull(getIntent().getExtras().getString("url"));
		}

		// An empty url skips the Picasso load, which refuses an empty path.
		if (!url.equals("")) {
			ImageView photo = (ImageView) findViewById(R.id.photo);
			Picasso.with(this).load(url).into(photo);
		}
	}
}
