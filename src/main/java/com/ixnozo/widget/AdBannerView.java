/*
 * Hosts a ViewPager built in code and fills it from a private copy of the ad list. init stops any
 * running autoplay, swaps the list and adapter, then restarts it. mPlayRunnable advances one page
 * per interval and reposts itself, wrapping from the last page back to the first. Both the
 * runnable and the adapter read mAdList, and the shown code replaces the list only in init, after
 * stopPlay. Autoplay is cancelled when the view is detached.
 */
package com.ixnozo.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixnozo.entity.AdInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Ad banner: shows the ad images one page each, turns to the next page every few seconds, and
 * on a tap sends the owner's handler a message with what = the click flag and obj = the index
 * of the tapped ad.
 */
public class AdBannerView extends FrameLayout {

    /**
     * Milliseconds between automatic page turns.
     */
    private static final long PLAY_INTERVAL = 4000;

    private ViewPager mViewPager;
    private Handler mOwnerHandler;
    /**
     * The what value sent to the owner's handler on a tap; it is 0 until setClickFlag is called.
     */
    private int mClickFlag;
    private ArrayList<AdInfo> mAdList = new ArrayList<AdInfo>();
    /**
     * Built with no looper argument, so it uses the constructing thread's looper and the page
     * turns run on that thread.
     */
    private final Handler mPlayHandler = new Handler();

    private final Runnable mPlayRunnable = new Runnable() {
        @Override
        public void run() {
            int count = mAdList.size();
            // With zero or one ad there is nothing to turn to, so the loop ends without reposting.
            if (count > 1) {
                // The modulo wraps around: with 3 ads the pages go 0, 1, 2, 0.
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count, true);
                mPlayHandler.postDelayed(this, PLAY_INTERVAL);
            }
        }
    };

    public AdBannerView(Context context) {
        super(context);
        initView(context);
    }

    public AdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AdBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setClickFlag(int clickFlag) {
        mClickFlag = clickFlag;
    }

    /**
     * Drops the cached copy of an image, so the banner loads it again.
     */
    public void clearCache(String url) {
        Picasso.with(getContext()).invalidate(url);
    }

    /**
     * Shows the given ads (a copy of the list is kept) and starts turning the pages.
     */
    public void init(Handler handler, ArrayList<AdInfo> adList) {
        stopPlay();
        mOwnerHandler = handler;
        // Because of the copy, later changes to the caller's list do not reach the adapter.
        mAdList = new ArrayList<AdInfo>(adList);
        mViewPager.setAdapter(new BannerAdapter());
        startPlay();
    }

    public void stopPlay() {
        mPlayHandler.removeCallbacks(mPlayRunnable);
    }

    private void startPlay() {
        // Removing first keeps at most one pending turn, so repeated calls do not speed up the
        // rotation.
        mPlayHandler.removeCallbacks(mPlayRunnable);
        if (mAdList.size() > 1) {
            mPlayHandler.postDelayed(mPlayRunnable, PLAY_INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, the handler would keep the posted runnable, and with it this view, after
        // the view leaves the window.
        stopPlay();
        super.onDetachedFromWindow();
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mAdList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the ImageView itself, as instantiateItem returns it.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String url = mAdList.get(position).getAdvImg();
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(getContext()).load(url).into(imageView);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOwnerHandler != null) {
                        // position is boxed into obj, so the owner reads it as an Integer.
                        mOwnerHandler.obtainMessage(mClickFlag, position).sendToTarget();
                    }
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
